package com.P.Squaremusic.sansinternet;

import android.app.PendingIntent;

/**
 * What a bound screen may ask of the audio cache. Keys are the remote URIs of the tracks.
 */
public interface AudioCacheApi {
	/** Told of every status set on a cache entry. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

	void updateProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheItemStatus status);

	void setAvailable(String key, boolean available);

	boolean download(String remotePath);

	boolean enqueueDownload(String remotePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String filePath);

	boolean deleteCachedFile(String filePath);

	CacheItem getCacheItem(String key);

	boolean containsEntry(String key);

	boolean isCached(String key);

	String getCachePath(String key);

	void mergeCache(String filename);

	void switchFile(String filename);
}
