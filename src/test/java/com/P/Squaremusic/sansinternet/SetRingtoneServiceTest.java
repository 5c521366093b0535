/*
 * Starts SetRingtoneService with an AudioItem and a sound type and checks the local broadcast it
 * sends, the toast it shows, the system setting it writes and the MediaStore entry it leaves.
 * setSound registers a receiver for the two result actions for one request only, runs the intent
 * on the service and idles the main looper so broadcasts and the toast arrive. Types are the flags
 * 1, 2 and 4 for ringtone, notification and alarm sound; a local file and a track fetched over
 * HTTP are both copied in, while a missing file gives an error and no setting.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.P.Squaremusic.sansinternet.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as the screens do and returns the broadcasts it sent. */
	private List<String> setSound(final String path, final AudioItem.TrackType trackType, final int type) {
		// The receiver is unregistered at the end, so repeated calls don't leave old receivers
		// adding to earlier lists.
		final List<String> actions = new ArrayList<>();
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				actions.add(intent.getAction());
			}
		};
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		final Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(path, "Bell", "", trackType))
				.putExtra(PREFIX + "AUDIO_FOLDER", "")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		return actions;
	}

	@Test
	public void setsEachSoundType() throws Exception {
		final File track = new File(app.getFilesDir(), "bell.mp3");
		// Known content, so the copy behind the new setting can be compared byte for byte.
		Files.write(track.toPath(), "tone".getBytes(StandardCharsets.UTF_8));
		final String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
		final String[] folders = { "Ringtones/", "Notifications/", "Alarms/" };
		final int[] messages = { R.string.ringtone_set, R.string.notification_sound_set, R.string.alarm_sound_set };
		final ContentResolver resolver = app.getContentResolver();
		// For i = 0, 1, 2 the type is 1 << i, that is 1, 2 and 4, and the settings, folders and
		// messages arrays are indexed alike.
		for (int i = 0; i < 3; i++) {
			assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), setSound(track.getPath(), AudioItem.TrackType.FILE, 1 << i));
			assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			// The setting holds a content uri, which is queried next for its MediaStore entry.
			final Uri uri = Uri.parse(Settings.System.getString(resolver, settings[i]));
			try (Cursor entry = resolver.query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH,
					MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
					MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null)) {
				assertTrue(entry.moveToFirst());
				// For i = 1, say, the entry must be in "Notifications/" with the flags 0, 1, 0:
				// only the flag of the chosen type is set.
				assertArrayEquals(new Object[] { folders[i], i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0 },
						new Object[] { entry.getString(0), entry.getInt(1), entry.getInt(2), entry.getInt(3) });
			}
			try (InputStream copy = resolver.openInputStream(uri)) {
				assertEquals("tone", new String(copy.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void setsRemoteTrackFromItsUrl() throws Exception {
		final byte[] song = "remote tone".getBytes(StandardCharsets.UTF_8);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.wav", exchange -> {
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		server.start();
		try {
			final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.wav";
			// Type 4 sets the alarm sound from the downloaded bytes; the server is stopped in
			// finally even when the assertion fails.
			assertEquals(Collections.singletonList(PREFIX + "RINGTONE_SET"), setSound(url, AudioItem.TrackType.URL, 4));
		} finally {
			server.stop(0);
		}
		final ContentResolver resolver = app.getContentResolver();
		// The alarm setting's uri must give back exactly the bytes the server sent.
		try (InputStream copy = resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, Settings.System.ALARM_ALERT)))) {
			assertArrayEquals(song, copy.readAllBytes());
		}
	}

	@Test
	public void missingTrackSendsErrorAndLeavesSetting() {
		assertEquals(Collections.singletonList(PREFIX + "ERROR"),
				setSound(new File(app.getFilesDir(), "gone.mp3").getPath(), AudioItem.TrackType.FILE, 1));
		// On error no ringtone setting is written at all.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		assertEquals(app.getString(R.string.sound_not_set), ShadowToast.getTextOfLatestToast());
	}
}
