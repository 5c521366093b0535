package com.P.Squaremusic.sansinternet;

/**
 * Listener bound to one AudioItem. It forwards results to the outer activity and may record error
 * text in lastBadHtml.
 */
final class Audio549552_MetadataTrackInfoListener implements MetadataFetchTask.TrackInfoListener {
	final Audio549552 outer;

	final AudioItem item;

	Audio549552_MetadataTrackInfoListener(
			final Audio549552 audio,
			final AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}

	// Passes the track info task's result on to the activity.
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	// Keeps the returned text for two of the error codes.
	@Override
	public final void onError(final String badHtml, final int errorType) {
		// Any other error code leaves lastBadHtml unchanged.
		if (errorType == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
			outer.lastBadHtml = badHtml;
		} else if (errorType == MetadataFetchTask.ERROR_UNREADABLE) {
			outer.lastBadHtml = badHtml;
		}
	}
}
