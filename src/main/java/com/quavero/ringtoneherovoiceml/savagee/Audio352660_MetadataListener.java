/*
 * Forwards the outcome of a MetadataLoadTask for one AudioItem to an Audio352660 screen: loaded
 * metadata goes to showTrackInfo together with the item fixed at construction, and a failed load
 * may record the url on the screen.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352660_MetadataListener
    implements MetadataLoadTask.DownloadListener
{
    final Audio352660 activity;
    final AudioItem item;

    Audio352660_MetadataListener(final Audio352660 audio, AudioItem audioItem)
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
        // Only the two status-page errors keep the url as lastHtml; other errors are ignored.
        if (code == MetadataLoadTask.ERROR_BAD_STATUS_PAGE || code == MetadataLoadTask.ERROR_NO_STATUS_PAGE)
        {
            activity.lastHtml = url;
        }
    }
}
