/*
 * Runs each screen's PlaylistManager IntentService, given by the parameters along with its
 * expected expanded size and the static setter and getter of its shared playlist, through EXPAND,
 * LOAD and CANCEL requests. A receiver on the manager's five result actions collects every
 * broadcast, and handle reduces them to the names after the prefix. setUp clears the shared
 * playlist; EXPAND needs one set first, built by sourcePlaylist with only an id. The expand test
 * also hands the result to AudioService by id and checks that a later LOAD of the saved file gives
 * a matching playlist.
 */
package com.P.Squaremusic.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Each screen's PlaylistManager doing LOAD, EXPAND, SAVE and CANCEL through its intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.P.Squaremusic.sansinternet.PlaylistManager.extra.";
	/**
	 * One day in milliseconds, used as the max age so a file saved during the test counts as
	 * fresh.
	 */
	private static final long DAY = 86400000L;

	/**
	 * The first column, the screen name, names each parameterized run.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// Columns: screen, manager class, expected track count after expanding, and the setter and
		// getter of that screen's shared playlist.
		return Arrays.asList(new Object[][] {
			{"Audio549528", Audio549528_PlaylistManager.class, 3, (Consumer<Playlist>) Audio549528_PlaylistManager::setSharedPlaylist, (Supplier<Playlist>) Audio549528_PlaylistManager::getSharedPlaylist},
			{"Audio549141", Audio549141_PlaylistManager.class, 3, (Consumer<Playlist>) Audio549141_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio549141_PlaylistManager::getCurrentPlaylist},
			{"Audio549157", Audio549157_PlaylistManager.class, 2, (Consumer<Playlist>) Audio549157_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio549157_PlaylistManager::getCurrentPlaylist},
			{"Audio549552", Audio549552_PlaylistManager.class, 3, (Consumer<Playlist>) Audio549552_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio549552_PlaylistManager::getCurrentPlaylist},
		});
	}

	private final String screen;
	private final Class<? extends IntentService> managerClass;
	private final int expandedSize;
	private final Consumer<Playlist> setShared;
	private final Supplier<Playlist> getShared;
	private final List<Intent> broadcasts = new ArrayList<>();
	private Application context;

	public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass, int expandedSize,
			Consumer<Playlist> setShared, Supplier<Playlist> getShared) {
		this.screen = screen;
		this.managerClass = managerClass;
		this.expandedSize = expandedSize;
		this.setShared = setShared;
		this.getShared = getShared;
	}

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix() + "broadcast." + name);
		}
		// Every category an intent carries must be in the filter, so adding the default one lets
		// broadcasts carrying it match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Each test starts with no shared playlist, so a later null from the getter means nothing
		// was loaded.
		setShared.accept(null);
	}

	private String prefix() {
		return "com.P.Squaremusic.sansinternet." + screen + ".PlaylistManager.";
	}

	private Intent request(String action, String fileName) {
		return new Intent(prefix() + "action." + action, null, context, managerClass)
				.putExtra(EXTRA + "FILENAME", fileName);
	}

	private Intent expandRequest() {
		// SAVE_AFTER_EXPANDING makes the manager save after expanding, so two broadcasts follow:
		// EXPANDED, then SAVED.
		return request("EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
				.putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
	}

	private int array(String part) {
		// Finds an array by name, as in "Audio549141_track_files"; getIdentifier gives 0 when no
		// such array exists.
		return context.getResources().getIdentifier(screen + "_track_" + part, "array", context.getPackageName());
	}

	/** Runs the request on a new manager and returns the names of the broadcasts it sent. */
	private List<String> handle(Intent intent, Intent cancelFirst) {
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(managerClass, intent).create();
		if (cancelFirst != null) {
			// The cancel goes in through onStartCommand before handleIntent, so the manager sees
			// it before the expand work starts.
			controller.get().onStartCommand(cancelFirst, 0, 1);
		}
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		// broadcasts is not cleared here, so earlier ones stay in the names; tests clear it before
		// a second request.
		for (Intent broadcast : broadcasts) {
			// Strips the screen prefix and "broadcast.", so
			// ".../PlaylistManager.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
			names.add(broadcast.getAction().substring(prefix().length() + "broadcast.".length()));
		}
		return names;
	}

	private Playlist sourcePlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// This id is expected back later as the PLAYLIST_ID extra of the LOAD broadcast.
		builder.id = screen + "/playlist_test";
		return builder.build();
	}

	private String status() {
		// Reads the STATUS extra of the most recent broadcast only.
		return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandSavesAndLoadsBackFresh() throws Exception {
		setShared.accept(sourcePlaylist());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandRequest(), null));
		Playlist expanded = getShared.get();
		assertEquals(expandedSize, expanded.size());
		for (int i = 0; i < expanded.size(); i++) {
			AudioItem item = expanded.getItem(i);
			assertTrue(item.isAsset());
			// openFd throws when no asset has that path, so each expanded uri must name a real
			// asset.
			context.getAssets().openFd(item.uri).close();
		}
		// A play request naming the list plays the expanded tracks
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_ID", expanded.id), 0, 1);
		// The service must use the very object the manager shared, found by the playlist id.
		assertSame(expanded, audio.getPlaylist());

		// The shared playlist is cleared again, so the LOAD result can only come from the saved
		// file.
		setShared.accept(null);
		broadcasts.clear();
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(request("LOAD", screen + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY), null));
		Playlist loaded = getShared.get();
		assertTrue(loaded.matches(expanded));
		assertEquals(screen + "/playlist_test", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void loadOfMissingOrStaleFileIsNotLoaded() throws Exception {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(request("LOAD", "absent.json"), null));
		assertEquals("NOT_FOUND", status());

		Playlist playlist = sourcePlaylist();
		new Playlist.PlaylistLoader(playlist).save(context, "old.json");
		// Waiting 20 ms and allowing a max age of 10 ms makes the saved file too old, so LOAD
		// reports STALE.
		Thread.sleep(20);
		broadcasts.clear();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), handle(request("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), null));
		assertEquals("STALE", status());
		assertNull(getShared.get());
	}

	@Test
	public void cancelStopsExpansion() {
		setShared.accept(sourcePlaylist());
		// A cancel before the work gives a single ERROR broadcast with status CANCELLED_EXPANDING.
		assertEquals(Arrays.asList("ERROR"), handle(expandRequest(), request("CANCEL", null)));
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
