package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio352241 audio;
	
	TrackInfoErrorRunnable(Audio352241 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast so it does not stay on screen after the failure.
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
