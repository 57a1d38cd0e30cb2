package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Forwards metadata to the owner; on some download failures keeps the returned html on the owner.
 */
final class MetadataDownloadListener implements DownloadListener {
   final Audio352226 owner;
   final AudioItem item;

   MetadataDownloadListener(Audio352226 o, AudioItem i) {
      owner = o;
      item = i;
   }
   @Override
   public final void onMetadataLoaded(StreamMetadata metadata) {
      Audio352226.showTrackInfo(owner, item, metadata);
   }
   @Override
   public final void onDownloadFailed(String html, int errorCode) {
      switch (errorCode) {
         // Only codes -3 and -1 store the html; all other codes are ignored.
         case -3:
         case -1:
            owner.html = html;
            break;
      }
   }
}
