/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.P.Squaremusic.sansinternet;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio549528 owner;
	
	TrackInfoErrorRunnable(final Audio549528 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();		
	}

}
