package com.quavero.ringtoneherovoiceml.savagee;

final class Audio351692$18
  implements Runnable
{

  final Audio351692 this$0;
  final AudioItem val$item;

  @Override
  public final void run()
  {
    // Same end state as a null TrackInfo: the item's own title and description with blank artist,
    // album and year.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingItem = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audio351692$18(Audio351692 activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$item = audioitem;
  }
}
