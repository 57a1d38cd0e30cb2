package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352237$16 implements MetadataLoadTask.DownloadListener {
    final Audio352237 activity;
    final AudioItem item;

    Audio352237$16(Audio352237 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reasons -3 and -1 record the url in lastBadHtml; any other failure reason is
        // ignored.
        switch (reason) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio352237.access$3300(this.activity, this.item, metadata);
    }
}
