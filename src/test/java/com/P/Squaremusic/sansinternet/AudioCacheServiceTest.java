/*
 * Drives AudioCacheService through start intents and its public calls, against a local HTTP server
 * serving good, refused, failing and stalled files. Outcomes are read from the local broadcasts
 * the receiver collects and from the service's cache queries. runHost plays the host: it hands
 * each started worker its intent and runs the main looper. Tests poll with await until a broadcast
 * or condition appears or ten seconds pass.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioCacheService through its intents and API, with its workers run as the host would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every broadcast action the receiver registers for; await adds the action name to
	 * it.
	 */
	private static final String B = "com.P.Squaremusic.sansinternet.AudioCache.broadcast.";
	/**
	 * Filled with the byte pattern i * 31, so a file with bytes missing, repeated or out of order
	 * fails assertArrayEquals.
	 */
	private final byte[] audio = new byte[70000];
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds /slow.mp3 after its first 1000 bytes until a test, or tearDown, counts it down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private HttpServer server;
	private AudioCacheService acs;
	private FileDownloader downloader;
	/**
	 * Raised on each onStartCommand, both here and in runHost, so every start carries its own id.
	 */
	private int startId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The host creates the app's providers when its process starts
		Robolectric.setupContentProvider(NetworkUtils.Initializer.class);
		for (int i = 0; i < audio.length; i++)
			audio[i] = (byte) (i * 31);
		// Port 0 lets the system choose a free port; url() reads it back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", ex -> respond(ex, 200, "audio/mpeg", audio));
		server.createContext("/page.mp3", ex -> respond(ex, 200, "text/html; charset=UTF-8", "<html/>".getBytes()));
		server.createContext("/broken.mp3", ex -> respond(ex, 500, "text/plain", "down".getBytes()));
		// Announces the full length and sends 1000 bytes, then waits up to 10 s for release before
		// the rest. A test can therefore see the download running and cancel it midway.
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, audio.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(audio, 0, 1000);
				out.flush();
				release.await(10, TimeUnit.SECONDS);
				out.write(audio, 1000, audio.length - 1000);
			} catch (IOException | InterruptedException e) {
				// The client went away
			}
		});
		// A pool of threads keeps a blocked /slow.mp3 handler from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE" })
			filter.addAction(B + action);
		// Every category an intent carries must be in the filter, so this lets broadcasts with the
		// default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is built directly and driven by calls to onStartCommand; runHost handles
		// only the workers it starts.
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test: its receivers go
		acs.onDestroy();
		if (downloader != null)
			downloader.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Frees a /slow.mp3 handler still waiting on the latch before the server stops.
		release.countDown();
		server.stop(0);
		// Puts null under each file name the tests switch to, as savedCacheLoadsBack does, so no
		// map carries over into the next test.
		for (String name : new String[] { "t.dat", "a.dat", "b.dat", "m.dat" })
			AudioCacheService.putCacheMap(name, null);
	}

	/**
	 * Sends the status with the exact body length, then writes the body and closes the stream.
	 */
	private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * The action name is appended to the service's action prefix, with the file URL as FROM_URI.
	 */
	private void start(String action, String uri) {
		acs.onStartCommand(new Intent("com.P.Squaremusic.sansinternet.AudioCache.action." + action)
			.putExtra(AudioCacheService.Extras.FROM_URI, uri), 0, ++startId);
	}

	/** The host's part: hands every started service its intent, and runs the main thread. */
	@SuppressWarnings("unchecked")
	private void runHost() throws Exception {
		// Idles first, so main-thread work that starts services has queued its intents before the
		// loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			// FileDownloader is a plain service: one instance is kept, created on first use and
			// destroyed in tearDown. Its state must last between intents, for example for a
			// cancel. Every other class is taken as an IntentService, built fresh, and its
			// handleIntent runs at once on this thread.
			if (cls == FileDownloader.class) {
				if (downloader == null)
					downloader = Robolectric.buildService(FileDownloader.class).create().get();
				downloader.onStartCommand(intent, 0, ++startId);
			} else {
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
			}
			// Lets results posted back to the main thread run before the next intent is delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void await(BooleanSupplier done) throws Exception {
		// Polls every 10 ms and runs the host each round; after 10 s the failure lists every
		// broadcast still unmatched.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end)
				fail("timed out; broadcasts: " + broadcasts);
			runHost();
		}
	}

	/** Waits for the AudioCacheService broadcast action about uri (or the cache file uri). */
	private Intent await(String action, String uri) throws Exception {
		// The uri may match FROM_URI, EXTRA_FILE or FILENAME. The last match in the list is kept.
		Intent[] found = new Intent[1];
		await(() -> {
			for (Intent i : broadcasts)
				if (i.getAction().equals(B + action) && (uri.equals(i.getStringExtra(AudioCacheService.Extras.FROM_URI))
						|| uri.equals(i.getStringExtra(AudioCacheService.Broadcasts.EXTRA_FILE))
						|| uri.equals(i.getStringExtra(AudioCacheService.Extras.FILENAME))))
					found[0] = i;
			return found[0] != null;
		});
		// Consumed broadcasts are removed, so a later await for the same action and uri waits for
		// a new one.
		broadcasts.remove(found[0]);
		return found[0];
	}

	/**
	 * Starts a download and returns the TO_PATH of its DOWNLOADED broadcast.
	 */
	private String download(String path) throws Exception {
		String uri = url(path);
		start("DOWNLOAD", uri);
		return await("DOWNLOADED", uri).getStringExtra(AudioCacheService.Extras.TO_PATH);
	}

	@Test
	public void downloadEndsDownloadedWithTheFileOrInError() throws Exception {
		String uri = url("/a.mp3");
		String path = download("/a.mp3");
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, acs.getCachePath(uri));
		assertTrue(acs.isCached(uri));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, acs.getCacheItem(uri).status);
		// Once the download ends, the service must have left the foreground.
		assertTrue(shadowOf(acs).isForegroundStopped());

		// A cached file is not fetched again, and leaves no download notice
		start("DOWNLOAD", uri);
		// A second request for a cached URL reports the same path and starts no new fetch.
		assertEquals(path, await("ALREADY_IN_CACHE", uri).getStringExtra(AudioCacheService.Extras.TO_PATH));
		assertTrue(shadowOf(acs).isForegroundStopped());

		// A refused MIME type and a server error
		for (String bad : new String[] { url("/page.mp3"), url("/broken.mp3") }) {
			start("DOWNLOAD", bad);
			assertNotNull(await("ERROR", bad).getStringExtra(AudioCacheService.Extras.ERROR_MESSAGE));
			assertEquals(CacheItem.CacheItemStatus.ERROR, acs.getCacheItem(bad).status);
			assertFalse(acs.isCached(bad));
		}
		// Only the good file is left in the cache directory, so neither failure left a file
		// behind.
		assertArrayEquals(new String[] { "a.mp3" }, new File(path).getParentFile().list());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = url("/a.mp3");
		String path = download("/a.mp3");
		start("DELETE", uri);
		assertEquals(path, await("DELETED", uri).getStringExtra(AudioCacheService.Extras.TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(acs.isCached(uri));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		start("DOWNLOAD", uri);
		String path = await("DOWNLOADING", uri).getStringExtra(AudioCacheService.Extras.TO_PATH);
		acs.cancelDownload(uri);
		runHost();
		release.countDown();
		await(() -> acs.getCacheItem(uri).status == CacheItem.CacheItemStatus.CANCELLED);
		assertFalse(new File(path).exists());
		// Neither the finished path nor its .part file may remain after a cancel.
		assertFalse(new File(path + ".part").exists());
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void savedCacheLoadsBack() throws Exception {
		String uri = url("/a.mp3");
		download("/a.mp3");
		// The first file taken keeps the entries made before it
		acs.switchFile("t.dat");
		await("ERROR", "");
		assertTrue(acs.isCached(uri));
		// SAVE_CACHE writes the current map to the file chosen by switchFile.
		acs.onStartCommand(new Intent(AudioCacheService.Actions.SAVE_CACHE), 0, ++startId);
		await("SAVED", "t.dat");

		// A new process: its service loads the file when a screen selects it
		acs.onDestroy();
		AudioCacheService.putCacheMap("t.dat", null);
		acs = Robolectric.buildService(AudioCacheService.class).create().get();
		acs.switchFile("t.dat");
		await("LOADED", "t.dat");
		assertTrue(acs.isCached(uri));
		assertTrue(new File(acs.getCachePath(uri)).exists());
		// A LOAD_CACHE without a file name still reports LOADED for t.dat and keeps the entry's
		// status.
		acs.onStartCommand(new Intent(AudioCacheService.Actions.LOAD_CACHE), 0, ++startId);
		await("LOADED", "t.dat");
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, acs.getCacheItem(uri).status);

		// A load of another file ends too, so it can be asked for again
		Intent other = new Intent(AudioCacheService.Actions.LOAD_CACHE).putExtra(AudioCacheService.Extras.FILENAME, "t.dat");
		acs.switchFile("b.dat");
		runHost();
		acs.onStartCommand(other, 0, ++startId);
		runHost();
		acs.onStartCommand(other, 0, ++startId);
		// The second request started a worker again, so the first load of t.dat was not left
		// marked as running.
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherFileIsRecordedThere() throws Exception {
		String uri = url("/slow.mp3");
		acs.switchFile("a.dat");
		await("ERROR", "");
		start("DOWNLOAD", uri);
		await("DOWNLOADING", uri);
		// The switch happens while /slow.mp3 is stalled, before its data finishes.
		acs.switchFile("b.dat");
		release.countDown();
		String path = await("DOWNLOADED", uri).getStringExtra(AudioCacheService.Extras.TO_PATH);
		assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
		// b.dat's map must not receive the entry.
		assertFalse(acs.containsEntry(uri));

		// Reloading a.dat from disk shows the entry was saved there.
		AudioCacheService.putCacheMap("a.dat", null);
		acs.switchFile("a.dat");
		await("LOADED", "a.dat");
		assertTrue(acs.isCached(uri));

		// A download for another file that fails is no longer pending, and its notice goes
		String bad = url("/broken.mp3");
		start("DOWNLOAD", bad);
		acs.switchFile("b.dat");
		await("ERROR", bad);
		assertFalse(acs.isPending(bad));
		// The failed download's foreground notice must be gone even though its file is no longer
		// active.
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void mergeCacheMergesAFileAndFlagsAMissingOne() throws Exception {
		String uri = url("/a.mp3");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus(uri, CacheItem.CacheItemStatus.DOWNLOADED);
		other.save(app, "m.dat");
		acs.mergeCache("m.dat");
		await("LOADED", "m.dat");
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, acs.getCacheItem(uri).status);
		await(() -> !app.getFileStreamPath("m.dat").exists());
		acs.mergeCache("m.dat");
		assertNull(shadowOf(app).getNextStartedService());

		acs.mergeCache("gone.dat");
		runHost();
		assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone.dat", false));
		acs.mergeCache("gone.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}
}
