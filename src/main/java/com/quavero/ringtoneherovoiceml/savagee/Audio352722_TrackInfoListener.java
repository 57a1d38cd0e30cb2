/*
 * Receives the TrackInfo result for one AudioItem, removes dialog 3 and clears the owner's task
 * and pending item. It copies the item's title and description, plus artist, album and year (all
 * blank when trackInfo is null), into the owner's fields, resets scrolling and shows dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352722_TrackInfoListener implements TrackInfoListener {
    final Audio352722 owner;

    final AudioItem item;

    Audio352722_TrackInfoListener(Audio352722 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}
