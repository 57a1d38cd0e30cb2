package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Cache settings. The app has no settings screen, so the cache is always on.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownload() {
        return true;
    }

    /**
     * Whether new downloads and deletes may run.
     */
    static boolean isAllowed() {
        // Follows isCacheEnabled, so here it always returns true.
        return isCacheEnabled();
    }
}
