/*
 * Opens each audio screen from the launcher list and drives it through clicks, menus, context
 * menus and the seek bar. AppHost runs the screen's services, and settle waits until their work is
 * done. Results are read from the views, toasts, dialogs, started intents and the AudioService
 * held by the host. Expandable screens also test playlists saved under "<screen>_playlist.json",
 * including one that holds a stream from a local HTTP server.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Each audio screen as the launcher opens it, with the host running its services. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Runs are named by screen, taken from the first column.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row gives a screen name, used as the prefix of its resource names, and whether its
		// list can be expanded.
		return Arrays.asList(new Object[][] {
			{"Audio549528", true},
			{"Audio549141", false},
			{"Audio549157", false},
			{"Audio549552", true},
		});
	}

	/**
	 * Prefix for the resources "<screen>_activity_title" and "<screen>_track_files" and the file
	 * "<screen>_playlist.json".
	 */
	private final String screen;
	/** The list is expanded by its manager, so a saved playlist may hold a stream. */
	private final boolean expandable;
	/**
	 * A new host per test, so services and their state never cross tests.
	 */
	private AppHost host;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Started only by saveStreamPlaylist; tearDown stops it when set.
	 */
	private HttpServer server;

	public AudioScreenTest(String screen, boolean expandable) {
		this.screen = screen;
		this.expandable = expandable;
	}

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the screen from the launcher, as a tap on its title does. */
	private Activity open(Intent extras) throws Exception {
		// The launcher list is the first child of the content view; each entry whose text equals
		// the screen's title string gets clicked.
		Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(launcher.getString(launcher.getResources().getIdentifier(screen + "_activity_title", "string", launcher.getPackageName())))) {
				list.performItemClick(null, i, i);
			}
		}
		// Adds the test's extras to the launcher's intent, then builds the activity named by its
		// component.
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
		controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		activity = controller.get();
		// Waits for the screen's service starts and binds, so the test acts on a ready screen.
		host.settle();
		// Clears the launch, so a later check of started activities sees only what the test
		// caused.
		shadowOf(host.app).clearNextStartedActivities();
		return activity;
	}

	private Activity open() throws Exception {
		return open(new Intent());
	}

	/**
	 * Only the activity is recreated; the host and its service instances stay the same.
	 */
	private void restart() throws Exception {
		controller.pause().stop().destroy();
		open();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// A RecyclerView creates view holders only during layout. Measuring with unspecified specs
		// and laying out 480x800 makes the first rows exist, so low positions have a holder.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Each action settles the host, so service work and UI updates finish before the test asserts.
	 */
	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/** Picks a row's context-menu entry: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. */
	private void contextMenu(int group, int position) throws Exception {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private Playlist playlist() {
		return audio().getPlaylist();
	}

	private String sharedText() {
		// Expects the next started activity to be a send intent and returns its text.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsTracksAndControls() throws Exception {
		open();
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		int files = activity.getResources().getStringArray(activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName())).length;
		// The adapter may hold more rows than the screen's track array, never fewer.
		assertTrue(recycler.getAdapter().getItemCount() >= files);
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void rowTapPlaysThatTrack() throws Exception {
		open();
		row(1).performClick();
		host.settle();
		AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1);
		assertTrue(audio().isPlaying());
		assertEquals(item.title, text(R.id.track_title));
		// AppHost gives every track 2000 ms, shown as 0:02.
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playerButtonsAndStopMenu() throws Exception {
		open();
		click(R.id.play);
		assertTrue(audio().isPlaying());
		int first = playlist().getCurrentIndex();
		click(R.id.pause);
		assertTrue(audio().isPaused());
		click(R.id.play);
		assertTrue(audio().isPlaying());
		click(R.id.next);
		// Next moves the current index up by exactly one and prev moves it back.
		assertEquals(first + 1, playlist().getCurrentIndex());
		assertEquals(playlist().getCurrentItem().title, text(R.id.track_title));
		click(R.id.prev);
		assertEquals(first, playlist().getCurrentIndex());
		click(R.id.stop);
		assertTrue(audio().isStopped());
		click(R.id.play);
		// The stop menu entry must stop playback started again by play, as the stop button did.
		menu(R.id.stop);
		assertTrue(audio().isStopped());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void seekBarMovesPlayback() throws Exception {
		open();
		click(R.id.play);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The seek bar's maximum equals the 2000 ms track length.
		assertEquals(2000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.settle();
		assertEquals(1500, audio().getCurrentPosition());
		// 1500 ms is shown as 0:01, so partial seconds are dropped.
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
		open();
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The indicator first set repeat for the current song; the menu then switches it to all
		// tracks.
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

		restart();
		// After the restart the options menu is prepared again, and the checked items must match
		// the kept modes.
		Menu options = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesNowPlayingAndARow() throws Exception {
		open();
		menu(R.id.share);
		// With no track playing, the shared text names the app.
		assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), sharedText());
		row(0).performClick();
		host.settle();
		String title = playlist().getItem(0).title;
		menu(R.id.share);
		assertEquals(activity.getString(R.string.listening_to, title), sharedText());
		// Group 4 on row 1 shares that row's title, not the playing one.
		contextMenu(4, 1);
		assertEquals(activity.getString(R.string.listening_to, playlist().getItem(1).title), sharedText());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		// Every file-descriptor source maps to "asset", so the metadata added below is found for
		// whichever asset is opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		assertTrue(row(0).isLongClickable());
		contextMenu(6, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("The Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album was added, so its line is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());

		// Dialog 3 opened with no track chosen shows only a toast.
		activity.showDialog(3);
		host.settle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

		// Turned while the lookup runs, the screen shows its dialog again before its list is back
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		Bundle state = new Bundle();
		// The state is saved before destroying, so the new activity is set up from it.
		controller.saveInstanceState(state).pause().stop().destroy();
		controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state);
		activity = controller.get();
		// Robolectric restores no managed dialog, so the test shows it again as Android would
		activity.showDialog(3);
		host.settle();
		assertEquals("The Tones", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
	}

	/** Saves the screen's playlist as one asset and a live stream from a test server on 127.0.0.1. */
	private void saveStreamPlaylist() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves a status line for the stream; trackInfoShowsAStreamsStatus expects the online
		// status and a bitrate of 128 from it.
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,30,100,9,128,Live Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		// The playlist gets the screen's own id, so the screen accepts it on load.
		builder.id = screen + "/saved";
		Playlist playlist = builder.build();
		playlist.tracks.add(new AudioItem("audio/tone_a.wav", "Tone", "", AudioItem.TrackType.ASSET));
		// The stream sits at position 1, the row the stream tests use.
		playlist.tracks.add(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "", AudioItem.TrackType.STREAM));
		// Written to the file the screen reads its playlist from.
		new Playlist.PlaylistLoader(playlist).save(host.app, screen + "_playlist.json");
	}

	@Test
	public void trackInfoShowsAStreamsStatus() throws Exception {
		// Only expandable screens accept a saved playlist holding a stream.
		if (!expandable) {
			return;
		}
		saveStreamPlaylist();
		open();
		contextMenu(6, 1);
		String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
		// Write settings and storage are granted first, so the refusal comes from the track being
		// a stream.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(3, 1);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
	}

	private void allowWriteSettings(int mode) {
		// Sets the write-settings op for this app's uid and package, which the screen checks
		// before changing a sound.
		shadowOf((AppOpsManager) activity.getSystemService(Activity.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	@Test
	public void setsTheThreeSoundsThroughThePermissionFlow() throws Exception {
		open();
		// With write settings refused, a notification sound (group 2) first shows a dialog; its
		// positive button opens the system settings screen for a result.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(2, 0);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		host.settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// With the op now allowed, the result leads the screen to ask for storage; granting it
		// finishes setting the notification sound.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(host.app).grantPermissions(storage);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage, new int[] {PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		contextMenu(1, 0);
		contextMenu(3, 0);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

		// With no phone type, setting a ringtone is refused with a toast.
		shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		contextMenu(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listIsExpandedSavedLoadedAndRefreshed() throws Exception {
		if (!expandable) {
			return;
		}
		open();
		// Opening an expandable screen writes its expanded playlist.
		assertTrue(host.app.getFileStreamPath(screen + "_playlist.json").exists());
		Playlist expanded = playlist();
		restart();
		// After a restart the adapter holds exactly the expanded playlist's rows.
		assertTrue(((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItemCount() == expanded.size());
		Menu options = shadowOf(activity).getOptionsMenu();
		// Clicked without settling, so the refresh's progress view can be seen while it runs;
		// settling must remove it.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertNotNull(MenuItemCompat.getActionView(options.findItem(R.id.refresh)));
		host.settle();
		assertNull(MenuItemCompat.getActionView(options.findItem(R.id.refresh)));
	}

	@Test
	public void goToCurrentTrackTellsThereIsNone() throws Exception {
		open();
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launchIntentAutoPlaysATrack() throws Exception {
		// AutoPlayTrack 1 must start playback at index 1.
		open(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(audio().isPlaying());
		assertEquals(1, playlist().getCurrentIndex());
	}

	@Test
	public void upReturnsToTheLauncher() throws Exception {
		open();
		menu(android.R.id.home);
		// Up starts the launcher and finishes this screen.
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
