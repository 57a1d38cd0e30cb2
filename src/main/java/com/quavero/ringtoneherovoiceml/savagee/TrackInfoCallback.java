/*
 * Fills the track info fields on the given Audio352241 instance from the AudioItem and the
 * TrackInfo result, then removes dialog 3 and shows dialog 2.
 */
package com.quavero.ringtoneherovoiceml.savagee;

final class TrackInfoCallback implements TrackInfoListener {
	
	final Audio352241 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio352241 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
	        audio.trackInfoAlbum = info.album;			
	        audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist ="";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackItem = null;
        audio.showDialog(2);
	}
}
