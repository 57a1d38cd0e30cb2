/*
 * Removes dialog 3 and shows a long toast saying the track info could not be read; no other
 * activity state changes.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio351692_TrackInfoErrorRunnable
  implements Runnable
{

  final Audio351692 activity;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio351692_TrackInfoErrorRunnable(Audio351692 activity)
  {
    this.activity = activity;
  }
}
