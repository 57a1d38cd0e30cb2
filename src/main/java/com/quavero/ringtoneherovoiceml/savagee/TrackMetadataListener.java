/*
 * Passes stream metadata download results for one AudioItem back to the Audio352241 instance.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import com.quavero.ringtoneherovoiceml.savagee.MetadataLoadTask.DownloadListener;

final class TrackMetadataListener implements DownloadListener {
	
	final Audio352241 audio;
	final AudioItem item;
	
	TrackMetadataListener(Audio352241 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata) {
        // A successful metadata load goes straight to showTrackInfo together with the item it
        // belongs to.
        audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String url, int reason) {
		// Only the two status-page errors record the url; other reasons are ignored.
		if (reason == MetadataLoadTask.ERROR_BAD_STATUS_PAGE || reason == MetadataLoadTask.ERROR_NO_STATUS_PAGE) {
			audio.lastBadHtml = url;
		}
	}
}
