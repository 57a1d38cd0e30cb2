package com.quavero.ringtoneherovoiceml.savagee;

/**
 * Listener for one track's metadata download, tied to the item it was started for.
 */
final class Audio352170_MetadataListener implements MetadataLoadTask.DownloadListener
{
	/**
	 * The screen receives every result, and item is passed back with it so each result stays tied
	 * to the track it was started for.
	 */
	final Audio352170	owner;
	final AudioItem	item;
	
	
	Audio352170_MetadataListener(final Audio352170 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	
	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata)
	{
		owner.handleGetTrackInfoResult(item, metadata);
	}
	
	
	@Override
	public final void onError(final String url, final int responseCode)
	{
		switch (responseCode)
		{
		// Only the two status-page errors record the url on the owner. All other failure codes are
		// ignored and no result is passed on.
		case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
		case MetadataLoadTask.ERROR_BAD_STATUS_PAGE:
			owner.lastHtml = url;
			return;
		}
	}
}
