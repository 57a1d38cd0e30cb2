package com.quavero.ringtoneherovoiceml.savagee;

final class AudioActivity$18
  implements Runnable
{

  final AudioActivity this$0;
  final AudioItem val$item;

  @Override
  public final void run()
  {
    // Same end state as a null TrackInfo: the item's own title and description with blank artist,
    // album and year.
    this$0.removeDialog(3);
    AudioActivity.clearTrackInfoState(this$0);
    AudioActivity.updateTrackInfoViews(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    AudioActivity.refreshTrackFields(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }

  AudioActivity$18(AudioActivity activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$item = audioitem;
  }
}
