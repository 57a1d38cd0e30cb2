/*
 * Fallback for when an item's tags cannot be read: it clears the activity's fetch state, keeps
 * only the item's title and description, empties the tag and shoutcast fields, resets the scroll
 * offset and marks the info as showing before calling showDialog(2).
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio351692_NoTrackInfoRunnable
  implements Runnable
{

  final Audio351692 activity;
  final AudioItem item;

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  Audio351692_NoTrackInfoRunnable(Audio351692 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
}
