/*
 * A background IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves it, handling each action intent in turn on its worker thread.
 * Every step records a PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static isLoading, isBusy and isExpanding queries can read progress from other components.
 * Outcomes go out as local broadcasts (loaded, not loaded, expanded, saved or error) carrying
 * filename, playlist id or status extras. The loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE then use as their input. A CANCEL intent is caught in onStartCommand,
 * which flags the running loader and expander.
 */
package com.P.Squaremusic.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549141_PlaylistManager extends IntentService
{
	/**
	 * A process-wide playlist, set after a successful load or expansion or through
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set from onStartCommand and read on the worker thread, hence volatile; nothing in this class
	 * resets it once it is true.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that a cancel or onDestroy on another thread can reach the loader or
	 * expander in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the last status written by setStatus; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, and every broadcast uses it, so no broadcast may be sent before
	 * onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio549141_PlaylistManager()
	{
		super("Audio549141_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without the extra,
	 * onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent =
			new Intent("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.LOAD",
				null, context, Audio549141_PlaylistManager.class);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the built playlist, or null when the loader was cancelled or failed, the data is
	 * stale, the file is missing or reading throws; on success it marks FRESH and passes the
	 * playlist to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		Audio549141_PlaylistManager.this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// A failed or cancelled load returns without changing the status, so it stays
				// LOADING.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
					return ret;
				final long timestamp = this.playlistLoader.timestamp;
				final long diff = now - timestamp;
				// With a positive max age, a timestamp in the future (negative diff) or older than
				// the limit is stale; for example, a limit of 86400000 and a file written 25 hours
				// ago give a diff of 90000000, so STALE is set and null returned.
				if (maxAgeMillis > 0L && (diff < 0L || diff > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				ret = this.playlistLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(ret);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running service; a
	 * missing key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context)
	{
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
		  context.getSharedPreferences("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	public static String getActionPrefix()
	{
		return "com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading here too.
		return
			(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = loadStatus(context);
		// LOADING is not counted as busy; only SAVING and EXPANDING are.
		return
			(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
	 * error broadcast with the filename; success sends PLAYLIST_SAVED instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader != null)
			{
				try
				{
					this.playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent bcIntent = new Intent();
					bcIntent.setAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(bcIntent);

					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is cancelled on teardown, but not while the status is SAVING,
		// so a save in progress is not cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
			(this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * commit writes the preference before returning, so code polling loadStatus sees each step in
	 * order.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs =
		  this.getSharedPreferences("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; a null intent and unknown
	 * actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
				final long maxAgeMillis =
					intent.getLongExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillis);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a CANCEL that arrived mid-load gives CANCELLED_LOADING
				// even if a playlist was built.
				if (cancelled ||
					(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
					(this.playlistExpander != null && this.playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent bcIntent = new Intent();
						bcIntent.setAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist get the new one.
						currentPlaylist = playlist;
						bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", filename);
						bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(bcIntent);
					}
					return;
				}
				else
				{
					// The status extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader reported failure.
					Intent bcIntent = new Intent();
					bcIntent.setAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
					bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(bcIntent);
					return;
				}
			}
			else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.EXPAND".equals(action))
			{
			  setStatus(PlaylistStatus.EXPANDING);
			  Playlist pl = null;
			  String plId = null;

			  boolean success = false;
			  // EXPAND works on the static current playlist, so a load must have succeeded, or
			  // setCurrentPlaylist been called, first.
			  Playlist playlist = currentPlaylist;
		    if (playlist == null)
		    {
		      setStatus(PlaylistStatus.ERROR_EXPANDING);
		      broadcastError(null, null);
		      return;
		    }
		    plId = playlist.id;
			  // Each extra is a string-array resource id passed to getStringArray below; absent
			  // extras default to 0.
			  final int filesResId =
					intent.getIntExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
			  final int titlesResId =
					intent.getIntExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
			  final int descriptionsResId =
					intent.getIntExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			  final int trackTypesResId =
					intent.getIntExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename =
          intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME");
		    boolean saving = false;
        if (!"".equals(filename) &&
          intent.getBooleanExtra
          ("com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
          saving = true;

        if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
				  Resources res = getResources();
				  if (res != null)
				  {
					  // The expander is stored before expanding so that a concurrent CANCEL can
					  // call cancel on it; its metadata is copied from the current playlist.
					  Playlist.PlaylistExpander builder =
					    new Playlist.PlaylistExpander(playlist.id, playlist.title);
					  if (builder != null)
					  {
					  	this.playlistExpander = builder;
					  	String[] files = res.getStringArray(filesResId);
					  	String[] titles = res.getStringArray(titlesResId);
					  	String[] descriptions = res.getStringArray(descriptionsResId);
					  	String[] trackTypes = res.getStringArray(trackTypesResId);
					  	builder.title = playlist.title;
					  	builder.description = playlist.description;
					  	builder.subtitle = playlist.subtitle;
					  	builder.artwork = playlist.artwork;
					  	pl = builder.expand(files, titles, descriptions, trackTypes).build();
					  }
				  }
				}
			  // A cancel during expansion wins over a built playlist.
			  if (this.playlistExpander != null && this.playlistExpander.isCancelled())
			  {
				  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				  broadcastError(null, plId);
				  return;
			  }
			  else if (pl != null)
			  {
			  	// success stays false on every other path, so a null result from expand falls
			  	// through to ERROR_EXPANDING.
			  	success = true;
			  	setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(pl);
					if (pl != null)
					{
						Intent bcIntent = new Intent();
						bcIntent.setAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = pl;
						bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.PLAYLIST_ID", pl.id);
						this.broadcastManager.sendBroadcast(bcIntent);
					}
					// Saving runs after the EXPANDED broadcast, and its SAVED or ERROR_SAVING
					// status then replaces EXPANDED in the stored status.
					if (saving)
					  savePlaylist(pl, filename);
			  }
				if (!success)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plId);
				}
			}
			else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.SAVE".equals(action))
			{
			  setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME");
				// Saves whatever the static current playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

  /**
   * The status extra is whatever was set last, so callers set the specific error status first;
   * filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent bcIntent = new Intent();
    bcIntent.setAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.ERROR");
    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
    bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      bcIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(bcIntent);
  }

	/**
	 * Runs on the main thread as each intent arrives, before the queued intent reaches
	 * onHandleIntent, which lets CANCEL reach work already running on the worker; super still
	 * queues the CANCEL intent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
		  final String action = intent.getAction();
		  if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.CANCEL".equals(action))
		  {
	  	  this.cancelled = true;
		    if (this.playlistLoader != null)
		      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    if (this.playlistExpander != null)
		      this.playlistExpander.cancel();
		    // stopSelf without a start id stops the service, which leads to onDestroy.
		    this.stopSelf();
		  }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
