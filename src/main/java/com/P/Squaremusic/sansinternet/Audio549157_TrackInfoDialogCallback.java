/*
 * Fills the owner's track-info fields from a TrackInfo result and the captured item, then swaps
 * dialog 3 for dialog 2.
 */
package com.P.Squaremusic.sansinternet;

final class Audio549157_TrackInfoDialogCallback implements TrackInfoCallback
{
	private final Audio549157 owner;
	private final AudioItem audioItem;

	Audio549157_TrackInfoDialogCallback(Audio549157 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);

		owner.clearTrackInfoState();
		owner.trackInfoTitle = audioItem.title;
		// A null result blanks artist, album and year; the shoutcast field is always blank here.
		if (info != null)
		{
		  owner.trackInfoArtist = info.artist;
		  owner.trackInfoAlbum = info.album;
		  owner.trackInfoYear = info.year;
		}
		else
		{
		  owner.trackInfoArtist = "";
		  owner.trackInfoAlbum = "";
		  owner.trackInfoYear = "";
		}
    owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		// The fields and views are set before prepareTrackInfoDialog and showDialog run, so the
		// dialog opens with the new data.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
