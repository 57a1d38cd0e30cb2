package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Gets a track's tags on the main thread; null means none could be read.
 */
interface TrackInfoListener {
    /**
     * Runs on the main thread, so it may update views directly.
     */
    void onTrackInfo(TrackInfo info);
}
