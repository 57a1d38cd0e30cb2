package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Fills the track info fields for one item, using empty strings when no TrackInfo is given, then
 * swaps dialog 3 for dialog 2.
 */
final class Audio352660$17
    implements TrackInfoListener
{
    final Audio352660 activity;
    final AudioItem item;

    Audio352660$17(final Audio352660 activity1, final AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        // Reset happens first so values left from an earlier item are cleared before the new ones
        // are set.
        activity.loadTask = null;
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
