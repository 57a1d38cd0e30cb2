/*
 * Receives a track-info result for one item, removes dialog 3, clears the owner's request fields,
 * copies the item's title and description plus any artist, album and year onto the owner, then
 * shows dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class TrackInfoResultListener implements TrackInfoListener {
   final Audio352226 owner;
   final AudioItem item;

   TrackInfoResultListener(Audio352226 audio, AudioItem audioItem) {
      owner = audio;
      item = audioItem;
   }
   @Override
   public final void onTrackInfo(TrackInfo info) {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = item.title;
      // A null result leaves artist, album and year empty, giving the same fields
      // NoTrackInfoRunnable sets.
      if (info == null) {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      } else {
         owner.trackInfoArtist = info.artist;
         owner.trackInfoAlbum = info.album;
         owner.trackInfoYear = info.year;
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingTrackItem = null;
      owner.showDialog(2);
   }
}
