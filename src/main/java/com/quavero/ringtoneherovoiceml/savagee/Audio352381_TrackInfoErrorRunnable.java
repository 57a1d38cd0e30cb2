/*
 * Reports a failed track info lookup by closing dialog 3 and showing a long toast; no track info
 * fields change.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio352381_TrackInfoErrorRunnable implements Runnable {
    final Audio352381 activity;

    Audio352381_TrackInfoErrorRunnable(Audio352381 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
