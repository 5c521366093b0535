/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.P.Squaremusic.sansinternet;

import android.widget.Toast;

final class Audio549141_TrackInfoErrorRunnable implements Runnable
{
	private final Audio549141 owner;

	Audio549141_TrackInfoErrorRunnable(Audio549141 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
	  owner.removeDialog(3);
	  Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
