/*
 * Shows the track info dialog for one audio item using only the item's own title and description,
 * leaving the artist, album, year and shoutcast fields blank.
 */
package com.P.Squaremusic.sansinternet;

final class Audio549552_TrackInfoFallbackRunnable implements Runnable {
	final Audio549552 outer;

	final AudioItem item;

	Audio549552_TrackInfoFallbackRunnable(
			final Audio549552 audio,
			final AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the wait dialog
		outer.removeDialog(3);
		outer.clearTrackInfoState();
		// Here the dialog is prepared before the fields are set, whereas the dialog callback
		// prepares it after setting them.
		outer.prepareTrackInfoDialog();

		// Format fields for dialog
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;
		// Show the track info dialog
		outer.showDialog(2);
	}
}
