/*
 * Receives the track-info result for one item and copies it into the Audio352660 instance. It
 * combines the item's title and description with the result's artist, album and year, clears the
 * pending load state, then shows dialog 2 in place of dialog 3.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352660_TrackInfoListener
    implements TrackInfoListener
{
    final Audio352660 activity;
    final AudioItem item;

    Audio352660_TrackInfoListener(final Audio352660 audio, final AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, the same as
        // Audio352660_NoTrackInfoRunnable.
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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
