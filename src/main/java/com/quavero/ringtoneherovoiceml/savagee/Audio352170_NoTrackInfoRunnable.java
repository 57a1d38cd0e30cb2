package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Fallback that shows dialog 2 with only the item's title and description, the other fields empty.
 */
final class Audio352170_NoTrackInfoRunnable implements Runnable
{
	final Audio352170	owner;
	final AudioItem	item;
	
	
	Audio352170_NoTrackInfoRunnable(final Audio352170 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	
	@Override
	public final void run()
	{
		// Same field setup as the track-info callback with no result, except that the pending item is
		// forgotten before the fields are set.
		owner.removeDialog(3);
		// Both references are cleared, so no request counts as pending any more.
		owner.loadTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		// Empty strings, not null, so values from an earlier track are cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
