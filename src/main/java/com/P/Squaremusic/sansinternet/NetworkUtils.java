package com.P.Squaremusic.sansinternet;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;

/**
 * Network and storage checks for code that has no Context at hand. The application context is
 * set by Initializer, which the system creates when the app's process starts.
 */
public final class NetworkUtils {
	static Context context;

	private NetworkUtils() {
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** True when the active network is connected. */
	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = connectivity();
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** True when downloads may start on their own: the active network is connected and not metered. */
	public static boolean isAutoDownloadEnabled() {
		return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
	}

	/** True when the cache directory can hold files, so that a cached file may count as present. */
	public static boolean isStorageAvailable() {
		File dir = new File(AudioCacheMap.getDirectory());
		return dir.isDirectory() ? dir.canWrite() : dir.getParentFile().canWrite();
	}

	/** Declared in the manifest; hands the application context to NetworkUtils at process start. */
	public static final class Initializer extends ContentProvider {
		@Override
		public boolean onCreate() {
			context = getContext().getApplicationContext();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
