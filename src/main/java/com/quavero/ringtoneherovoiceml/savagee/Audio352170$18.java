package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Fallback that shows dialog 2 with only the item's title and description, the other fields empty.
 */
final class Audio352170$18 implements Runnable
{
	final Audio352170	owner;
	final AudioItem	item;
	
	
	Audio352170$18(final Audio352170 audio352170, final AudioItem audioitem)
	{
		owner = audio352170;
		item = audioitem;
	}
	
	
	@Override
	public final void run()
	{
		// Same field setup as the track-info callback with no result, except that resetStatus runs
		// before the fields are set.
		owner.removeDialog(3);
		owner.logTrackInfoAction();
		owner.resetStatus();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateLastTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
