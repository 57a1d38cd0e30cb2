package com.quavero.ringtoneherovoiceml.savagee;

import android.content.DialogInterface;

/**
* Listener for a {@link DownloadTask}: applies the {@link StreamMetadata} to the
* item when it is loaded, and keeps the error text for the -3 and
* {@link DialogInterface#BUTTON_POSITIVE} error results.
*/
final class AudioActivity$16 implements DownloadTask.DownloadListener
{

  final AudioActivity this$0;
  final AudioItem val$item;

  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    AudioActivity.applyMetadata(this$0, val$item, metadata);
  }

  @Override
  public final void onDownloadError(String errorHtml, int errorButton)
  {
    // Other button values are ignored, so their error text is dropped.
    switch (errorButton)
    {
    case -3:
    case DialogInterface.BUTTON_POSITIVE:
      // Only kept here; showing it is left to the activity.
      this$0.errorHtml = errorHtml;
      return;
    }
  }

  AudioActivity$16(AudioActivity activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$item = audioitem;
  }
}
