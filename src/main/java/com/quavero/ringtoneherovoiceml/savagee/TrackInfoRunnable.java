/*
 * Runnable version of the track info callback: it fills the title and description from the item
 * and blanks every other track field, then removes dialog 3 and shows dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class TrackInfoRunnable implements Runnable {
	
	final Audio352241 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio352241 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
