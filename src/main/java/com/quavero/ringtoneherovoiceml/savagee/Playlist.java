package com.quavero.ringtoneherovoiceml.savagee;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of an audio screen, the current track and the play modes.
 */
class Playlist {

    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the playlist moves to the next track: the user asked, or the current track ended.
     */
    enum AdvanceReason {
        MANUAL, COMPLETED
    }

    enum PlaylistLoadMode {
        AUTOMATIC
    }

    /** Tells playlists apart: the class name of the screen that owns it. */
    String id;
    String name;
    /** Asset folder of bundled tracks. */
    String folder;
    String title;
    String author;
    String description;
    String version;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex keeps this either -1 or in range.
     */
    private int currentIndex = -1;

    /**
     * The item at i, or null for an index out of range.
     */
    AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    int size() {
        return items.size();
    }

    /**
     * The current index, -1 for none.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int i) {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(i) ? i : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    boolean isCurrentIndex(int i) {
        // The i >= 0 test keeps -1 from ever matching, even when nothing is current.
        return i >= 0 && i == currentIndex;
    }

    String getUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack, not equals; the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches no track; the first equal url wins.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, though maybe a distinct instance: the ids are equal.
     */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Exactly this instance.
     */
    boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same order.
     */
    boolean hasSameContent(Playlist other) {
        // Uses List.equals, so the result rests on AudioItem.equals.
        return other != null && items.equals(other.items);
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // Finds the same object again with equals (unlike indexOf above, which uses
            // isSameTrack), so the current track stays current.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track. At the end, only ALL_TRACKS wraps to the first. ONE_TRACK keeps the
     * track when it has ended, but not when the user asks for the next.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Repeating needs a current track. With none, COMPLETED falls through and moves to index
        // 0.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        // From -1 this moves to the first track. At the last track without ALL_TRACKS, the index
        // stays put.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /**
     * Moves back one track, wrapping to the last only under ALL_TRACKS.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // At the first track without ALL_TRACKS the index stays 0. With no current track it goes
        // to 0, or to the last track under ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else if (currentIndex < 0) {
            currentIndex = 0;
        }
    }

    /**
     * True when any track type names an entry that expands into several tracks, so the playlist
     * is built in the background by the playlist manager.
     */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesResId);
        String[] files = r.getStringArray(filesResId);
        // Only positions present in both arrays are checked; extra entries in the longer array are
        // ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.parse(types[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hook called before a playlist is handed to the service; nothing needs doing.
     */
    static void prepare() {
    }

    /**
     * Builds a playlist from the four index-aligned track arrays, expanding remote playlists into
     * their tracks.
     */
    static class PlaylistExpander {

        /** Folder of the bundled tracks; it becomes the playlist's name and folder. */
        String key;
        String id;
        String title;
        String author;
        String description;
        String version;
        PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * readTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /**
         * Adds one track for each entry of the arrays, as they are.
         */
        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            String[] f = r.getStringArray(files);
            String[] t = r.getStringArray(titles);
            String[] d = r.getStringArray(descriptions);
            String[] tt = r.getStringArray(types);
            // The files array sets the count. Missing titles, descriptions or types read as the
            // empty string.
            for (int i = 0; i < f.length; i++) {
                items.add(new AudioItem(f[i], at(t, i), at(d, i), AudioItem.Source.parse(at(tt, i))));
            }
            return this;
        }

        /**
         * Adds the entries of the arrays, each remote playlist replaced by its tracks. This takes
         * some time.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // A cancel stops between entries, and the tracks added so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.parse(at(trackTypes, i));
                    if (source != AudioItem.Source.PLAYLIST) {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), source));
                        continue;
                    }
                    try {
                        items.addAll(readTracks(files[i], at(descriptions, i)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                running = false;
                // done is set even after a cancel or an exception, so isPending stays false after
                // any run.
                done = true;
            }
            return this;
        }

        /**
         * Reads an M3U playlist: each line that is not a comment is a track URL, relative to the
         * playlist's own; an #EXTINF line before it gives its title.
         */
        private List<AudioItem> readTracks(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String title = null;
                // A cancel also stops mid-file, and the tracks read so far are returned.
                for (String line; (line = in.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF") && line.indexOf(',') >= 0) {
                        // The title is the text after the first comma: "#EXTINF:123,Song" gives
                        // "Song".
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist URL: a line "a.mp3" in a
                        // playlist under /l/ becomes /l/a.mp3 on the same host.
                        String track = new URL(new URL(url), line).toString();
                        // Without an #EXTINF title, the track URL serves as the title. Each title
                        // applies to the next track only.
                        tracks.add(new AudioItem(track, title != null ? title : track, description,
                                AudioItem.Source.FILE));
                        title = null;
                    }
                }
            } finally {
                c.disconnect();
            }
            return tracks;
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.name = key;
            p.folder = key;
            p.title = title;
            p.author = author;
            p.description = description;
            p.version = version;
            p.loadMode = loadMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copies into the playlist's own list, so later adds to the expander do not reach it.
            p.items.addAll(items);
            // The first track is current unless there are none.
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * True only before expand has started, provided it was not cancelled.
         */
        boolean isPending() {
            return !running && !done && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        private static String at(String[] a, int i) {
            // A null or short array yields the empty string, not null.
            return a != null && i < a.length ? a[i] : "";
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time it was saved, and loads
     * it back.
     */
    static class PlaylistLoader {

        enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoadState state = LoadState.PENDING;
        /** When the loaded or saved playlist was saved, in ms. */
        long timestamp;

        private Playlist playlist;
        private JSONObject loaded;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; unreadable content leaves
         * the loader FAILED.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops reading. The partial text is then dropped, and the state stays
                // CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && state != LoadState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                loaded = new JSONObject(text);
                // A file without a numeric timestamp counts as unreadable and leaves loaded null.
                timestamp = loaded.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                loaded = null;
                state = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                // The save time is written into the file, so a later load restores it as
                // timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("folder", playlist.folder);
                o.put("title", playlist.title);
                o.put("author", playlist.author);
                o.put("description", playlist.description);
                o.put("version", playlist.version);
                o.put("currentIndex", playlist.currentIndex);
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("url", item.url);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    // Stored by enum name; buildPlaylist reads it back with Source.parse.
                    i.put("source", item.source.name());
                    a.put(i);
                }
                o.put("items", a);
                // Opened only after the JSON is built, so a JSON error leaves the old file
                // untouched. MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are rethrown as IOException, so callers handle one exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by a load that ended well, else null.
         */
        Playlist buildPlaylist(Context context) {
            // Also null while a load runs or after it was cancelled.
            if (state != LoadState.DONE || loaded == null) {
                return null;
            }
            Playlist p = new Playlist();
            // A null fallback keeps absent fields null rather than empty. Modes are not read, so
            // they keep the Playlist defaults.
            p.id = loaded.optString("id", null);
            p.name = loaded.optString("name", null);
            p.folder = loaded.optString("folder", null);
            p.title = loaded.optString("title", null);
            p.author = loaded.optString("author", null);
            p.description = loaded.optString("description", null);
            p.version = loaded.optString("version", null);
            JSONArray a = loaded.optJSONArray("items");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                        o.optString("description", null), AudioItem.Source.parse(o.optString("source")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                p.items.add(item);
            }
            // Going through setCurrentIndex turns a saved index beyond the loaded items into -1.
            p.setCurrentIndex(loaded.optInt("currentIndex", -1));
            return p;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoadState.FAILED;
        }
    }
}
