/*
 * Serves a status page from a local JDK HttpServer and checks what MetadataFetchTask reports to
 * its listener for a readable page, an unreadable one, an HTTP error and a refused connection. The
 * handler reads the volatile page and status fields on the server's thread, so a test sets them
 * before fetching. fetch records each listener call in order, metadata objects as they come and
 * errors as the first string followed by the type, after waiting on the task and idling the main
 * looper.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
	private HttpServer server;
	/**
	 * Both fields are written by the test thread and read by the server's handler thread.
	 */
	private volatile int status = 200;
	private volatile String page;
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, read back with getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, so a fetch succeeds only when the task asks for that page at the
		// server's root.
		server.createContext("/7.html", exchange -> {
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** A stream uri with a path of its own: the status page is at the server's root. */
	private String streamUri(final int port) {
		return "http://127.0.0.1:" + port + "/;stream.mp3";
	}

	private void fetch(final String uri) throws Exception {
		// Cleared on each fetch, so the list holds only the calls of the latest request.
		calls.clear();
		new MetadataFetchTask(new MetadataFetchTask.TrackInfoListener() {
			@Override
			public void onMetadata(final TrackMetadata metadata) {
				calls.add(metadata);
			}

			@Override
			public void onError(final String html, final int errorType) {
				calls.add(html);
				calls.add(errorType);
			}
		}).execute(uri).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsStatusLine() throws Exception {
		// Six numbers lead the line, and the title itself holds a comma and an entity; the
		// expected title keeps the comma and turns &amp; into &.
		page = "<html><body>12,1,40,100,9,128,Artist - Song, live &amp; loud</body></html>";
		fetch(streamUri(server.getAddress().getPort()));
		assertEquals(1, calls.size());
		final TrackMetadata metadata = (TrackMetadata) calls.get(0);
		// The six numbers are expected in the fields in this order: current, status, peak, max,
		// unique, bitrate.
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(metadata.currentListeners,
				metadata.streamStatus, metadata.peakListeners, metadata.maxListeners,
				metadata.uniqueListeners, metadata.bitrate));
		assertEquals("Artist - Song, live & loud", metadata.getSongTitle());
	}

	/** Error types -1 and -3 make the screens skip the stream next time, so they carry its uri. */
	@Test
	public void unreadablePageAndHttpErrorReportUriThenEmpty() throws Exception {
		final String uri = streamUri(server.getAddress().getPort());
		page = "<html><body>Not a status line</body></html>";
		fetch(uri);
		// An unreadable page gives onError with the uri as its first argument and type -1, then
		// onMetadata with the empty metadata.
		assertEquals(Arrays.asList(uri, -1, TrackMetadata.empty()), calls);
		status = 404;
		fetch(uri);
		// A 404 gives the same order with type -3.
		assertEquals(Arrays.asList(uri, -3, TrackMetadata.empty()), calls);
	}

	/** A refused connection may pass, so its error type is one the screens don't keep. */
	@Test
	public void refusedConnectionReportsPassingError() throws Exception {
		final int port;
		// Binding port 0 and closing the socket at once leaves a known port with nothing
		// listening, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		fetch(streamUri(port));
		assertEquals(Arrays.asList(streamUri(port), -2), calls.subList(0, 2));
		// Here the very same empty instance is expected, not just an equal one.
		assertSame(TrackMetadata.empty(), calls.get(2));
	}
}
