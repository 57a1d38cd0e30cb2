package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Ties one activity to one item, so each metadata result is shown for the item this listener was
 * built with.
 */
final class Audio352381_MetadataListener implements MetadataLoadTask.DownloadListener {
    final Audio352381 activity;
    final AudioItem item;

    Audio352381_MetadataListener(Audio352381 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only the two status-page errors record the url.
        if (code == MetadataLoadTask.ERROR_BAD_STATUS_PAGE || code == MetadataLoadTask.ERROR_NO_STATUS_PAGE)
        {
            // Kept on the activity as its last bad url for either of those codes.
            activity.lastBadHtml = url;
        }
    }
}
