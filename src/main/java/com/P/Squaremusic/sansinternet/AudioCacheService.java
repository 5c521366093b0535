package com.P.Squaremusic.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs the audio cache. It keeps the entries of the current cache file in cacheMap and starts
 * loader, saver, downloader and updater services for the heavy work. It listens for their local
 * broadcasts and repeats the results under its own Broadcasts actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Registry of cache maps by cache filename, shared by all instances. It stays null until the
	 * first putCacheMap. The save intent carries only a filename, so the map must be registered
	 * here under that name before the save starts.
	 */
	private static Map<String, AudioCacheMap> sCacheMaps;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Remote URIs whose download has been started and has not yet reported a result. The set is
	 * reset to null whenever it becomes empty, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Count of downloads that hold the foreground notification. Each result handler lowers it and
	 * clamps it at zero. When it reaches zero, pending changes are saved and the notification is
	 * removed.
	 */
	private int activeDownloads;

	/** Used to notify on status changes */
	private AudioCacheApi.StatusListener statusListener;

	/**
	 * An empty name means no cache file is selected yet. switchFile then takes over the target
	 * file and keeps the current entries.
	 */
	private String currentFilename = "";

	/** The cache file currently being saved. */
	private String savingFilename;

	/** The cache file currently being loaded. */
	private String loadingFilename;

	/** A cache file waiting to be loaded once the current save has finished. */
	private String queuedFilename = "";

	/**
	 * Both times are wall-clock milliseconds. isModified is true only when a change is later than
	 * the last confirmed save. Only the SAVED result of the saver sets lastSaveTime, not the start
	 * of a save.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Given to every map that becomes current, so deletions made by any map are reported through
	 * this service's broadcasts.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleteResult(String key, String path, boolean deleted) {
			// If a file was deleted, send broadcast
			if (deleted)
				sendDeletedBroadcast(key, path);
			else
				sendErrorWithFile(key, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * Exists before onCreate; its status listener is attached in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

	/**
	 * Attached to whichever map is current. Every status change lands here first.
	 */
	private AudioCacheApi.StatusListener statusForwarder = new AudioCacheApi.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
			// Marks the cache as modified, so saveIfChanged and ONLY_IF_CHANGED saves pick the
			// change up.
			lastChangeTime = System.currentTimeMillis();

			// Send broadcast
			Intent intent = new Intent();
			intent.setAction(AudioCacheService.Broadcasts.STATUS_CHANGE);
			intent.addCategory(AudioCacheService.Broadcasts.CATEGORY);
			intent.putExtra(AudioCacheService.Broadcasts.EXTRA_STATUS, status.name());
			intent.putExtra(AudioCacheService.Broadcasts.EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);

			// Forward to the registered listener
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};



	// CONSTANTS
	public final static class Actions {
		/** Action for the service to start itself. */
		public final static String START = "com.P.Squaremusic.sansinternet.AudioCache.action.START";

		/** Action to save the current cache to a cache file. */
		public final static String SAVE_CACHE = "com.P.Squaremusic.sansinternet.AudioCache.action.SAVE_CACHE";

		/** Action to load the cached values from a cache file. */
		public final static String LOAD_CACHE = "com.P.Squaremusic.sansinternet.AudioCache.action.LOAD_CACHE";

		/** Action to update an entry in the current cache file. Currently not handled. */
		public final static String SET_ITEM = "com.P.Squaremusic.sansinternet.AudioCache.action.SET_ITEM";

		/** Action to download a file and cache locally using the current cache file. */
		public final static String DOWNLOAD = "com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD";

		/** Removes a cached file. */
		public final static String DELETE = "com.P.Squaremusic.sansinternet.AudioCache.action.DELETE";
	}

	public final static class Extras {
		/** The name of the cache file to load to, or save from. */
		public final static String FILENAME = "com.P.Squaremusic.sansinternet.extra.FILENAME";

		/** The remote path that the file came from. */
		public final static String FROM_URI = "com.P.Squaremusic.sansinternet.extra.FROM_URI";

		/** The local path to store the file at. */
		public final static String TO_PATH = "com.P.Squaremusic.sansinternet.extra.TO_PATH";

		/** The expected MIME type. */
		public final static String ACCEPT_HEADER = "com.P.Squaremusic.sansinternet.extra.ACCEPT_HEADER";

		/** The amount of data transferred so far. */
		public final static String PROGRESS_BYTES = "com.P.Squaremusic.sansinternet.extra.PROGRESS_BYTES";

		/** The total size of the file being transferred. */
		public final static String TOTAL_BYTES = "com.P.Squaremusic.sansinternet.extra.TOTAL_BYTES";

		/** The message describing the error. */
		public final static String ERROR_MESSAGE = "com.P.Squaremusic.sansinternet.extra.ERROR_MESSAGE";

		/** The name of the cache file the download was queued for. */
		public final static String AUDIO_CACHE_FILENAME = "com.P.Squaremusic.sansinternet.extra.AUDIO_CACHE_FILENAME";

		/** Whether to save only if the cache has changed.<br>
		 * Values are {@code true} and {@code false}, default {@code false}.*/
		public final static String ONLY_IF_CHANGED = "com.P.Squaremusic.sansinternet.extra.ONLY_IF_CHANGED";

		/** An ArrayList&lt;String&gt; of mime types that are unacceptable for the file download,
		 * even if {@link #ACCEPT_HEADER} would cover it. */
		public final static String UNACCEPTABLE_MIME_TYPES = "com.P.Squaremusic.sansinternet.extra.UNACCEPTABLE_MIME_TYPES";

		/** Indicates if this file should be played once downloaded.<br>
		 * Values are {@code true} and {@code false}, default {@code false}.*/
		public final static String AUTOPLAY = "com.P.Squaremusic.sansinternet.extra.AUTOPLAY";

		/** A {@code PendingIntent} to start to play this file once download has completed successfully. */
		public final static String AUTOPLAY_INTENT = "com.P.Squaremusic.sansinternet.extra.AUTOPLAY_INTENT";

		/** Indicates if this cache file should be merged into the current cache and then deleted.<br>
		 * Values are {@code true} and {@code false}, default {@code false}.*/
		public final static String MERGE_AND_DELETE = "com.P.Squaremusic.sansinternet.extra.MERGE_AND_DELETE";

		/** The time the request was made. */
		public final static String TIMESTAMP = "com.P.Squaremusic.sansinternet.extra.TIMESTAMP";

		/** Whether to download again even if the file is already cached.<br>
		 * Values are {@code true} and {@code false}, default {@code false}.*/
		public final static String OVERWRITE = "com.P.Squaremusic.sansinternet.extra.OVERWRITE";
	}

	public final static class Broadcasts {
		/** Intent category to use for audio cache broadcasts. */
		public final static String CATEGORY = "android.intent.category.DEFAULT";

		/** The file SAVE_CACHE broadcast action. */
		public final static String SAVED = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.SAVED";

		/** The file LOAD_CACHE broadcast action. */
		public final static String LOADED = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.LOADED";

		/** The DOWNLOAD starting action. */
		public final static String DOWNLOADING = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.DOWNLOADING";

		/** The file DOWNLOAD finish broadcast action. */
		public final static String DOWNLOADED = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.DOWNLOADED";

		/** The file DELETE broadcast action. */
		public final static String DELETED = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.DELETED";

		/** Sent in response to a DOWNLOAD of a file that is already cached.<br>Semantics of 
		 * {@code FROM_URI} and {@code TO_PATH} extras the same as {@code DOWNLOADED}. */
		public final static String ALREADY_IN_CACHE = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE";

		/** Generic error action. */
		public final static String ERROR = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.ERROR";

		/** A cache load or save was cancelled. */
		public final static String CANCELLED = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.CANCELLED";

		/** Generic intent posted whenever a status changes. */
		public final static String STATUS_CHANGE = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.STATUS_CHANGE";

		/** The local path the data will be/was downloaded to. */
		public final static String EXTRA_TO_PATH = Extras.TO_PATH;

		/** The network source path of the data. */
		public final static String EXTRA_FROM_URI = Extras.FROM_URI;

		/** The key of the cache entry. */
		public final static String EXTRA_KEY = "com.P.Squaremusic.sansinternet.extra.KEY";

		/** The storage path of the data. */
		public final static String EXTRA_PATH = "com.P.Squaremusic.sansinternet.extra.PATH";

		/** The current status of a file in the cache progression. */
		public final static String EXTRA_STATUS = "com.P.Squaremusic.sansinternet.extra.STATUS";

		/** The file the broadcast refers to. */
		public final static String EXTRA_FILE = "com.P.Squaremusic.sansinternet.extra.FILE";
	}

	public final static class Prefs {
		/** The name of the SharedPreferences used by the service. */
		public final static String SHARED_PREFS_NAME = "AudioCacheService";

		/** The base key used for flagging a cache file as not found. <br>
		 * {@link #NOT_FOUND_PREFIX} + filename
		 */
		public final static String NOT_FOUND_PREFIX = "notfound_";
	}

	public final static class Notifs {
		/** Notification channel ID for downloads. */
		public final static String CATEGORY_DOWNLOAD = "audio_cache";
	}

	/**
	 * Returns the last path segment, or "" for null. A backslash is used only when there is no
	 * forward slash. For example, "music/a/b.mp3" gives "b.mp3", "C:\x\y.ogg" gives "y.ogg",
	 * "a\b/c" gives "c", and "dir/" gives "".
	 */
	private static String extractFileName(String path) {
		if (path == null)
			return "";

		String current;
		int slashIndex = path.lastIndexOf('/');
		if (slashIndex < 0) {
			slashIndex = path.lastIndexOf('\\');
			if (slashIndex < 0) {
				current = path;
			} else {
				current = path.substring(++slashIndex);
			}
		} else {
			current = path.substring(++slashIndex);
		}
		return current;
	}

	/**
	 * A null or empty filename is ignored. A null map removes the entry for that filename.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;

		if (sCacheMaps == null)
			sCacheMaps = new ConcurrentHashMap<>();

		if (sCacheMaps != null) {
			if (map != null)
				sCacheMaps.put(filename, map);
			else
				sCacheMaps.remove(filename);

		}

	}

	/**
	 * Returns null for a null or empty name, before any map was registered, or when no map is
	 * registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || sCacheMaps == null)
			return null;

		return sCacheMaps.get(filename);
	}

	private boolean isModified() { return lastChangeTime > lastSaveTime; }

	/**
	 * Adding the same URI twice keeps one entry. The set is created again after it was nulled for
	 * being empty.
	 */
	private void addPending(String path) {
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();

		pendingDownloads.add(path);
	}

	/**
	 * One builder is shared by all download notifications. Later calls overwrite its content text
	 * and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), Notifs.CATEGORY_DOWNLOAD)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("") // No ticker text
				.setOnlyAlertOnce(true) // No repeated sounds
				.setOngoing(true) // Not dismissable
				.setShowWhen(false) // Remove timestamp
				;
		}

		return notificationBuilder;
	}

	/**
	 * Handles a finished merge load. The map registered for saveFilename takes in the current
	 * entries and becomes the current map under currentFilename. The file on disk is then deleted,
	 * and its name is flagged as not found and unregistered. It returns false, and changes
	 * nothing, for an empty name, the current file, or a file with no registered map.
	 */
	private boolean mergeAndDelete(String saveFilename) {
		// Merging the current file into itself is refused. The unregistering below would otherwise
		// drop the current map from the registry.
		if (saveFilename == null || saveFilename.length() <= 0 || saveFilename.equals(currentFilename))
			return false;

		// Only merge if the loaded map is registered
		AudioCacheMap saveTo = getCacheMap(saveFilename);
		if (saveTo == null)
			return false;

		if (saveTo != null) {
			// Merge the current entries into the loaded map and make it the current one
			saveTo.deleteCallback = deleteCallback;
			saveTo.statusListener = statusForwarder;
			// The merge must happen before cacheMap is replaced, because the current entries are
			// read from the old map.
			if (saveTo != cacheMap && cacheMap != null)
				saveTo.mergeFrom(cacheMap);

			cacheMap = saveTo;
			// The map is registered under the current name before its own name is removed below,
			// so the registry always holds it under one of them.
			putCacheMap(currentFilename, cacheMap);
		}

		// The file lives in the app's private files directory. Deleting it runs in the background
		// and its result is ignored.
		File history = getFileStreamPath(saveFilename);
		String historyPath = history.getAbsolutePath();
		if (history.exists()) {
			new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
				@Override
				public void onComplete(boolean success) {
					// Result is not used
				}
			}).execute(historyPath);
		}

		// Set as not found in storage
		markNotFound(this, saveFilename);
		// The not-found flag makes later mergeCache calls for this name return early instead of
		// starting another load.
		if (saveFilename != null && saveFilename.length() > 0 && sCacheMaps != null)
			sCacheMaps.remove(saveFilename);

		return true;
	}

	/**
	 * Stores the flag as NOT_FOUND_PREFIX + key. For the key "history" the preference is
	 * "notfound_history". apply() writes it asynchronously. A null or empty key is ignored.
	 */
	private static void markNotFound(Context context, String key) {
		if (key == null || key.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences(Prefs.SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs == null)
			return;

		// Set as not found in storage
		SharedPreferences.Editor edit = prefs.edit();
		if (edit != null) {
			edit.putBoolean(Prefs.NOT_FOUND_PREFIX + key, true);
			edit.apply();
		}

	}

	/**
	 * Only one save name is tracked. A second save of the same filename is ignored until the first
	 * one reports a result. A save of another filename replaces savingFilename, so the saver
	 * receiver then ignores results for the earlier name.
	 */
	private void startSaving(String saveFilename, AudioCacheMap saveMap) {
		if (saveFilename == null || saveFilename.length() <= 0 || saveMap == null || saveFilename.equals(savingFilename))
			return;

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		// The map must be registered before the saver starts, because the intent carries only the
		// filename.
		putCacheMap(saveFilename, saveMap);
		saveIntent.putExtra(Extras.FILENAME, saveFilename);
		savingFilename = saveFilename;
		// ContextCompat uses startForegroundService on API 26 and later and startService before
		// that.
		android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * A repeated load of the file already being loaded is ignored until the loader reports a
	 * result and loadingFilename is cleared.
	 */
	final void startLoading(String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename))
			return;

		// Start loading current file
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra(Extras.FILENAME, filename);
		loadingFilename = filename;
		startService(loadIntent);

		// Cancel queued file load (will be loaded now)
		if (filename.equals(queuedFilename))
			queuedFilename = "";

	}

	/**
	 * Saves the current map under the current filename, but only after a change newer than the
	 * last confirmed save. With no current filename, startSaving does nothing.
	 */
	private void saveIfChanged() {
		// Save any pending updates
		if (isModified()) {
			System.currentTimeMillis();
			startSaving(currentFilename, cacheMap);
		}

	}

	private void saveFile(String saveFilename) {
		startSaving(saveFilename, cacheMap);
	}

	/**
	 * Makes switchFile the current file. If no map is registered for it, the current map is
	 * replaced by a fresh one, which takes in the current entries when load is true, and a load
	 * is started. When the loader's LOADED result arrives, this runs again with load set to true.
	 * If load is true and the registered map is not the current one, the current entries are
	 * merged into it.
	 */
	private void selectFile(String switchFilename, boolean load) {
		// If no map is registered for the file, create one and load the file into it
		AudioCacheMap targetMap = getCacheMap(switchFilename);
		if (targetMap == null) {
			AudioCacheMap oldMap = cacheMap;
			cacheMap = new AudioCacheMap(deleteCallback);
			if (load && oldMap != null)
				cacheMap.mergeFrom(oldMap);
			cacheMap.statusListener = statusForwarder;
			putCacheMap(switchFilename, cacheMap);
			startLoading(switchFilename);
		} else {
			targetMap.deleteCallback = deleteCallback;
			targetMap.statusListener = statusForwarder;
			// Without load, the target map is adopted as it is and the old entries stay only in
			// the map they came from.
			if (load && cacheMap != null && targetMap != cacheMap)
				targetMap.mergeFrom(cacheMap);

			cacheMap = targetMap;
		}

		currentFilename = switchFilename;
	}

	/**
	 * An empty EXTRA_FILE means the error is not tied to a specific entry.
	 */
	final void sendErrorBroadcast() {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Broadcasts.ERROR);
		errorIntent.addCategory(Broadcasts.CATEGORY);
		errorIntent.putExtra(Broadcasts.EXTRA_FILE, "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void sendErrorWithFile(String file, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Broadcasts.ERROR);
		errorIntent.addCategory(Broadcasts.CATEGORY);
		errorIntent.putExtra(Extras.ERROR_MESSAGE, message);
		errorIntent.putExtra(Broadcasts.EXTRA_FILE, file);
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void sendDownloadedBroadcast(String file, String path) {
		Intent dlIntent = new Intent();
		dlIntent.setAction(Broadcasts.DOWNLOADED);
		dlIntent.addCategory(Broadcasts.CATEGORY);
		dlIntent.putExtra(Broadcasts.EXTRA_FROM_URI, file);
		dlIntent.putExtra(Broadcasts.EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(dlIntent);
	}

	final void sendDeletedBroadcast(String file, String path) {
		Intent delIntent = new Intent();
		delIntent.setAction(Broadcasts.DELETED);
		delIntent.addCategory(Broadcasts.CATEGORY);
		delIntent.putExtra(Broadcasts.EXTRA_FROM_URI, file);
		delIntent.putExtra(Broadcasts.EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(delIntent);
	}

	final void sendLoadedBroadcast(String loadedFilename) {
		Intent loadIntent = new Intent();
		loadIntent.setAction(Broadcasts.LOADED);
		loadIntent.addCategory(Broadcasts.CATEGORY);
		loadIntent.putExtra(Extras.FILENAME, loadedFilename);
		broadcastManager.sendBroadcast(loadIntent);
	}

	final void sendCancelledBroadcast(String cancelledFilename) {
		Intent cancelIntent = new Intent();
		cancelIntent.setAction(Broadcasts.CANCELLED);
		cancelIntent.addCategory(Broadcasts.CATEGORY);
		cancelIntent.putExtra(Extras.FILENAME, cancelledFilename);
		broadcastManager.sendBroadcast(cancelIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * Recreating the channel with an existing ID does not add a second channel. Low importance
	 * with lights and vibration off keeps download notices silent. VISIBILITY_SECRET hides them on
	 * the lock screen.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notifChannel = new NotificationChannel(Notifs.CATEGORY_DOWNLOAD, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notifChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notifChannel.setShowBadge(false);
			notifChannel.enableLights(false);
			notifChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notifChannel);
		}

		// Status changes must be recorded on a map owned by this instance, not on a missing map or
		// the EMPTY instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);

		cacheMap.statusListener = statusForwarder;

		// All receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this process reach them.
		if (downloaderReceiver == null) {
			IntentFilter dlFilter = new IntentFilter("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.DOWNLOADED");
			dlFilter.addAction("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.DOWNLOADING");
			dlFilter.addAction("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.PROGRESS");
			dlFilter.addAction("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.CANCELLED");
			dlFilter.addAction("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.ERROR");
			dlFilter.addCategory(AudioCacheService.Broadcasts.CATEGORY);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
		}


		if (saverReceiver == null) {
			IntentFilter saveFilter = new IntentFilter("com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.SAVED");
			saveFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
			saveFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.ERROR");
			saveFilter.addCategory(AudioCacheService.Broadcasts.CATEGORY);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saveFilter);
				// Starts with no save in progress, so the first save of any name is accepted.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loadFilter = new IntentFilter("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.LOADED");
			loadFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
			loadFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.ERROR");
			loadFilter.addCategory(AudioCacheService.Broadcasts.CATEGORY);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loadFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updFilter = new IntentFilter("com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.SAVED");
			updFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
			updFilter.addAction("com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.ERROR");
			updFilter.addCategory(AudioCacheService.Broadcasts.CATEGORY);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, updFilter);
		}
	}

	/**
	 * Receivers are removed first, so results that arrive later do not reach a destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFilename was cleared just above, so this final save is not skipped by an earlier
		// save of the same name still running. Its result is no longer received.
		saveIfChanged();

		// The map stays in the static registry after the save, so the listeners are detached to
		// stop it calling back into this instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Unknown actions are ignored. With START_NOT_STICKY, the system does not restart the service
	 * with a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		String filename;
		if (action.equals(Actions.START)) {
			// Do nothing: already started

		} else if (action.equals(Actions.SAVE_CACHE)) {
			// A missing or empty FILENAME falls back to the current file. If both are empty, the
			// save request does nothing.
			filename = intent.getStringExtra(Extras.FILENAME);
			if ((filename == null || filename.length() == 0) 
				&& currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra(Extras.ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || isModified()) {
				saveFile(filename);
			}

		} else if (action.equals(Actions.LOAD_CACHE)) {
			filename = intent.getStringExtra(Extras.FILENAME);
			if ((filename == null || filename.length() == 0) 
				&& currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			startLoading(filename);

		} else if (action.equals(Actions.SET_ITEM)) {
			// Not handled

		} else if (action.equals(Actions.DOWNLOAD)) {
			String file = intent.getStringExtra(Extras.FROM_URI);
			boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(Extras.AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
			enqueueDownload(file, overwrite, autoplay, autoplayIntent);

		} else if (action.equals(Actions.DELETE)) {
			String file = intent.getStringExtra(Extras.FROM_URI);
			deleteCachedFile(file);

		}

		// After being killed, the service is not recreated. Pending work must be requested again.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public final void updateProgress(String key, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}

	@Override
	public final void setStatus(String key, CacheItem.CacheItemStatus pending) {
		if (cacheMap != null)
			cacheMap.setStatus(key, pending);
	}

	@Override
	public final void setAvailable(String key, boolean available) {
		if (cacheMap != null)
			cacheMap.setAvailable(key, available);
	}

	@Override
	public final boolean download(String remotePath) {
		return enqueueDownload(remotePath, false, false, null);
	}

	/**
	 * Returns true when the download is already pending, when the entry is cached and its file
	 * exists, or when a download was started. It returns false with no current map, an empty path,
	 * or no network. The OVERWRITE flag only skips the already-cached check here.
	 */
	@Override
	public final boolean enqueueDownload(String remotePath, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(remotePath))
			return true;

		if (cacheMap != null && remotePath != null && remotePath.length() > 0) {
			// Check if already in cache
			if (!overwrite && cacheMap.isCached(remotePath)) {
				String targetPath = cacheMap.getPath(remotePath);
				if (new File(targetPath).exists()) {
					cacheMap.setStatus(remotePath, CacheItem.CacheItemStatus.READY);
					Intent alreadyInCacheIntent = new Intent();
					alreadyInCacheIntent.setAction(Broadcasts.ALREADY_IN_CACHE);
					alreadyInCacheIntent.addCategory(Broadcasts.CATEGORY);
					alreadyInCacheIntent.putExtra(Broadcasts.EXTRA_FROM_URI, remotePath);
					alreadyInCacheIntent.putExtra(Broadcasts.EXTRA_TO_PATH, targetPath);
					broadcastManager.sendBroadcast(alreadyInCacheIntent);
					return true;
				}
			}

			// If network is available, start the download
			if (NetworkUtils.isNetworkAvailable()) {
				// Add download to pending queue and update status
				cacheMap.setStatus(remotePath, CacheItem.CacheItemStatus.QUEUED);
				// The cache directory must exist before the downloader writes into it. mkdirs
				// returns false when the directory already exists, and that result is ignored.
				new File(cacheMap.getDirectory()).mkdirs();
				// The status and path are set before the downloader starts, so the entry already
				// has a target path when the downloader's broadcasts come back.
				String downloadedPath = cacheMap.createPath(remotePath);
				cacheMap.setPath(remotePath, downloadedPath);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(Extras.FROM_URI, remotePath);
				downloadIntent.putExtra(Extras.TO_PATH, cacheMap.getPath(remotePath));
				downloadIntent.putExtra(Extras.ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(Extras.AUTOPLAY, autoplay);
				// Tags the request with the cache file it was queued for. The receiver compares
				// this with currentFilename to decide whether the result belongs to the current
				// map or must go to AudioCacheUpdater.
				downloadIntent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFilename);
				downloadIntent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
					downloadIntent.putExtra(Extras.AUTOPLAY_INTENT, autoplayIntent);

				// The downloader is always told not to overwrite, even when the caller set
				// OVERWRITE.
				downloadIntent.putExtra(Extras.OVERWRITE, false);
				// HTML responses are rejected even though the Accept header asks for audio.
				ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
				unacceptableMIMETypes.add("text/html");
				downloadIntent.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES, unacceptableMIMETypes);

				// Show a non-intrusive notification for the duration of the download
				Notification notif = getNotificationBuilder()
					.setContentText("")
					.build();

				++activeDownloads;
				startForeground(com.P.Squaremusic.sansinternet.R.id.audio_download_notification, notif);
				startService(downloadIntent);
				addPending(remotePath);
				return true;
			}
		}

		return false;
	}

	/**
	 * False for a null path or when nothing is pending.
	 */
	final boolean isPending(String path) { return pendingDownloads != null && path != null && pendingDownloads.contains(path); }

	/**
	 * Only QUEUED or DOWNLOADING entries are passed to the downloader. Its CANCELLED broadcast
	 * then updates the status and the counters.
	 */
	@Override
	public final void cancelDownload(String filePath) {
		if (cacheMap == null || filePath == null || filePath.length() <= 0)
			return;

		CacheItem.CacheItemStatus status = cacheMap.getStatus(filePath);
		if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
			// Pass the cancellation on to the downloader
			Intent cancelIntent = new Intent("com.P.Squaremusic.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra(Extras.FROM_URI, filePath);
			cancelIntent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
			cancelIntent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFilename);
			startService(cancelIntent);
		}

	}

	/**
	 * Returns false without deleting when there is no network, no current map, or the key is not
	 * cached. It returns true for a cached key even when its file is already gone, in which case
	 * the entry is only marked unavailable. A file deleted in the background reports its outcome
	 * later through a broadcast.
	 */
	@Override
	public final boolean deleteCachedFile(String filePath) {
		if (cacheMap == null || filePath == null || filePath.length() <= 0 || !NetworkUtils.isNetworkAvailable())
			return false;

		if (cacheMap.isCached(filePath)) {
			String audioPath = cacheMap.getPath(filePath);

			// Delete if file exists
			if (audioPath != null && audioPath.length() > 0) {
				File audioFile = new File(audioPath);
				if (audioFile.exists()) {
					// Delete the file in the background
					new AsyncFileDeleter(new AsyncFileDeleter.DeleteListener() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								cacheMap.setAvailable(filePath, false);
								// Reset the status
								cacheMap.setStatus(filePath, CacheItem.CacheItemStatus.READY);

								sendDeletedBroadcast(filePath, audioPath);
							} else {
								sendErrorWithFile(filePath, getString(R.string.unable_to_delete_file, audioPath));
							}

						}
					}).execute(audioPath);
				} else {
					cacheMap.setAvailable(filePath, false);
					// Reset the status
					cacheMap.setStatus(filePath, CacheItem.CacheItemStatus.READY);
				}
			}

			return true;
		} else {
			// File not in cache, nothing to delete
			return false;
		}

	}

	@Override
	public final CacheItem getCacheItem(String key) {
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean containsEntry(String key) {
		return cacheMap != null ? cacheMap.contains(key) : false;
	}

	@Override
	public final boolean isCached(String key) {
		return cacheMap != null ? cacheMap.isCached(key) : false;
	}

	@Override
	public final String getCachePath(String key) {
		return cacheMap != null ? cacheMap.getPath(key) : "";
	}

	/**
	 * Loads another cache file in order to merge it into the current one; the loader result goes
	 * to mergeAndDelete. It is skipped for the current file and for names flagged as not found by
	 * an earlier merge or a FILE_NOT_FOUND result.
	 */
	@Override
	public final void mergeCache(String filename) {
		if (filename.length() <= 0)
			return;

		// Check if the file was flagged as not found
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(Prefs.SHARED_PREFS_NAME, MODE_PRIVATE);
			if (prefs != null) {
				// Check if not found in storage
				notFound = prefs.getBoolean(Prefs.NOT_FOUND_PREFIX + filename, false);
				if (notFound) {
					// Nothing to merge
					return;
				}

			}

		}

		// Do nothing if current file is the same as the requested file
		if (filename.equals(currentFilename))
			return;

		// Prepare the merge
		Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
		mergeIntent.putExtra(Extras.FILENAME, filename);
		// This flag makes the loader result take the merge branch of AudioCacheLoaderReceiver
		// instead of replacing the current file.
		mergeIntent.putExtra(Extras.MERGE_AND_DELETE, true);
		startService(mergeIntent);
	}

	/**
	 * Saves the current file before switching away from it, so its entries are not lost. A
	 * filename that is already current is ignored.
	 */
	@Override
	public final void switchFile(String filename) {
		if (filename.length() <= 0)
			return;

		if (cacheMap != null) {
			if (filename.equals(currentFilename))
				return;

			// No current file yet: take over the target file, merging the current entries into it
			if (currentFilename == null || currentFilename.length() <= 0) {
				// With no file selected yet, the entries collected so far are merged into the
				// target instead of being saved under an empty name.
				selectFile(filename, true);
				return;
			}

			// Save the entries of the current file before switching
			putCacheMap(currentFilename, cacheMap);
			// The current map is registered under its name before the save, so it can be found
			// again when this file is selected later.
			saveFile(currentFilename);
		}

		selectFile(filename, false);
	}

	/**
	 * Results are accepted when the download was queued for the current cache file, or when the
	 * current map holds the URI. PROGRESS results that match neither are ignored; CANCELLED and
	 * ERROR results that match neither still end a download pending here.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fromUri;
			String path;
			String cacheFilename = intent.getStringExtra(Extras.AUDIO_CACHE_FILENAME);
			// False for downloads queued with a different cache file, or with none.
			boolean cacheMatch = cacheFilename != null && cacheFilename.equals(currentFilename);
			if ("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri == null || fromUri.length() <= 0 || (!cacheMatch && !cacheMap.contains(fromUri)))
					return;

				path = intent.getStringExtra(AudioCacheService.Extras.TO_PATH);

				cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
				addPending(fromUri);
				Intent dlIntent = new Intent();
				dlIntent.setAction(Broadcasts.DOWNLOADING);
				dlIntent.addCategory(Broadcasts.CATEGORY);
				dlIntent.putExtra(Broadcasts.EXTRA_FROM_URI, fromUri);
				dlIntent.putExtra(Broadcasts.EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast(dlIntent);

			} else if ("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri == null || fromUri.length() <= 0)
					return;

				// Requires the file to not be removed from the AudioCacheMap
				if (cacheMatch || cacheMap.contains(fromUri)) {
					// The path is taken from the downloader's broadcast, not from the map.
					path = intent.getStringExtra(Extras.TO_PATH);
					cacheMap.setAvailable(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra(Extras.AUTOPLAY, false);

					// Start playback as soon as possible, before doing other processing
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ce) {
								// Couldn't send the playback intent, so, just carry on as usual
							}

						}

					}

					// Decrement activeDownloads ourselves if we were expected
					boolean mine = cacheMatch || isPending(fromUri);

					// Remove from pending store before broadcasting it
					if (pendingDownloads != null) {
						// mine was read before this removal, because isPending depends on the URI
						// still being in the set.
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
					}

					sendDownloadedBroadcast(fromUri, path);

					// Only downloads queued here, or queued for the current file, lower the
					// counter. Reaching zero saves changes and removes the notification.
					if (mine) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); 
							stopForeground(true);
						}
					}
				}

				// The download was queued for another cache file. AudioCacheUpdater records the
				// result in that file, and its SAVED broadcast is handled by
				// AudioCacheUpdaterReceiver.
				if (!cacheMatch) {
					path = intent.getStringExtra(Extras.TO_PATH);
					if (cacheFilename == null || cacheFilename.isEmpty()
						|| fromUri == null || fromUri.isEmpty()
						|| path == null || path.isEmpty())
						return;

					// Start the updater as a foreground service
					Intent updIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if (intent != null)
						updIntent.putExtras(intent.getExtras());

					// Target the cache file the download was queued for
					updIntent.putExtra(AudioCacheService.Extras.AUDIO_CACHE_FILENAME, cacheFilename);
					// These values are set after copying the downloader's extras, so they replace
					// any copied values with the same keys.
					updIntent.putExtra(AudioCacheService.Broadcasts.EXTRA_KEY, fromUri);
					updIntent.putExtra(AudioCacheService.Broadcasts.EXTRA_PATH, path);
					android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
				}

 
			} else if ("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra(Extras.FROM_URI);
				// Requires the file to not be removed from the AudioCacheMap
				if (fromUri == null || fromUri.length() <= 0 || (!cacheMatch && !cacheMap.contains(fromUri)))
					return;

				// The byte counts are narrowed to int for the progress bar, so counts above
				// 2147483647 lose their value.
				long progress = intent.getLongExtra(Extras.PROGRESS_BYTES, 0);
				long max = intent.getLongExtra(Extras.TOTAL_BYTES, 0);
				path = intent.getStringExtra(Extras.TO_PATH);
				String name = path != null ? extractFileName(path) : "";
				// The shared builder is updated in place, and re-posting under the same ID
				// replaces the ongoing notification.
				Notification notif = getNotificationBuilder()
					.setContentText(name)
					.setProgress((int) max, (int) progress, false)
					.build();
				notificationManager.notify(R.id.audio_download_notification, notif);

			} else if ("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra(Extras.FROM_URI);
				// Requires the file to not be removed from the AudioCacheMap, or to be pending here
				if (fromUri == null || fromUri.length() <= 0 || (!cacheMatch && !cacheMap.contains(fromUri) && !isPending(fromUri)))
					return;

				if (cacheMatch || cacheMap.contains(fromUri))
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

				// Decrement activeDownloads ourselves if we were expected
				boolean mine = cacheMatch || isPending(fromUri);

				// Remove from pending store so future download requests will re-run
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				if (mine) {
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged(); 
						stopForeground(true);
					}
				}

			} else if ("com.P.Squaremusic.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra(Extras.FROM_URI);
				// Requires the file to not be removed from the AudioCacheMap, or to be pending here
				if (fromUri == null || fromUri.length() <= 0
					|| (!cacheMatch && !cacheMap.contains(fromUri) && !isPending(fromUri)))
					return;

				if (cacheMatch || cacheMap.contains(fromUri))
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
				String message = intent.getStringExtra(Extras.ERROR_MESSAGE);
				if (message != null && message.length() > 0) {
					sendErrorWithFile(fromUri, message);
				} else {
					sendErrorBroadcast();
				}

				// Decrement activeDownloads ourselves if we were expected
				boolean mine = cacheMatch || isPending(fromUri);

				// Remove from pending store so future download requests will re-run
				if (pendingDownloads != null) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				if (mine) {
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged(); 
						stopForeground(true);
					}
				}
			}

		}

	}

	/**
	 * Only results for savingFilename are handled. Any result ends the save and starts a queued
	 * load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);
				// Ignore results for a file other than the one being saved
				if (filename == null || !filename.equals(savingFilename))
					return;

				// Record the save time
				lastSaveTime = System.currentTimeMillis();

				// Send a broadcast for the saved cache file
				Intent saveIntent = new Intent();
				saveIntent.setAction(Broadcasts.SAVED);
				saveIntent.addCategory(Broadcasts.CATEGORY);
				saveIntent.putExtra(Extras.FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
				savingFilename = "";

				// Start any queued load requests
				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoading(queuedFilename);
					queuedFilename = "";
				}

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);
				// Ignore results for a file other than the one being saved
				if (filename == null || !filename.equals(savingFilename))
					return;

				// Send a broadcast for the cancelled save
				sendCancelledBroadcast(filename);
				savingFilename = "";

				// Start any queued load requests
				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoading(queuedFilename);
					queuedFilename = "";
				}

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);
				// Ignore results for a file other than the one being saved
				if (filename == null || !filename.equals(savingFilename))
					return;

				// Send an error broadcast
				sendErrorBroadcast();
				savingFilename = "";
				// Start any queued load requests
				if (queuedFilename != null && queuedFilename.length() > 0) {
					startLoading(queuedFilename);
					queuedFilename = "";
				}

			}

		}

	}

	/**
	 * Merge loads started by mergeCache never set loadingFilename. Their results are handled
	 * before the loadingFilename checks and leave that field unchanged.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			if ("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);
				if (filename == null || filename.length() <= 0)
					return;

				// A merge result bypasses the current-file check, because the merged file is never
				// the current one.
				boolean mergeOnly = intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false);
				if (mergeOnly) {
					if (mergeAndDelete(filename)) {
						lastChangeTime = System.currentTimeMillis();
						sendLoadedBroadcast(filename);
					}

					return;
				}

				// Ignore loads of a file other than the current one, but end their load
				if (!filename.equals(currentFilename)) {
					if (filename.equals(loadingFilename))
						loadingFilename = "";
					return;
				}

				// Take over the loaded map for the current file
				selectFile(filename, true);

				// Cancel queued file load (we just loaded it)
				if (filename.equals(queuedFilename))
					queuedFilename = "";

				// A load counts as a change, so the merged entries are saved on the next save that
				// depends on isModified.
				lastChangeTime = System.currentTimeMillis();

				// Send a broadcast for the loaded cache file
				sendLoadedBroadcast(filename);
				loadingFilename = "";

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);
				// Ignore results for a file other than the one being loaded
				if (filename == null || !filename.equals(loadingFilename))
					return;

				// Send a broadcast for the cancelled load
				sendCancelledBroadcast(filename);
				loadingFilename = "";

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);
				boolean mergeOnly = intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false);
				// A missing merge file is flagged, so mergeCache does not request it again.
				// markNotFound ignores a null name.
				if (mergeOnly) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename == null || !filename.equals(loadingFilename))
					return;

				// Report the missing file as an error
				sendErrorBroadcast();
				loadingFilename = "";

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(Extras.FILENAME);

				// Errors of merge loads are not reported
				boolean mergeOnly = intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false);
				if (mergeOnly) {
					return;
				}

				if (filename == null || !filename.equals(loadingFilename))
					return;

				// Send an error broadcast
				sendErrorBroadcast();
				loadingFilename = "";
			}

		}

	}

	/**
	 * Handles results of AudioCacheUpdater, which records downloads queued for a cache file other
	 * than the current one. Only URIs still pending lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(Broadcasts.EXTRA_KEY);
				if (key == null || key.length() <= 0)
					return;

				String path = intent.getStringExtra(Broadcasts.EXTRA_PATH);

				// Start playback immediately
				boolean autoplay = intent.getBooleanExtra(Extras.AUTOPLAY, false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);
					if (autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ce) {
							// Couldn't send the playback intent, so, just carry on as usual
						}

					}

				}

				// Cache save of the modified file has completed
				if (isPending(key)) {
					// Pending item, remove from the pending list and send broadcast
					pendingDownloads.remove(key);
					// isPending returned true, so the set was non-null when the key was removed.
					if (pendingDownloads != null && pendingDownloads.isEmpty())
						pendingDownloads = null;

					sendDownloadedBroadcast(key, path);

					// The counter is lowered only for URIs that were still pending, mirroring the
					// checks in FileDownloaderReceiver.
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged(); 
						stopForeground(true);
					}

				} else {
					// Not a pending item - only send broadcast
					sendDownloadedBroadcast(key, path);
				}

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(Broadcasts.EXTRA_KEY);
				// Only handle pending items
				if (key == null || key.length() <= 0 || !isPending(key))
					return;

				if (pendingDownloads != null) {
					// Remove from pending store so future download requests will re-run
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;

				}

				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged(); 
					stopForeground(true);
				}

			} else if ("com.P.Squaremusic.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Only handle pending items
				String key = intent.getStringExtra(Broadcasts.EXTRA_KEY);
				if (key == null || key.length() <= 0 || !isPending(key))
					return;

				if (pendingDownloads != null) {
					// Remove from pending store so future download requests will re-run
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				--activeDownloads;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}

	}
}
