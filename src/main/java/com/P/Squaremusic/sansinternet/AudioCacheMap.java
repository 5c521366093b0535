package com.P.Squaremusic.sansinternet;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache file: remote URI to CacheItem. Its methods may be called from any
 * thread. Downloaded files live in one cache directory, so an entry keeps only the file's name.
 */
public class AudioCacheMap {
	/** Told when the map deletes a file that an entry no longer uses. */
	interface DeleteCallback {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Cache files are read and written one at a time. */
	private static final Object FILE_LOCK = new Object();

	volatile DeleteCallback deleteCallback;
	volatile AudioCacheApi.StatusListener statusListener;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** Returns the entry of key, created when missing. The caller holds the lock. */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Takes in the entries of other. An entry of this map stays only when it is available and
	 * other's is not; the file of a replaced entry is deleted when no longer used.
	 */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
				entries.put(e.getKey(), new CacheItem(e.getValue()));
		}
		for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
			String dropped;
			synchronized (this) {
				CacheItem mine = items.get(e.getKey());
				if (mine != null && mine.available && !e.getValue().available)
					continue;
				items.put(e.getKey(), e.getValue());
				dropped = mine != null ? mine.fileName : "";
			}
			dropFile(e.getKey(), dropped, e.getValue().fileName);
		}
	}

	/** Deletes the cached file oldName when it is not newName, and reports it. */
	private void dropFile(String key, String oldName, String newName) {
		if (oldName.length() <= 0 || oldName.equals(newName))
			return;
		File file = new File(getDirectory(), oldName);
		if (!file.exists())
			return;
		boolean deleted = file.delete();
		DeleteCallback callback = deleteCallback;
		if (callback != null)
			callback.onDeleteResult(key, file.getPath(), deleted);
	}

	synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** Sets the status, creating the entry when missing, and tells the status listener. */
	void setStatus(String key, CacheItem.CacheItemStatus status) {
		synchronized (this) {
			entry(key).status = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	synchronized void setAvailable(String key, boolean available) {
		entry(key).available = available;
	}

	/** True when key has an entry whose file is available. */
	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	/**
	 * The absolute path of the file of key's entry. A name that is no key is taken as the name of a
	 * file in the cache directory. "" when there is no file name.
	 */
	String getPath(String key) {
		String name;
		synchronized (this) {
			CacheItem item = items.get(key);
			name = item != null ? item.fileName : key;
		}
		return name == null || name.length() <= 0 ? "" : new File(getDirectory(), name).getPath();
	}

	/** The directory of downloaded files, in the app's private files. */
	static String getDirectory() {
		return new File(NetworkUtils.context.getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * A path in the cache directory for the file of remoteUri, named after its last segment,
	 * that neither an existing file nor another entry uses.
	 */
	synchronized String createPath(String remoteUri) {
		String name = remoteUri.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() <= 0 || name.startsWith("."))
			name = "audio" + name;
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		for (int i = 1; new File(getDirectory(), candidate).exists() || isFileUsed(candidate); i++)
			candidate = base + "-" + i + ext;
		return new File(getDirectory(), candidate).getPath();
	}

	private boolean isFileUsed(String name) {
		for (CacheItem item : items.values())
			if (name.equals(item.fileName))
				return true;
		return false;
	}

	/** Points key's entry at path; a file the entry used before is deleted. */
	void setPath(String key, String path) {
		String name = new File(path).getName();
		String old;
		synchronized (this) {
			CacheItem item = entry(key);
			old = item.fileName;
			item.fileName = name;
		}
		dropFile(key, old, name);
	}

	/** The status of key's entry; NONE when there is none. */
	synchronized CacheItem.CacheItemStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
	}

	/** A copy of key's entry, or an empty item. */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Reads the app-private cache file filename into this map: one entry a line, tab-separated
	 * key, file name, status, available, progress.
	 * @throws java.io.FileNotFoundException when the file does not exist
	 */
	void load(Context context, String filename) throws IOException {
		synchronized (FILE_LOCK) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				for (String line; (line = reader.readLine()) != null; ) {
					String[] f = line.split("\t", -1);
					if (f.length != 5)
						throw new IOException("Bad cache entry: " + line);
					CacheItem item = new CacheItem();
					item.fileName = f[1];
					try {
						item.status = CacheItem.CacheItemStatus.valueOf(f[2]);
						item.progress = Integer.parseInt(f[4]);
					} catch (IllegalArgumentException e) {
						throw new IOException("Bad cache entry: " + line, e);
					}
					item.available = Boolean.parseBoolean(f[3]);
					synchronized (this) {
						items.put(f[0], item);
					}
				}
			}
		}
	}

	/** Writes a snapshot of this map to the app-private cache file filename. */
	void save(Context context, String filename) throws IOException {
		synchronized (FILE_LOCK) {
			StringBuilder text = new StringBuilder();
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					CacheItem item = e.getValue();
					text.append(e.getKey()).append('\t').append(item.fileName).append('\t').append(item.status.name())
						.append('\t').append(item.available).append('\t').append(item.progress).append('\n');
				}
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(text.toString().getBytes("UTF-8"));
			}
		}
	}
}
