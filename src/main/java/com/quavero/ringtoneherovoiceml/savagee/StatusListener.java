package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Told of every change to a cached item.
 */
interface StatusListener {
    /**
     * Called for each change, with fromuri and the state it moved to.
     */
    void updateStatus(String fromuri, CacheItem.CacheState status);
}
