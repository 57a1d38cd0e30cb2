/*
 * Passes a metadata download's outcome to its Audio352729 owner: loaded metadata is shown for the
 * item given at construction, and a failed status page's url is stored on the owner.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class TrackInfoDownloadListener implements MetadataLoadTask.DownloadListener {

    final Audio352729 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Audio352729 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the two status-page errors keep the url; other errors are ignored.
        if (code == MetadataLoadTask.ERROR_BAD_STATUS_PAGE || code == MetadataLoadTask.ERROR_NO_STATUS_PAGE) {
            this.owner.lastBadHtml = url;
        }
    }
}
