package com.P.Squaremusic.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, in the order the requests came, and registers the map with
 * AudioCacheService under the file's name before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
		String result = "LOADED";
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			map.load(this, filename);
			AudioCacheService.putCacheMap(filename, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
			.putExtra(AudioCacheService.Extras.FILENAME, filename)
			.putExtra(AudioCacheService.Extras.MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.Extras.MERGE_AND_DELETE, false)));
	}
}
