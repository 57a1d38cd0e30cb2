/*
 * Takes a tag result for one item, clears the activity's fetch state and fills its track info
 * fields, then calls showDialog(2), so the fields are set before that dialog is requested.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio351692_TrackInfoListener implements TrackInfoListener
{

  final Audio351692 activity;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // A null result means no tags were read, so artist, album and year become empty strings while
    // title and description still come from the item.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);
  }

  Audio351692_TrackInfoListener(Audio351692 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
