package com.quavero.ringtoneherovoiceml.savagee;

/**
 * The cache's record of one remote file: where it is saved, whether it is downloaded, its state
 * and the saved resume position.
 */
class CacheItem {

    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Name of the cached file in the cache folder. */
    String fileName;
    boolean downloaded;
    CacheState state = CacheState.NONE;
    /** Resume position, in ms. */
    int progress;

    /**
     * A fresh item, not tracked by any cache.
     */
    static CacheItem empty() {
        // The fields keep their defaults: no file name, not downloaded, NONE, progress 0.
        return new CacheItem();
    }
}
