/*
 * Fills its owner's track-info fields from one item and a fetched result, then shows them: dialog
 * 3 is removed, state cleared and refilled, views refreshed, and dialog 2 shown last.
 */
package com.P.Squaremusic.sansinternet;

final class TrackInfoDialogCallback implements TrackInfoCallback {

	final Audio549528 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(final Audio549528 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = this.item.title;

		// On a null result artist, album and year become empty strings, not null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		// Update any displayed views
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
