package com.P.Squaremusic.sansinternet;

final class Audio549141_TrackInfoFallbackRunnable implements Runnable
{
	private final Audio549141 owner;
	private final AudioItem audioItem;

	Audio549141_TrackInfoFallbackRunnable(Audio549141 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
	  // Fallback with no track info: only title and description come from the item, and
	  // prepareTrackInfoDialog runs before the fields are set.
	  owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
	  owner.trackInfoArtist = "";
	  owner.trackInfoAlbum = "";
	  owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
