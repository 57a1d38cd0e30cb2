package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Listener that shows stream metadata for one item in the activity.
 */
final class Audio352660$16
    implements MetadataLoadTask.DownloadListener
{
    final Audio352660 activity;
    final AudioItem item;

    Audio352660$16(final Audio352660 activity1, AudioItem audioitem)
    {
        activity = activity1;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata streammetadata)
    {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text as lastBadHtml; other errors are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastHtml = s;
        }
    }
}
