package com.P.Squaremusic.sansinternet;

/**
 * Passes fetched track info for one item to its owner and records the title for certain errors.
 */
final class MetadataTrackInfoListener implements MetadataFetchTask.TrackInfoListener {

	final Audio549528 owner;
	final AudioItem item;
	
	MetadataTrackInfoListener(final Audio549528 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String title, int errorType) {
		// Only error types -3 and -1 store the title; other errors are ignored.
		if (errorType == -3 
				|| errorType == -1) {
			owner.lastBadHtml = title;
		}
	}

}
