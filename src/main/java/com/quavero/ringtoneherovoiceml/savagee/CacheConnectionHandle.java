package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Marks the cache service a screen is connected to.
 */
interface CacheConnectionHandle {
}
