package com.P.Squaremusic.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. It runs as a
 * foreground service; SAVED echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.Extras.AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.Broadcasts.EXTRA_KEY);
		String result = "SAVED";
		try {
			// A registered map is updated too, or a later save of it would undo the change
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.load(this, filename);
				} catch (FileNotFoundException e) {
					// A new cache file
				}
			}
			map.setPath(key, intent.getStringExtra(AudioCacheService.Broadcasts.EXTRA_PATH));
			map.setAvailable(key, true);
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			map.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).putExtras(intent));
	}
}
