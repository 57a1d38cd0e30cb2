/*
 * Fills the Audio352660 instance's track-info fields with only the item's title and description,
 * blanks artist, album, year and shoutcast, clears the pending load state, then replaces dialog 3
 * with dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352660_NoTrackInfoRunnable
    implements Runnable
{
    final Audio352660 activity;
    final AudioItem item;

    Audio352660_NoTrackInfoRunnable(final Audio352660 audio, final AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
