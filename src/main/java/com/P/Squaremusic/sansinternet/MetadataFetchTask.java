package com.P.Squaremusic.sansinternet;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from its SHOUTcast server's status page, /7.html: one line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song
 * title", usually inside <html><body>. A failure is reported to onError with the stream's uri,
 * then as TrackMetadata.empty(), so the screen always gets one onMetadata.
 */
public class MetadataFetchTask extends CacheStatusTask<String, Void, TrackMetadata> {

	/** The server sent a page that is no status line: it won't have one next time either. */
	static final int ERROR_UNREADABLE = -1;
	/** The server could not be reached or the transfer broke off; a later try may work. */
	static final int ERROR_NETWORK = -2;
	/** The server refused the status page with an HTTP error. */
	static final int ERROR_NO_STATUS_PAGE = -3;

	/** The status line is short; a server that sends more is not sending it. */
	private static final int MAX_PAGE_BYTES = 8192;

	public interface TrackInfoListener {
		void onMetadata(TrackMetadata metadata);

		void onError(String html, int errorType);
	}

	private final TrackInfoListener listener;
	private String uri;
	private int errorType;

	public MetadataFetchTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(final String... uris) {
		uri = uris[0];
		HttpURLConnection connection = null;
		try {
			// The page is at the server's root, whatever path the stream itself has.
			final URL stream = new URL(uri);
			connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// A SHOUTcast server hands the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				errorType = ERROR_NO_STATUS_PAGE;
				return null;
			}
			final TrackMetadata metadata = parse(read(connection.getInputStream()));
			if (metadata == null) {
				errorType = ERROR_UNREADABLE;
			}
			return metadata;
		} catch (IOException e) {
			errorType = ERROR_NETWORK;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(final TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(uri, errorType);
		}
		listener.onMetadata((metadata != null) ? metadata : TrackMetadata.empty());
	}

	private static String read(final InputStream in) throws IOException {
		final ByteArrayOutputStream page = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		try {
			int count;
			while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) > 0)) {
				page.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return page.toString("UTF-8");
	}

	/**
	 * The status line of the page, or null when it has none. The song title may hold commas.
	 */
	private static TrackMetadata parse(final String html) {
		final String[] values = Html.fromHtml(html).toString().trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			final TrackMetadata metadata = new TrackMetadata(values[6].trim());
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.streamStatus = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
