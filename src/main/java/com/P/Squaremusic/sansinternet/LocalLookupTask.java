package com.P.Squaremusic.sansinternet;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of a track from a file path or a remote URL, and hands them (or
 * null when none can be read) to its callback on the main thread.
 */
public class LocalLookupTask extends CacheStatusTask<String, Void, TrackInfo> {

	private final TrackInfoCallback callback;

	public LocalLookupTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final String... paths) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (paths[0].startsWith("http://") || paths[0].startsWith("https://")) {
				retriever.setDataSource(paths[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(paths[0]);
			}
			return TrackInfo.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfo.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
