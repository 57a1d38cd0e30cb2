package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Passes downloaded stream metadata for one item to the owning screen.
 */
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
    public final void onError(String html, int code) {
        // Only codes ERROR_BAD_STATUS_PAGE and ERROR_NO_STATUS_PAGE keep the returned HTML; other errors are ignored.
        if (code == MetadataLoadTask.ERROR_BAD_STATUS_PAGE || code == MetadataLoadTask.ERROR_NO_STATUS_PAGE) {
            this.owner.lastBadHtml = html;
        }
    }
}
