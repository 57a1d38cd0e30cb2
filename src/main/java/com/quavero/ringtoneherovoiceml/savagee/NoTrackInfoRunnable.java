/*
 * Runnable that clears the owner's pending track-info request, removes dialog 3, fills the track
 * fields with only the item's title and description, blanks artist, album, year and shoutcast,
 * resets the scroll and shows dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class NoTrackInfoRunnable implements Runnable {
   final Audio352226 owner;
   final AudioItem item;

   NoTrackInfoRunnable(Audio352226 audio, AudioItem audioItem) {
      owner = audio;
      item = audioItem;
   }
   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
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
