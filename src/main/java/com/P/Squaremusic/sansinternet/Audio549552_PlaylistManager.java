/*
 * Runs playlist jobs (load from a file, expand with resource arrays, save to a file) one at a time
 * on the IntentService worker thread, and reports each outcome as a local broadcast. Progress is
 * written both to the status field and to a private SharedPreferences entry, so the static
 * isLoading, isExpanding and isSavingOrExpanding helpers can check it from elsewhere without a
 * service instance. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save read it, so a LOAD (or setCurrentPlaylist) must come before
 * EXPAND or SAVE. Cancellation arrives through onStartCommand on the main thread and is checked by
 * onHandleIntent after loading and around expanding.
 */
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

public class Audio549552_PlaylistManager extends IntentService {

    // Actions used to start the service.
    private static final String ACTION_PREFIX =
        "com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.action.";
    /**
     * CANCEL is acted on in onStartCommand; the other three actions are dispatched in
     * onHandleIntent.
     */
    private static final String ACTION_START_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_START_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_START_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_START_SAVE = ACTION_PREFIX + "SAVE";

    // Broadcaster prefix
    private static final String BROADCAST_PREFIX =
        "com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.";

    // Broadcast actions (these can be used as IntentFilter actions for a BroadcastReceiver
    // or to get the action from the intent parameter of a BroadcastReceiver's onReceive method).
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when one is known.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String EXTRA_FILENAME = "com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME";
    /**
     * Each of these four extras must hold a string-array resource id; onHandleIntent reads them
     * with getIntExtra and a default of 0.
     */
    private static final String EXTRA_FILES_RESID =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Only a value above zero enables the staleness check in loadPlaylist; when the extra is
     * absent the LOAD handler uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = "com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.P.Squaremusic.sansinternet.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored here as an enum constant name under the STATUS key, so readStatus can
     * rebuild it with valueOf.
     */
    private static final String PREFERENCES_FILE_NAME =
        "com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    // The current playlist
    private static Playlist currentPlaylist;

    // Class to load and save playlists
    private volatile Playlist.PlaylistLoader loader;

    // Class to expand playlists
    private volatile Playlist.PlaylistExpander expander;

    // Broadcaster
    private LocalBroadcastManager broadcaster;

    // Playlist cancelled flag
    private volatile boolean cancelled;

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        // This static field is written here, by successful LOAD and EXPAND jobs on the worker
        // thread, and read by EXPAND and SAVE.
        currentPlaylist = playlist;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mirrors the last value passed to setStatus; it is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // default

    public static String getActionPrefix() {
        return "com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.";
    }

    /* package */ static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, not the instance field, so it works without a running
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well as expanding, so callers that wait for a load also
        // wait for an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences == null) {
            return status;
        }
        if (preferences.contains(PREFERENCES_STATUS_KEY)) {
            String statusStr = preferences.getString(
                PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // A stored string that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public Audio549552_PlaylistManager() {
        // The name is given to the IntentService's worker thread.
        super("Audio549552_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String playlistFilename) {
        // Intents from this helper never trigger the STALE outcome, because the age check only
        // applies when the maximum is above zero.
        Intent intent = new Intent(ACTION_START_LOAD, null, context, Audio549552_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so the broadcaster exists before any intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding if still in progress when the service is stopped.
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state directly; a SAVING status keeps a save
            // in progress from being cut off.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Returns null for every outcome except a fresh load, and each exception outcome sets its own
     * status. Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now,
     * age exceeds the maximum, so the status becomes STALE and no playlist is built. A timestamp
     * in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            loader.load(Audio549552_PlaylistManager.this, filename);
            // On a cancelled or failed load the status stays LOADING, and the caller decides what
            // to broadcast.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(Audio549552_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Invalid input is reported as ERROR_SAVING with the filename, which may be null, and nothing
     * is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader field with a saving loader, together with the SAVING status,
        // keeps onDestroy from cancelling this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(Audio549552_PlaylistManager.this, filename);
            // Success sends PLAYLIST_SAVED with the filename and returns early; an IOException
            // drops through to the ERROR_SAVING report below.
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(playlistSavedIntent);
            return;
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences;
        SharedPreferences.Editor editor = null;
        preferences = getSharedPreferences(
            PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null) { editor = preferences.edit(); }
        if (editor == null) {
            return;
        }
        editor.putString(PREFERENCES_STATUS_KEY, status.name());
        editor.commit();
    }

    /**
     * Takes the status from the field, so setStatus must be called before this to report the right
     * cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, for example when the process is restarted.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_START_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so observers see a load start
            // even when the request turns out to be invalid.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loadPlaylist returns, so a cancel that arrived during the load
            // overrides any playlist that was built.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                // Playlist was loaded successfully. Post a broadcast to let the recipient
                // know a playlist is ready.
                if (playlist != null) {
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so a receiver can fetch
                    // the loaded playlist with getCurrentPlaylist.
                    currentPlaylist = playlist;
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                    intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(intentToBroadcast);
                }
            } else {
                // The playlist could not be loaded.
                Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or LOADING when the loader failed without throwing.
                intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intentToBroadcast);
            }
        } else if (ACTION_START_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist an earlier LOAD or setCurrentPlaylist left in
            // the shared field.
            Playlist rawPlaylist = currentPlaylist;
            String originalPlaylistId = null;
            // Expand the playlist.
            Playlist expandedPlaylist = null;

            if (rawPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Get the playlist id in case the operation gets cancelled.
            originalPlaylistId = rawPlaylist.id;

            Resources resources;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfterExpanding;
            String[] allFilenames;
            String[] allTitles;
            String[] allDescriptions;
            String[] allTypes;

            filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename does not, and savePlaylist then
            // reports ERROR_SAVING.
            saveAfterExpanding = !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // If the expand operation was cancelled, report it and skip expanding.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, rawPlaylist.id);
                return;
            } else if (null != (resources = getResources())) {
                // The expander takes the raw playlist's id, title and other metadata; only the
                // track arrays come from resources.
                expander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                if (expander != null) {
                    // The four arrays are passed to expand in the order filenames, titles,
                    // descriptions, types.
                    allFilenames = resources.getStringArray(filesResId);
                    allTitles = resources.getStringArray(titlesResId);
                    allDescriptions = resources.getStringArray(descriptionsResId);
                    allTypes = resources.getStringArray(trackTypesResId);
                    expander.description = rawPlaylist.description;
                    expander.album = rawPlaylist.album;
                    expander.artist = rawPlaylist.artist;
                    expander.genre = rawPlaylist.genre;
                    expandedPlaylist = expander.expand(allFilenames, allTitles, allDescriptions, allTypes).build();
                }
            }

            // If the expand operation was cancelled, return.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                // The order is status, AudioService callback, then broadcast; an optional save
                // after that moves the status on to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                // Playlist was expanded successfully.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Let the recipient know a playlist has been expanded.
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later SAVE without
                    // expanding again writes the expanded version.
                    currentPlaylist = expandedPlaylist;
                    intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(intentToBroadcast);
                }
                // Save the playlist if requested to do so, but only
                // if expanding was not user-cancelled.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_START_SAVE.equals(action)) {
            // Saves the shared playlist; if none is loaded, savePlaylist records ERROR_SAVING and
            // broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_START_CANCEL.equals(action)) {
            // Cancelling happens in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancelling immediately...
        if (intent != null && ACTION_START_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread and can set the flag while the worker thread is still
            // busy with an earlier intent.
            cancelled = true;
            // Cancel any playlist loading in progress.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Interrupt any playlist expansion if in progress...
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        // The CANCEL intent is still queued through super, and it reaches the empty CANCEL branch
        // of onHandleIntent only if the service is still running.
        return super.onStartCommand(intent, flags, startId);
    }
}
