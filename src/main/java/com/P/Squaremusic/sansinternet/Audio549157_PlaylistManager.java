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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each step's status is written to shared preferences so other components can poll it, and results
 * go out as local broadcasts whose action is getPrefix() plus a BROADCAST_ constant.
 */
public class Audio549157_PlaylistManager extends IntentService {
 
    // The application's Action codes
    public static final String ACTION_LOAD =
            "com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.CANCEL";
    
    // The broadcast actions, appended to the prefix
    public static final String BROADCAST_ERROR = "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "broadcast.PLAYLIST_SAVED";
    
    // The shared preferences key of the stored service status
    public static final String STATUS = "STATUS";
    
    // The key for the file name extra for this service
    public static final String EXTRA_FILENAME =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME";
     
    // The key for the status extra of this service
    public static final String EXTRA_STATUS =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS";

    // The key for the Playlist ID extra for this service
    public static final String EXTRA_PLAYLIST_ID =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.PLAYLIST_ID";

    // The key for the maximum age to allow for the playlist file
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // The key for the resource id of the file names for this playlist
    public static final String EXTRA_FILES_RES_ID =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    
    // The key for the resource id of the track titles for this playlist
    public static final String EXTRA_TITLES_RES_ID =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    
    // The key for the resource id of the track descriptions for this 
    // playlist
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    // The key for the resource id of the track types for this playlist
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    // The key for the saveAfterExpand extra for this service
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives between intents and service instances; EXPAND and SAVE act on
     * whatever the last load, expand or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;
    /**
     * Never reset, so once a cancel arrives every later load or expand handled by this instance
     * reports cancelled.
     */
    private volatile boolean cancelled;

    public Audio549157_PlaylistManager() {
        super("Audio549157_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist file
     * @param context - application context
     * @param filename - name of Playlist file to load
     */
    static Intent createLoadIntent(final Context context,
    		final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio549157_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist; without this extra onHandleIntent uses a
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Load regardless
        return intent;
    }
    
    /**
     * Loads a stored playlist
     * @param filename - name of stored playlist
     * @param maxAge - maximum age in milliseconds, or 0 for any age
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus resultMessage;
            try {
                // Taken before open, so time spent opening the file does not count toward the age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(Audio549157_PlaylistManager.this,
                		filename);
                // Check for cancellation
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    // Returns without setting a status, so the caller's LOADING status stays
                    // stored unless its own cancel checks replace it.
                    return result;
                }
                // A negative age means the stored timestamp is ahead of the clock; with an age
                // limit that counts as stale. Example: maxAge 86400000 and a file written 90000000
                // ms ago gives STALE.
                long age = currentTime - this.loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = this.loader.createPlaylist(Audio549157_PlaylistManager.this);
                resultMessage = PlaylistStatus.FRESH;
                this.setStatus(resultMessage);
                // AudioService is notified only after FRESH has been recorded.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                resultMessage = PlaylistStatus.NOT_FOUND;
                this.setStatus(resultMessage);
            } catch (IOException e) {
                e.printStackTrace();
                resultMessage = PlaylistStatus.ERROR_LOADING;
                this.setStatus(resultMessage);
            }
        }
        return result;
    }
    
    /**
     * Gets status of this service and task from shared preferences.
     * @param callingContext - calling context
     * @return status of intent service and task
     */
    static PlaylistStatus getStoredStatus(ContextWrapper callingContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences file name must match the one setStatus writes to.
        SharedPreferences settings = callingContext.getSharedPreferences(
        		"com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager",
        		Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS)) {
        	// valueOf throws if the stored text is not a constant name; setStatus only ever writes
        	// name(), so its values round-trip.
        	result = PlaylistStatus.valueOf(settings.getString(STATUS,
        	        PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Returns the prefix for action names
     * @return prefix - prefix for action names
     */
    public static String getPrefix() {
        // Receivers must register for this prefix plus a BROADCAST_ constant.
        return "com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist for this application
     * @param playlist    the current Playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Saves playlist under the given name.
     * @param playlist - current playlist, or null.
     * @param name - new name for playlist
     */
    private void savePlaylist(final Playlist playlist, final String name) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && name != null && !"".equals(name)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(Audio549157_PlaylistManager.this, name);
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getPrefix() + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, name);
                this.broadcaster.sendBroadcast(intent);
                // Returns so the failure status below is not applied after a successful save.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(name, null);
    }
    
    /**
     * Sets the current status of this service and task.
     * @param newStatus    the new status, or result, of this IntentService
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is set first because broadcastError reports this.status. commit() writes
        // synchronously, so the stored status is in place before any broadcast that follows.
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences(
        		"com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager",
        		Context.MODE_PRIVATE);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString(STATUS, newStatus.name());
        		editor.commit();
        	}
        }
    }

    /**
     * Broadcasts the error status of this service and task, 
     * identified by file name or playlist ID.
     * @param name - the name of the playlist file,
     *    if not yet assigned a playlist Id
     * @param playlistId - the playlist ID
     */
    private void broadcastError(final String name, final String playlistId) {
        // Carries the current status as the error code, so callers must set the failure status
        // before calling this.
        Intent intent = new Intent();
        intent.setAction(getPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the error code into the Intent
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (name != null) {
            intent.putExtra(EXTRA_FILENAME, name);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Gets the current playlist for this application
     * @return currentPlaylist    the current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Checks whether the task is expanding
     * @param callingContext - the calling activity's context
     * @return boolean true if the service is expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper callingContext) {
        // Reads the stored status, which stays as last written even after the service has stopped.
        return getStoredStatus(callingContext) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks whether the service is loading or expanding a playlist
     * @param callingContext - the calling activity's context
     * @return boolean true if the service is loading or expanding,
     *     otherwise false
     */
    static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
        final PlaylistStatus status = getStoredStatus(callingContext);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Checks whether the service is saving or expanding a playlist
     * @param callingContext - the calling activity's context
     * @return boolean true if the service is saving or expanding,
     *     otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper callingContext) {
        final PlaylistStatus status = getStoredStatus(callingContext);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast methods use this, so it must be set before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled; a pending or running load is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Each branch stores its in-progress status first, so the static is...() checks see it while
     * work runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            final String action = intent.getAction();
            // Loads a playlist
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename =
                		intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86400000 ms) when the extra is
                // absent; createLoadIntent passes 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist result = this.loadPlaylist(filename, maxAge);
                // Only accept a new playlist if we're not cancelled
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                       (this.expander != null && this.expander.isCancelled())) {
                    // Cancellation wins even if a playlist was read, and currentPlaylist is not
                    // replaced. A cancelled expander left from an earlier expand in this instance
                    // also counts.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (result != null) {
                    final Intent outIntent = new Intent();
                    outIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success; a stale, missing or unreadable file leaves the
                    // previous playlist in place.
                    currentPlaylist = result;
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    outIntent.putExtra(EXTRA_PLAYLIST_ID,
                			result.id);
                    this.broadcaster.sendBroadcast(outIntent);
                } else {
                    final Intent outIntent = new Intent();
                    outIntent.setAction(getPrefix() +
                    		BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Puts the status into the failure Intent
                    outIntent.putExtra(EXTRA_STATUS, this.status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(outIntent);
                }
            // Expands a playlist
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio549157_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // Callers must supply all four array ids; 0 is not a valid resource id, and
                // getStringArray throws for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id,
                    			playlist.title);
                        if (this.expander != null) {
                            final String[] files =
                                res.getStringArray(filesResId);
                            final String[] titles =
                                res.getStringArray(titlesResId);
                            final String[] descriptions =
                                res.getStringArray(descsResId);
                            final String[] trackTypes =
                                res.getStringArray(typesResId);
                            // The expander takes the source playlist's metadata and tracks before
                            // expanding, so the result keeps them.
                            this.expander.description = playlist.description;
                            this.expander.version = playlist.version;
                            this.expander.category = playlist.category;
                            
                            this.expander.tracks = playlist.tracks;
                            
                            result = this.expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after expanding and takes precedence over any result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else if (result != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        final Intent outIntent = new Intent();
                        outIntent.setAction(getPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID,
                    			result.id);
                        this.broadcaster.sendBroadcast(outIntent);
                    }
                    // Runs after the expanded broadcast, on the expanded result; the save reports
                    // its own status and broadcast.
                    if (saveAfterExpanding) {
                        this.savePlaylist(result, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            // Saves a playlist
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio549157_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this records ERROR_SAVING and broadcasts an error.
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Just stop self in onStartCommand
            }
        }
    }
    
    /**
     * Handles cancel of either kind through service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
    		final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping the service makes IntentService quit its worker looper, so intents
                // still queued behind the current one are dropped.
                stopSelf();
            }
        }
        // The base class queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
