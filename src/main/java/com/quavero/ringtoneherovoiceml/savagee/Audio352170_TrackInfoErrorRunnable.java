/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with unable_to_get_track_info
 * when the track info could not be fetched.
 */
package com.quavero.ringtoneherovoiceml.savagee;

import android.widget.Toast;

final class Audio352170_TrackInfoErrorRunnable implements Runnable
{
	final Audio352170	owner;
	
	
	Audio352170_TrackInfoErrorRunnable(final Audio352170 audio)
	{
		owner = audio;
	}
	
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
