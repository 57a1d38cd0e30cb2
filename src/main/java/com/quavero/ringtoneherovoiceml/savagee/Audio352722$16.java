package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352722$16 implements MetadataLoadTask.DownloadListener {
    final Audio352722 owner;

    final AudioItem item;

    Audio352722$16(Audio352722 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        Audio352722.access$3300(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML on the owner; other error codes are ignored.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
