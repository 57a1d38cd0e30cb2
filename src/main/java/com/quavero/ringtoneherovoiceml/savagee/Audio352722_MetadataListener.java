package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352722_MetadataListener implements MetadataLoadTask.DownloadListener {
    final Audio352722 owner;

    final AudioItem item;

    Audio352722_MetadataListener(Audio352722 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        // The item captured at construction is passed along, so the metadata is shown for the
        // track that was asked about even if another one plays by now.
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only the two status-page errors keep the url on the owner; other error codes are ignored.
        if ((code == MetadataLoadTask.ERROR_BAD_STATUS_PAGE) || (code == MetadataLoadTask.ERROR_NO_STATUS_PAGE)) {
            owner.lastBadHtml = url;
        }
    }
}
