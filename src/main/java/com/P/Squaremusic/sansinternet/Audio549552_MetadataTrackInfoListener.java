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
	public final void onMetadata(final TrackMetadata trackRef) {
		outer.showTrackInfo(item, trackRef);
	}

	// Keeps the returned text for status codes -3 and -1.
	@Override
	public final void onError(final String badHtml, final int quotaStatus) {
		// Any other status code leaves lastBadHtml unchanged.
		if (quotaStatus == -3) {
			outer.lastBadHtml = badHtml;
		} else if (quotaStatus == -1) {
			outer.lastBadHtml = badHtml;
		}
	}
}
