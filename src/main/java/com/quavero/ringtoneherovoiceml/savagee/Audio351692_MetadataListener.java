package com.quavero.ringtoneherovoiceml.savagee;

/**
* Listener for a {@link MetadataLoadTask}: applies the {@link StreamMetadata} to the
* item when it is loaded, and keeps the error text for the
* {@link MetadataLoadTask#ERROR_BAD_STATUS_PAGE} and {@link MetadataLoadTask#ERROR_NO_STATUS_PAGE}
* results.
*/
final class Audio351692_MetadataListener implements MetadataLoadTask.DownloadListener
{

  final Audio351692 activity;
  final AudioItem item;

  /**
   * The item is passed along so the result is shown for the track that was asked about.
   */
  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    activity.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Other error codes are ignored, so their error text is dropped.
    switch (errorCode)
    {
    case MetadataLoadTask.ERROR_BAD_STATUS_PAGE:
    case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
      // Only kept here; showing it is left to the activity.
      activity.lastBadHtml = url;
      return;
    }
  }

  Audio351692_MetadataListener(Audio351692 activity, AudioItem item)
  {
    // Both references are held until the request ends, so the activity stays reachable from the
    // running task.
    this.activity = activity;
    this.item = item;
  }
}
