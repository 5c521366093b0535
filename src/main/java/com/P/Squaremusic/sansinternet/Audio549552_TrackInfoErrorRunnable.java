/*
 * Runs when track info cannot be fetched: it closes the wait dialog and shows a long toast with
 * the failure message.
 */
package com.P.Squaremusic.sansinternet;

import android.widget.Toast;

final class Audio549552_TrackInfoErrorRunnable implements Runnable {
	final Audio549552 outer;

	Audio549552_TrackInfoErrorRunnable(final Audio549552 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		// Remove the wait dialog
		outer.removeDialog(3);
		// Show error message
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
