/*
 * Handles a failed track-info request: it removes dialog 3 from the activity and shows a long
 * toast with the unable_to_get_track_info message.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio352237_TrackInfoErrorRunnable implements Runnable {
    final Audio352237 activity;

    Audio352237_TrackInfoErrorRunnable(Audio352237 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
