package com.quavero.ringtoneherovoiceml.savagee;

final class Audio351692$17 implements TrackInfoListener
{

  final Audio351692 this$0;
  final AudioItem val$item;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dismiss dialog 3 first, then show dialog 2 once the fields are filled.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.trackInfoTitle = val$item.title;
    if (info != null)
    {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else
    {
      // Blank strings rather than null when no info came back, so the views still show the item's
      // title and description.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // Set only after the fields are filled, so anything checking the flag sees complete data.
    this$0.showingTrackInfo = true;
    this$0.pendingItem = null;
    this$0.showDialog(2);
  }

  Audio351692$17(Audio351692 activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$item = audioitem;
  }
}
