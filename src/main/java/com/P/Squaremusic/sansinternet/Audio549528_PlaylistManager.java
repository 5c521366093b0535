package com.P.Squaremusic.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>IntentService for loading, expanding and saving playlists.
 * <p>Callers start the service with one of these actions:
 * <ul><li>{@link #ACTION_LOAD} - Load the file named in the intent's
 *         {@link #PLAYLIST_FILENAME} extra; updates <em>sharedPlaylist</em>
 *         to refer to the new playlist; notifies BroadcastReceivers
 *         registered for the {@link #BROADCAST_PLAYLIST_LOADED} action; OR
 * <li>{@link #ACTION_EXPAND} - Expand the shared playlist from the string
 *         array resources named in the intent's extras; updates
 *         sharedPlaylist to refer to the expanded playlist; notifies
 *         {@link #BROADCAST_PLAYLIST_EXPANDED}; OR
 * <li>{@link #ACTION_SAVE} - Save the shared playlist to the file
 *         specified by the intent's {@link #PLAYLIST_FILENAME} extra;
 *         notifies BroadcastReceivers registered for the
 *         {@link #BROADCAST_PLAYLIST_SAVED} action; OR
 * <li>{@link #ACTION_CANCEL} - Cancel a running load or expansion and
 *         stop the service.
 * </ul>
 *
 * <p>Failures are reported with {@link #BROADCAST_ERROR}.
 */

public class Audio549528_PlaylistManager extends IntentService {
	/**
	 * Action requests service to load a playlist from a file.
	 * <p>The caller <u>must</u> supply a {@link #PLAYLIST_FILENAME} extra
	 * naming the file.
	 * If the file is loaded, the service returns
	 * {@link #BROADCAST_PLAYLIST_LOADED}.
	 * Otherwise the service returns {@link #BROADCAST_PLAYLIST_NOT_LOADED}
	 * or {@link #BROADCAST_ERROR}.
	 */
	private static final String ACTION_LOAD =
		"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.LOAD";

	/**
	 * Action requests service to expand the shared playlist.
	 * If the expansion is successful, the service returns
	 * {@link #BROADCAST_PLAYLIST_EXPANDED}.
	 * Otherwise the service returns {@link #BROADCAST_ERROR}.
	 */
	private static final String ACTION_EXPAND =
		"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.EXPAND";

	/**
	 * Action requests service to save the current shared playlist
	 * to the file specified by the intent's {@link #PLAYLIST_FILENAME}
	 * extra.  If the file is saved successfully, returns
	 * {@link #BROADCAST_PLAYLIST_SAVED}.
	 * If the file is not saved, the service returns
	 * {@link #BROADCAST_ERROR}.
	 */
	private static final String ACTION_SAVE =
		"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.SAVE";

	/**
	 * Action requests service to cancel the playlist load or expansion
	 * operation currently in progress and to stop itself.
	 */
	private static final String ACTION_CANCEL =
		"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.CANCEL";

	/**
	 * A :String: extra containing the filename of the playlist file to
	 * be loaded or saved.
	 */
	private static final String PLAYLIST_FILENAME =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME";

	/**
	 * Number of milliseconds prior to current date and time which
	 * defines the maximum acceptable age of a playlist; if the file
	 * is older, the service rejects the file as stale.
	 */
	private static final String PLAYLIST_MAX_AGE_MILLISECS =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A unique id for a given playlist.  The value is a
	 * {@link Playlist#id} id string.
	 */
	private static final String PLAYLIST_ID =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An integer containing the resource identifier for a string
	 * array containing the files which the service
	 * should use when expanding a playlist.
	 */
	private static final String FILES_RES_ID =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An integer containing the resource identifier for a string
	 * array containing the titles which the service
	 * should use when expanding a playlist.
	 */
	private static final String TITLES_RES_ID =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An integer containing the resource identifier for a string
	 * array containing the descriptions which the service
	 * should use when expanding a playlist.
	 */
	private static final String DESCRIPTIONS_RES_ID =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An integer containing the resource identifier for a string
	 * array containing the track types which the service
	 * should use when expanding a playlist.
	 */
	private static final String TRACK_TYPES_RES_ID =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A boolean value indicating if the expanded playlist should be
	 * saved (if true) or kept in memory only (if false).
	 */
	private static final String SAVE_AFTER_EXPANDING =
		"com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast action that a playlist has been successfully loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action that the load operation was not successful.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action that a playlist has been successfully expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action that the shared playlist was successfully saved to
	 * {@link #PLAYLIST_FILENAME}.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Failure broadcast. It carries the current status name under BROADCAST_STATUS, and the file
	 * name and playlist id only when they are non-null.
	 */
	private static final String BROADCAST_ERROR =
			"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra key whose value is a PlaylistStatus name.
	 */
	private static final String BROADCAST_STATUS =
			"com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS";

	/**
	 * Key under which setStatus stores the status name in SHARED_PREFERENCES_FILE.
	 */
	private static final String PLAYLISTMANAGER_STATUS = "STATUS";

	private static final String SHARED_PREFERENCES_FILE =
			"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager";

	/**
	 * Saved reference to the current playlist
	 */
	private static Playlist sharedPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing shown resets it, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrored to SharedPreferences by setStatus. broadcastError reports this value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader = null;

	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * Reads the persisted status, so callers without a service reference can check it. The value
	 * stays after the service stops, until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences =
			context.getSharedPreferences(
					SHARED_PREFERENCES_FILE,
					Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PLAYLISTMANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString(PLAYLISTMANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;

	}

	/**
	 * This prefix matches the action and broadcast names, but not the extra keys, which lack the
	 * Audio549528 segment.
	 */
	public static String getPackagePrefix() {
		return "com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.";
	}

	public Audio549528_PlaylistManager() {
		super("Audio549528_PlaylistManager");
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because it only tests when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(
			final Context context,
			final String filename) {
		Intent intent = null;

		intent = new Intent(ACTION_LOAD, null,
				context, Audio549528_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME,
				filename);
		intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS,
				0L);

		return intent;
	}

	/**
	 * Static, so the playlist is shared by every service instance and every caller in the process.
	 */
	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Sets the status as SharedPreferences data so its value can be
	 * read by callers holding a ContextWrapper (such as Activity).
	 * Also keeps the status in a member variable for this service.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences =
			this.getSharedPreferences(
					SHARED_PREFERENCES_FILE,
					Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLISTMANAGER_STATUS, status.name());
				// commit() writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. Cancellation arrives
	 * concurrently through onStartCommand.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName;
		Intent broadcastIntent = null;

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(PLAYLIST_FILENAME);
				Playlist playlist;
				// When the extra is absent, the default is 24 h = 86,400,000 ms. createLoadIntent
				// always supplies 0.
				long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				playlist = loadPlaylist(fileName, maxAge);
				// Checked after load returns. Cancellation only sets flags, so a load that
				// finishes anyway is discarded here.
				if (this.cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced before broadcasting, so receivers that call
					// getSharedPlaylist see the new one.
					Audio549528_PlaylistManager.setSharedPlaylist(playlist);
					broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);
					broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

					this.broadcastManager.sendBroadcast(broadcastIntent);

				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(BROADCAST_STATUS, status.name());
					broadcastIntent.putExtra(PLAYLIST_FILENAME, fileName);

					this.broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist;
				Playlist expandedPlaylist = null;
				String playlistId;

				playlist = Audio549528_PlaylistManager.getSharedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;

				int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

				String saveFilename = intent.getStringExtra(PLAYLIST_FILENAME);
				// A null filename passes this test. If saving was requested, savePlaylist then
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveFilename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// With an extra absent, the id is 0 and getStringArray throws
							// Resources.NotFoundException.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Metadata the expander constructor does not take is copied here.
							expander.author = playlist.author;
							expander.location = playlist.location;
							expander.info = playlist.info;
							expander.image = playlist.image;
							// Get expanded playlist, save in local variable.
							expandedPlaylist = expander.expand(
									files,
									titles,
									descriptions,
									trackTypes)
									.build();
						}
					}
				}

				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						Audio549528_PlaylistManager.setSharedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);

						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Runs after the EXPANDED broadcast, so the status then moves on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFilename = intent.getStringExtra(PLAYLIST_FILENAME);
				savePlaylist(Audio549528_PlaylistManager.getSharedPlaylist(),
						saveFilename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent. That lets a
	 * cancel reach a load or expansion still in progress. The CANCEL intent is still queued and
	 * does nothing there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly. isCancelled in
					// loadPlaylist and onHandleIntent then sees it.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, this.loader is the save loader, so it is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			// If the loader is still working, cancel it.
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns null on stale, not found, I/O error, cancellation or loader error. Only the first
	 * three set a status here.
	 */
	private Playlist loadPlaylist(
			final String fileName,
			final long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long millisecEpoch = System.currentTimeMillis();
				this.loader.load(this, fileName);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = millisecEpoch - this.loader.timestamp;
					// Example: timestamp 1,000,000, now 1,000,500, maxAge 86,400,000 gives age
					// 500, which is fresh. A timestamp in the future gives a negative age and
					// counts as stale.
					if ((maxAge > 0)
							&& ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(
			final Playlist playlist,
			final String saveFilename) {
		Intent broadcastIntent = null;

		boolean error = false;

		// Covers the case where nothing has been loaded yet, and a missing or empty filename.
		if ((playlist == null) || (saveFilename == null) || "".equals(saveFilename)) {
			error = true;

		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so later cancels and onDestroy act on the save
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PLAYLIST_FILENAME, saveFilename);

					this.broadcastManager.sendBroadcast(broadcastIntent);

				} catch (final IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	/**
	 * The status sent is this.status, so callers must call setStatus before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		Intent broadcastIntent = null;

		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				BROADCAST_STATUS,
				this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					PLAYLIST_FILENAME,
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					PLAYLIST_ID,
					playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}
}
