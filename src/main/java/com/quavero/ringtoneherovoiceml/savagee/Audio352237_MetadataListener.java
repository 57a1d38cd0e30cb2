/*
 * Receives metadata callbacks for one AudioItem on behalf of an Audio352237. Loaded metadata goes
 * to the activity's showTrackInfo together with the item, and a status-page failure stores its url
 * in the activity's lastBadHtml.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352237_MetadataListener implements MetadataLoadTask.DownloadListener {
    final Audio352237 activity;
    final AudioItem item;

    Audio352237_MetadataListener(Audio352237 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String url, int reason) {
        // Only the two status-page errors record the url in lastBadHtml; any other failure reason is
        // ignored.
        switch (reason) {
            case MetadataLoadTask.ERROR_BAD_STATUS_PAGE:
            case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
                this.activity.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
