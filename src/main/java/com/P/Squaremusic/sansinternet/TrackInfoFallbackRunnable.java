/*
 * Runnable that shows its owner's track-info dialog with only the item's title and description, as
 * the dialog callback does on a null result: artist, album, year and shoutcast are set empty.
 */
package com.P.Squaremusic.sansinternet;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio549528 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Audio549528 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		
		// Update any displayed views
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
