package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Forwards metadata to the owner; on some download failures keeps the stream url on the owner.
 */
final class MetadataDownloadListener implements MetadataLoadTask.DownloadListener {
   final Audio352226 owner;
   final AudioItem item;

   MetadataDownloadListener(Audio352226 audio, AudioItem audioItem) {
      owner = audio;
      item = audioItem;
   }
   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      owner.showTrackInfo(item, metadata);
   }
   @Override
   public final void onError(String url, int errorCode) {
      switch (errorCode) {
         // Only the two status-page errors store the url; all other codes are ignored.
         case MetadataLoadTask.ERROR_BAD_STATUS_PAGE:
         case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
            owner.lastBadHtml = url;
            break;
      }
   }
}
