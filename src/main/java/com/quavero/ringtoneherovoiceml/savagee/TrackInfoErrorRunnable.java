/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
   final android.app.Activity owner;

   TrackInfoErrorRunnable(android.app.Activity activity) {
      owner = activity;
   }
   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
