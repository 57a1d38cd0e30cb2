package com.quavero.ringtoneherovoiceml.savagee;

import android.content.DialogInterface;

/**
* Listener for a {@link MetadataLoadTask}: applies the {@link StreamMetadata} to the
* item when it is loaded, and keeps the error text for the -3 and
* {@link DialogInterface#BUTTON_POSITIVE} error results.
*/
final class Audio351692$16 implements MetadataLoadTask.DownloadListener
{

  final Audio351692 this$0;
  final AudioItem val$item;

  @Override
  public final void onMetadataLoaded(StreamMetadata metadata)
  {
    this$0.showTrackInfo(val$item, metadata);
  }

  @Override
  public final void onError(String errorHtml, int errorButton)
  {
    // Other button values are ignored, so their error text is dropped.
    switch (errorButton)
    {
    case -3:
    case DialogInterface.BUTTON_POSITIVE:
      // Only kept here; showing it is left to the activity.
      this$0.lastBadHtml = errorHtml;
      return;
    }
  }

  Audio351692$16(Audio351692 activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$item = audioitem;
  }
}
