package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Forwards metadata to the owner; on some download failures keeps the returned html on the owner.
 */
final class MetadataDownloadListener implements MetadataLoadTask.DownloadListener {
   final Audio352226 owner;
   final AudioItem item;

   MetadataDownloadListener(Audio352226 o, AudioItem i) {
      owner = o;
      item = i;
   }
   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      owner.showTrackInfo(item, metadata);
   }
   @Override
   public final void onError(String html, int errorCode) {
      switch (errorCode) {
         // Only codes -3 and -1 store the html; all other codes are ignored.
         case -3:
         case -1:
            owner.lastBadHtml = html;
            break;
      }
   }
}
