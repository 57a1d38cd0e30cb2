/*
 * Takes the TrackInfo result for one AudioItem, copies it into the activity's track fields, clears
 * the pending task and item, and shows dialog 2. The title and description always come from the
 * item, never from the TrackInfo.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352237_TrackInfoListener implements TrackInfoListener {
    final Audio352237 activity;
    final AudioItem item;

    Audio352237_TrackInfoListener(Audio352237 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackTitle = this.item.title;
        // When info is null, artist, album and year are set to empty strings rather than left null
        // or stale; the shoutcast field is cleared in every case.
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
