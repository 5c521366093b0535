package com.P.Squaremusic.sansinternet;

/**
 * Passes fetched track info for one item to its owner and records the address that failed for certain errors.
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
	public final void onError(String html, int errorType) {
		// Only two error types store the address; other errors are ignored.
		if (errorType == MetadataFetchTask.ERROR_NO_STATUS_PAGE
				|| errorType == MetadataFetchTask.ERROR_UNREADABLE) {
			owner.lastBadHtml = html;
		}
	}

}
