/*
 * Downloads one remote file per start intent into a local path, running the requests in turn on
 * one background thread. Each result goes out as a local broadcast named DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR, carrying all of the request's extras. The body is written to a
 * ".part" file beside the target and renamed to it only after a complete transfer. A CANCEL intent
 * records a time for a remote URI, and any request for that URI stamped no later is dropped before
 * it starts or stopped after its next read. The service stops itself once its count of unfinished
 * downloads reaches zero.
 */
package com.P.Squaremusic.sansinternet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a remote file into a local path, one request at a time, and reports through local
 * broadcasts that echo the request's extras. A CANCEL request is handled at once.
 */
public class FileDownloader extends Service {
	static final String ACTION_CANCEL = "com.P.Squaremusic.sansinternet.FileDownloader.action.CANCEL";
	/**
	 * The result name is appended to this prefix to form each broadcast action.
	 */
	private static final String BROADCAST = "com.P.Squaremusic.sansinternet.FileDownloader.broadcast.";
	/** Least time between two PROGRESS broadcasts of a download. */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * One thread, so downloads run one after another in request order while cancels are recorded
	 * at once on the main thread.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** Remote URI to the time of its latest cancel request; downloads requested until then stop. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	/** Downloads started and not yet finished. */
	private final AtomicInteger unfinished = new AtomicInteger();
	/**
	 * stopSelf with this id stops the service only if no later start came in, so a request
	 * arriving meanwhile keeps it alive.
	 */
	private volatile int lastStartId;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A running download stops at its next read, a waiting one when its turn comes
			if (unfinished.get() > 0)
				cancelTimes.put(intent.getStringExtra(AudioCacheService.Extras.FROM_URI),
					intent.getLongExtra(AudioCacheService.Extras.TIMESTAMP, System.currentTimeMillis()));
			else
				stopSelf(startId);
		} else {
			// Counted before queuing, so a cancel that arrives while the request waits still sees
			// it as unfinished.
			unfinished.incrementAndGet();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					download(intent);
					if (unfinished.decrementAndGet() == 0)
						stopSelf(lastStartId);
				}
			});
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.Extras.FROM_URI));
		// A request without a timestamp counts as 0, so any cancel of its URI applies; with a
		// cancel at 1000, a request stamped 900 stops and one stamped 1200 goes on.
		return cancelTime != null && request.getLongExtra(AudioCacheService.Extras.TIMESTAMP, 0) <= cancelTime;
	}

	private void send(String result, Intent request, Intent extras) {
		Intent intent = new Intent(BROADCAST + result);
		// The request's extras let receivers match the broadcast to their request; the extras
		// added after it override keys of the same name.
		intent.putExtras(request);
		if (extras != null)
			intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void download(Intent request) {
		String uri = request.getStringExtra(AudioCacheService.Extras.FROM_URI);
		File target = new File(request.getStringExtra(AudioCacheService.Extras.TO_PATH));
		File part = new File(target.getPath() + ".part");
		try {
			if (isCancelled(request)) {
				send("CANCELLED", request, null);
				return;
			}
			// An existing target is refused unless OVERWRITE is set.
			if (target.exists() && !request.getBooleanExtra(AudioCacheService.Extras.OVERWRITE, false))
				throw new IOException(getString(R.string.download_error_file_exists, target.getPath()));

			HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(AudioCacheService.Extras.ACCEPT_HEADER);
			if (accept != null)
				conn.setRequestProperty("Accept", accept);
			send("DOWNLOADING", request, null);
			try {
				int code = conn.getResponseCode();
				if (code < 200 || code >= 300)
					throw new IOException(getString(R.string.download_error_http, code, conn.getResponseMessage()));
				String type = conn.getContentType();
				// Only the lowercased type before any parameters is compared: "Audio/MPEG;
				// charset=x" becomes "audio/mpeg".
				String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
				ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.Extras.UNACCEPTABLE_MIME_TYPES);
				if (refused != null && refused.contains(mime))
					throw new IOException(getString(R.string.download_error_mime_type, mime));

				// A length the server doesn't give (-1) is reported as a total of 0.
				long total = Math.max(conn.getContentLength(), 0);
				long done = 0;
				long lastProgress = 0;
				byte[] buffer = new byte[16384];
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					// Stops at end of stream or at the first read after a cancel is recorded.
					for (int n; (n = in.read(buffer)) >= 0 && !isCancelled(request); ) {
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						// lastProgress starts at 0, so the first block always sends PROGRESS;
						// after that at most one every 500 ms.
						if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
							lastProgress = now;
							send("PROGRESS", request, new Intent()
								.putExtra(AudioCacheService.Extras.PROGRESS_BYTES, done)
								.putExtra(AudioCacheService.Extras.TOTAL_BYTES, total));
						}
					}
				}
			} finally {
				conn.disconnect();
			}
			// A cancelled transfer deletes the part file and leaves any existing target untouched.
			if (isCancelled(request)) {
				part.delete();
				send("CANCELLED", request, null);
			} else if (part.renameTo(target)) {
				send("DOWNLOADED", request, null);
			} else {
				// A failed rename is reported with the file-exists message.
				throw new IOException(getString(R.string.download_error_file_exists, target.getPath()));
			}
		} catch (IOException | RuntimeException e) {
			// Every failure deletes the part file, and one that ends after a cancel was recorded
			// is reported as CANCELLED rather than ERROR.
			part.delete();
			if (isCancelled(request))
				send("CANCELLED", request, null);
			else
				send("ERROR", request, new Intent().putExtra(AudioCacheService.Extras.ERROR_MESSAGE, String.valueOf(e.getMessage())));
		} finally {
			// The recorded cancel time is cleared once this request ends, whatever its outcome.
			cancelTimes.remove(uri);
		}
	}
}
