package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352381$16 implements MetadataLoadTask.DownloadListener {
    final Audio352381 activity;
    final AudioItem item;

    Audio352381$16(Audio352381 audio, AudioItem audioitem)
    {
        activity = audio;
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
        label0:
        {
            // Only codes -3 and -1 record the path.
            if (i != -3)
            {
                if (i != -1)
                {
                    break label0;
                }
            }
            // Kept on the activity as its last bad path for either of those codes.
            activity.lastBadHtml = s;
        }
    }
}
