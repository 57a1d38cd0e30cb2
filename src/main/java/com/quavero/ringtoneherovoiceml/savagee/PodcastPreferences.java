package com.quavero.ringtoneherovoiceml.savagee;

import android.content.Context;

/**
 * Player preferences. There is one player type, streaming.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Always STREAM, whatever context is given.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
