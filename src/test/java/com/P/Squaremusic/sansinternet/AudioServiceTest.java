/*
 * Drives AudioService through intents on Robolectric's MediaPlayer shadow and checks the state and
 * now-playing broadcasts it sends, the track it holds and where the playlist index lands. setUp
 * registers one local receiver that sorts each broadcast into states or texts, builds the service,
 * switches to the instance its binder hands back, and gives it the playlist loaded from the
 * Audio549141 resource arrays. Each test then calls send, which starts the service with an action
 * and an optional track index and drains the main looper, so posted prepare and broadcast work
 * runs before the assertions.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService playing a screen's playlist on Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by the service's broadcast actions and extras, joined with names such as
	 * "extra.STATE".
	 */
	private static final String P = "com.P.Squaremusic.sansinternet.";
	/**
	 * Both lists grow for the whole test, and assertions compare them whole, so the order of
	 * broadcasts matters.
	 */
	private final List<String> states = new ArrayList<>();
	private final List<String> texts = new ArrayList<>();
	private Application context;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The host's part: every data source plays for one second, prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// One filter takes both actions; the receiver tells them apart by which extra the intent
		// carries.
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// A broadcast with the STATE extra is a state change; any other on these two
				// actions is taken as a new now-playing text.
				if (intent.hasExtra(P + "extra.STATE")) {
					states.add(intent.getStringExtra(P + "extra.STATE"));
				} else {
					texts.add(intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
				}
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// The object built by Robolectric is swapped for the one the binder's serviceReference
		// holds, and all tests work on that reference.
		service = (AudioService) ((LocalBinder) service.onBind(new Intent())).serviceReference.get();
		playlist = new Playlist.PlaylistBuilder(context).loadFromResources(context, R.array.Audio549141_track_files,
				R.array.Audio549141_track_titles, R.array.Audio549141_track_descriptions, R.array.Audio549141_track_types).build();
		// The playlist is set before any send, so every play request in the tests has tracks to
		// choose from.
		service.setPlaylist(playlist);
	}

	/**
	 * An index below zero leaves out the TRACK_INDEX extra, as the pause, stop, next and previous
	 * requests do.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, context, AudioService.class);
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		service.onStartCommand(intent, 0, 1);
		// idle runs only work already due at the current clock time, so a track's end at 1000 ms
		// is not reached here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesResumesAndStopsATrack() {
		// Playing index 1 is expected to give Preparing then Playing, one text, and the 1000 ms
		// duration set by the media info provider.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(Arrays.asList("Middle tone"), texts);
		assertEquals("audio/tone_b.wav", service.getCurrentItem().uri);
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing the same index while paused only appends Paused and Playing, with no second
		// Preparing.
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		// With nothing loaded after stop, the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void nextAndPreviousWrapAroundTheList() {
		// With three tracks, next from index 2 wraps to 0 and previous from 0 wraps back to 2.
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Low tone", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals(2, playlist.getCurrentIndex());
	}

	/** Plays the last track to its end and returns the state and index that follow. */
	private String endOfLastTrack(Playlist.RepeatMode mode) {
		service.setRepeatMode(mode);
		send(service.getPlayAction(), 2);
		// Advancing the clock 1100 ms passes the 1000 ms track length, so the completion runs and
		// the repeat mode decides what follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		return service.getState() + " " + playlist.getCurrentIndex();
	}

	@Test
	public void endOfTrackFollowsRepeatMode() {
		// The three calls share one service, and each starts again from index 2: ONE_TRACK replays
		// 2, ALL_TRACKS wraps to 0, OFF stops on 2.
		assertEquals("Playing 2", endOfLastTrack(Playlist.RepeatMode.ONE_TRACK));
		assertEquals("Playing 0", endOfLastTrack(Playlist.RepeatMode.ALL_TRACKS));
		assertEquals("Stopped 2", endOfLastTrack(Playlist.RepeatMode.OFF));
	}

	@Test
	public void shuffledPlayVisitsEveryTrackOnce() {
		// The shuffle mode is set on the field directly before the play request, and shuffle()
		// runs after it; the index read then is the first one recorded.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getPlayAction(), 1);
		playlist.shuffle();
		List<Integer> seen = new ArrayList<>(Arrays.asList(playlist.getCurrentIndex()));
		// Two more track ends add two indexes; sorted, the three must be 0, 1, 2, so no track
		// repeats before all have played.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
			seen.add(playlist.getCurrentIndex());
		}
		seen.sort(null);
		assertEquals(Arrays.asList(0, 1, 2), seen);
		// A fourth track end, after all three have played, is expected to leave the service
		// stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
	}
}
