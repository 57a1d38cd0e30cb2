package com.quavero.ringtoneherovoiceml.savagee;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is a file name under the playlist's asset folder for a bundled
 * track, or a network URL.
 */
class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-type strings in the resource arrays are the lower-case
     * names of these constants.
     */
    enum Source {
        /** A file bundled under the app's assets. */
        ASSET,
        /** A remote file that can be cached. */
        FILE,
        /** A live stream: no cache, no ringtone, stream metadata. */
        STREAM,
        /** A remote playlist, such as an M3U file, whose lines are track URLs; it expands into its tracks. */
        PLAYLIST;

        boolean isLive() {
            return this == STREAM;
        }

        /**
         * The source a track-type string names; an unknown or empty one is a remote file.
         */
        static Source parse(String type) {
            for (Source s : values()) {
                // Matching ignores case and surrounding spaces, so " Stream " gives STREAM. Null
                // counts as empty and falls back to FILE.
                if (s.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return s;
                }
            }
            return FILE;
        }
    }

    String url;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source = Source.FILE;

    AudioItem() {
    }

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * An item that matches no track, so no entry matches it as current.
     */
    static AudioItem empty() {
        return new AudioItem(null, "", "", Source.FILE);
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * A network file that can be downloaded into the cache.
     */
    boolean isDownloadable() {
        return source == Source.FILE && url != null && url.length() > 0;
    }

    /**
     * A network URL worth adding to the share text.
     */
    boolean isRemote() {
        return source != Source.ASSET && url != null && url.length() > 0;
    }

    /**
     * Same url and title; an item without a url matches nothing.
     */
    boolean isSameTrack(AudioItem other) {
        // Two null titles count as equal. A null url on this side never matches, not even another
        // null url.
        return other != null && url != null && url.equals(other.url)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        // A null first item is never the same track; isSameTrack handles a null second one.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source is written by name, so a parcel holding a name no longer in Source throws
        // when read. The field order must match createFromParcel.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order they were written. The source is passed as null here
            // and set from the parcel below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
