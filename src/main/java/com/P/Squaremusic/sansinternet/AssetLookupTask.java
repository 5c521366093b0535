package com.P.Squaremusic.sansinternet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a bundled track from its asset descriptor, which it closes,
 * and hands them (or null when none can be read) to its callback on the main thread.
 */
public class AssetLookupTask extends CacheStatusTask<AssetFileDescriptor, Void, TrackInfo> {

	private final TrackInfoCallback callback;

	public AssetLookupTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
			return TrackInfo.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			TrackInfo.release(retriever);
			try {
				descriptor.close();
			} catch (IOException e) {
				// The tags are read already.
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
