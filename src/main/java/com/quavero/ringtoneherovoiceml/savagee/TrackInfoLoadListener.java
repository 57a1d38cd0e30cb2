/*
 * Receives track info for one item and loads it into the owner's track-info fields, then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item. Artist, album
 * and year come from the info, or are blanked when it is null. The owner's task reference is
 * cleared and its shoutcast field emptied.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class TrackInfoLoadListener implements TrackInfoListener {

    final Audio352729 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio352729 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset so the new text starts from the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // The pending item is forgotten only once the fields hold the new text.
        this.owner.gettingTrackItem = null;
        this.owner.showDialog(2);
    }
}
