/*
 * Runnable that removes dialog 3 from its Audio352722 owner and shows a long toast saying track
 * info could not be fetched.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio352722_TrackInfoErrorRunnable implements Runnable {
    final Audio352722 owner;

    Audio352722_TrackInfoErrorRunnable(Audio352722 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
