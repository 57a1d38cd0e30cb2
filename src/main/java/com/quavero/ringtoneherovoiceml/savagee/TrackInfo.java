package com.quavero.ringtoneherovoiceml.savagee;

/**
 * The tags read from a track; any of them may be null.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    /**
     * Kept as the tag's text, e.g. "2019", not as a number.
     */
    String year;
}
