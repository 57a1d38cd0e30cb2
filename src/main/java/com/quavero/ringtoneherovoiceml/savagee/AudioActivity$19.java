package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class AudioActivity$19
  implements Runnable
{

  final AudioActivity this$0;

  @Override
  public final void run()
  {
    // Dialog 3 is closed before the toast so the dialog does not stay open over the message.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  AudioActivity$19(AudioActivity activity)
  {
    this$0 = activity;
  }
}
