package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Callback that fills the owner's track-info fields for one item and shows dialog 2.
 */
final class Audio352170$17 implements TrackInfoListener
{
	final Audio352170	owner;
	final AudioItem	item;
	
	
	Audio352170$17(final Audio352170 audio352170, final AudioItem audioitem)
	{
		owner = audio352170;
		item = audioitem;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		// Dialog 3 is closed before dialog 2 opens.
		owner.removeDialog(3);
		owner.logTrackInfoAction();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateLastTrackInfo();
		owner.showingTrackInfo = true;
		owner.resetStatus();
		owner.showDialog(2);
	}
}
