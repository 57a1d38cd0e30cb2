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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
