/*
 * Fills the activity's track info dialog for one audio item from a lookup result, after dropping
 * the wait dialog and clearing any earlier track info state.
 */
package com.P.Squaremusic.sansinternet;

final class Audio549552_TrackInfoDialogCallback implements TrackInfoCallback {
	final Audio549552 outer;

	final AudioItem item;

	Audio549552_TrackInfoDialogCallback(
			final Audio549552 audio,
			final AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Remove the wait dialog
		outer.removeDialog(3);
		outer.clearTrackInfoState();

		// Format fields for dialog
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null result still shows the dialog, with blank artist, album and year beside the
			// item's own title and description.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		// Show the track info dialog
		outer.showDialog(2);
	}
}
