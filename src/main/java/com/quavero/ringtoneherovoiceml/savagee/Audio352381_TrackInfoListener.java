/*
 * Receives the looked-up track info, closes dialog 3 and fills the activity's track info fields
 * before opening dialog 2. Title and description always come from the item; artist, album and year
 * come from trackInfo, or are empty when it is null.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352381_TrackInfoListener implements TrackInfoListener {
    final Audio352381 activity;
    final AudioItem item;

    Audio352381_TrackInfoListener(Audio352381 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No shoutcast text comes from a lookup, so it is always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared and before showing dialog 2.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
