package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Forwards metadata to the owner; on some download failures keeps the returned html on the owner.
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
   public final void onError(String html, int errorCode) {
      switch (errorCode) {
         // Only codes ERROR_BAD_STATUS_PAGE and ERROR_NO_STATUS_PAGE store the html; all other codes are ignored.
         case MetadataLoadTask.ERROR_BAD_STATUS_PAGE:
         case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
            owner.lastBadHtml = html;
            break;
      }
   }
}
