/*
 * Takes a track-info result for one AudioItem, fills the owner's track-info fields, clears
 * loadTask and pendingTrack, and replaces dialog 3 with dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class Audio352170_TrackInfoListener implements TrackInfoListener
{
	final Audio352170	owner;
	final AudioItem	item;
	
	
	Audio352170_TrackInfoListener(final Audio352170 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.loadTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year left empty, and the
		// title and description taken from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
