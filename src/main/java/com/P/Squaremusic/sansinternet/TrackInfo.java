package com.P.Squaremusic.sansinternet;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Media tags of a local or bundled track.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags of the retriever's source; null when it has none of them.
	 */
	static TrackInfo readTags(final MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return ((info.artist == null) && (info.album == null) && (info.year == null)) ? null : info;
	}

	static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to read from it.
		}
	}
}
