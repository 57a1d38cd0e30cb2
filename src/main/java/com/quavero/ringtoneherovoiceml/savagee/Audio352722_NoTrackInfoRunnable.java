package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Shows the item's own title and description alone, with every other field emptied so nothing from
 * an earlier track stays on screen.
 */
final class Audio352722_NoTrackInfoRunnable implements Runnable {
    final Audio352722 owner;

    final AudioItem item;

    Audio352722_NoTrackInfoRunnable(Audio352722 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Both outcomes remove dialog 3 and drop the finished task first.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        // Cleared here before the fields are set, while the TrackInfoListener version clears it
        // after resetting the scroll position.
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
