package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Listener for one track's metadata download, tied to the item it was started for.
 */
final class Audio352170$16 implements MetadataLoadTask.DownloadListener
{
	final Audio352170	owner;
	final AudioItem	item;
	
	
	Audio352170$16(final Audio352170 audio352170, final AudioItem audioitem)
	{
		owner = audio352170;
		item = audioitem;
	}
	
	
	@Override
	public final void onMetadataLoaded(final StreamMetadata streammetadata)
	{
		owner.handleGetTrackInfoResult(item, streammetadata);
	}
	
	
	@Override
	public final void onError(final String lasthtml, final int responseCode)
	{
		switch (responseCode)
		{
		// Only codes -1 and -3 record the last HTML on the owner. All other failure codes are
		// ignored and no result is passed on.
		case -1:
		case -3:
			owner.lastHtml = lasthtml;
			return;
		}
	}
}
