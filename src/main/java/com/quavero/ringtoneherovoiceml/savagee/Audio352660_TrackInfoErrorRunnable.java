/*
 * Closes dialog 3 and shows a long toast, leaving loadTask and pendingTrack unchanged.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio352660_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio352660 activity;

    Audio352660_TrackInfoErrorRunnable(final Audio352660 audio)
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
