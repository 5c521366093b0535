package com.P.Squaremusic.sansinternet;

/**
 * One entry of an audio cache map: the state of one remote track.
 */
public class CacheItem {
	/** The stages of a cached track. The names are broadcast and stored in cache files. */
	public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/** Whether the downloaded file may be played. */
	public boolean available;
	/** The name of the downloaded file inside the cache directory; "" when there is none. */
	public String fileName = "";
	public CacheItemStatus status = CacheItemStatus.NONE;
	/** The saved playback position in ms. */
	public int progress;

	CacheItem() {
	}

	CacheItem(CacheItem other) {
		available = other.available;
		fileName = other.fileName;
		status = other.status;
		progress = other.progress;
	}

	/** A new item for a key that has no entry. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
