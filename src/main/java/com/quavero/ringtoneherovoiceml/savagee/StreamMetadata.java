package com.quavero.ringtoneherovoiceml.savagee;

/**
 * A live stream's status, as its server's status page gives it.
 */
final class StreamMetadata {

    /**
     * Mutable, but shared by every caller of empty(), so its fields must never be set.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** Non-zero when the stream is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    /**
     * The one instance that means no metadata; it is compared by reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns "" when songTitle was set to null.
     */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
