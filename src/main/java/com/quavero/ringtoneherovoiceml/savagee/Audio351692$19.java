package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio351692$19
  implements Runnable
{

  final Audio351692 this$0;

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast so the dialog does not stay open over the message.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio351692$19(Audio351692 activity)
  {
    this$0 = activity;
  }
}
