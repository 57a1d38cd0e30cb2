/*
 * Shows the track info for an item when only the item's own data is available. It removes dialog 3
 * and clears the activity's pending task and item. It then fills in the title and description from
 * the item, with the other fields left empty, resets the scroll position and shows dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352237_NoTrackInfoRunnable implements Runnable {
    final Audio352237 activity;
    final AudioItem item;

    Audio352237_NoTrackInfoRunnable(Audio352237 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so that the dialog can rely on the track fields
        // already being filled.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
