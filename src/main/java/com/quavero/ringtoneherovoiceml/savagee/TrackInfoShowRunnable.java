/*
 * Runnable that shows dialog 2 for an item without fetched info. It removes dialog 3 and clears
 * the owner's pending task and item. It then fills the title and description from the item and
 * leaves artist, album, year and shoutcast empty.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class TrackInfoShowRunnable implements Runnable {

    final Audio352729 owner;
    final AudioItem item;

    TrackInfoShowRunnable(Audio352729 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        // Here the pending item is forgotten before the fields are set, unlike TrackInfoLoadListener.
        this.owner.gettingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
