package com.P.Squaremusic.sansinternet;

/**
 * Receives the tags a local or asset lookup read, or null when it could read none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
