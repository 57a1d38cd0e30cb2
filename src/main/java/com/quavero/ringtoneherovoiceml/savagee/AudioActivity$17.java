package com.quavero.ringtoneherovoiceml.savagee;

final class AudioActivity$17 implements TrackInfoListener
{

  final AudioActivity this$0;
  final AudioItem val$item;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dismiss dialog 3 first, then show dialog 2 once the fields are filled.
    this$0.removeDialog(3);
    AudioActivity.clearTrackInfoState(this$0);
    this$0.trackTitle = val$item.title;
    if (info != null)
    {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackYear = info.year;
    }
    else
    {
      // Blank strings rather than null when no info came back, so the views still show the item's
      // title and description.
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    AudioActivity.refreshTrackFields(this$0);
    // Set only after the fields are filled, so anything checking the flag sees complete data.
    this$0.trackInfoReady = true;
    AudioActivity.updateTrackInfoViews(this$0);
    this$0.showDialog(2);
  }

  AudioActivity$17(AudioActivity activity, AudioItem audioitem)
  {
    this$0 = activity;
    val$item = audioitem;
  }
}
