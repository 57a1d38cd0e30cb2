/*
 * Fallback that shows the track info dialog from the item alone: it closes dialog 3, clears the
 * pending task and item, fills title and description from the item and leaves the other fields
 * empty, resets scrolling and opens dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352381_NoTrackInfoRunnable implements Runnable {
    final Audio352381 activity;
    final AudioItem item;

    Audio352381_NoTrackInfoRunnable(Audio352381 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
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
