package com.P.Squaremusic.sansinternet;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a cache file's name to that file. It runs
 * as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Shows the ongoing notice that a foreground service owes, on AudioCacheService's channel. */
	static void startForeground(Service service, int id) {
		service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.Notifs.CATEGORY_DOWNLOAD)
			.setContentTitle(service.getString(R.string.status_saving_cache))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		String result = "SAVED";
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		try {
			if (map == null)
				throw new IOException("No cache map for " + filename);
			map.save(this, filename);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
			.putExtra(AudioCacheService.Extras.FILENAME, filename));
	}
}
