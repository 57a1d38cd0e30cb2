/*
 * Runnable that reports a track-info failure: it drops dialog 3 from the owner, which also serves
 * as the Context for a long toast built from a string resource.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Audio352729 owner;

    TrackInfoErrorToast(Audio352729 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 before showing the error.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
