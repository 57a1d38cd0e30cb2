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
        // Only codes -3 and -1 keep the returned HTML; other errors are ignored.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
