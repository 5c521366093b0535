/*
 * Passes metadata fetched for one captured audio item to the owner's showTrackInfo, and on
 * selected errors stores the response HTML in the owner's lastBadHtml.
 */
package com.P.Squaremusic.sansinternet;

final class Audio549141_MetadataTrackInfoListener implements MetadataFetchTask.TrackInfoListener
{
	private final Audio549141 owner;
	private final AudioItem audioItem;

	Audio549141_MetadataTrackInfoListener(Audio549141 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorType)
	{
		// only these two error codes keep the response text
		if (errorType == MetadataFetchTask.ERROR_NO_STATUS_PAGE || errorType == MetadataFetchTask.ERROR_UNREADABLE)
		{
			// Overwrites any earlier value; other error types leave it untouched.
			owner.lastBadHtml = html;
		}
	}
}
