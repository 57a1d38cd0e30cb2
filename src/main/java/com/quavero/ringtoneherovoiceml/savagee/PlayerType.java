package com.quavero.ringtoneherovoiceml.savagee;

/**
 * How the audio service plays the tracks.
 */
enum PlayerType {
    /**
     * This is the only value, so every PlayerType is STREAM.
     */
    STREAM
}
