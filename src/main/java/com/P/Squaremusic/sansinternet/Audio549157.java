package com.P.Squaremusic.sansinternet;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives the PlaylistAdapter row click and long-click callbacks and, as View.OnClickListener,
 * the transport and mode buttons, all dispatched to this one activity instance.
 */
public class Audio549157 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener
        {

    private static boolean sEnabled = true;

    /**
     * One helper shared by every instance; here it is used only by isParentReachable, with the
     * theme name "material".
     */
    private static AndromoActivity.ActivityAccess activityAccess = new AndromoActivity.ActivityAccess();

    private int toolbarColor;
    /**
     * Last text written by setTrackTitle, kept even when the view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string to decide whether a
     * title from the service may replace it.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so after onStop it can
     * still point at a service this activity no longer binds; every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null value means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value rather than on connection, so onStop also unbinds a
     * cache binding whose connection never arrived.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a background cache pass does not keep working after the
     * screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog. onPrepareDialog and onSaveInstanceState search it for
     * the text fields and the scroll view, and it stays null until dialog 2 has been created.
     */
    private View trackInfoView;
    private Dialog trackInfoDialog;

    // Track info
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, written by showTrackInfo and clearTrackInfoState, read by
     * onPrepareDialog for dialog 2 and carried across recreation in the saved instance state. A
     * null or empty field hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before showDialog(3) and cleared when a
     * lookup ends or is cancelled. It is saved as GettingTrackInfo so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * The running info lookup task, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    CacheStatusTask statusTask;
    /**
     * Stream URI compared in isNewHtml: a live stream whose URI equals it is shown with empty
     * metadata instead of being fetched again. Volatile, so a write from any thread is visible to
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Whether the resource arrays describe a playlist that the playlist manager must expand. It
     * decides between loading a cached JSON playlist and building one at once, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false; setupAdapter and playerConnection consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    // RecyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only while needRefreshAction is true; startRefreshing swaps a
     * progress view into it.
     */
    private MenuItem refreshItem;

    // Refresh progress indicator state
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    // Track info dialog
    boolean showingTrackInfo;

    /**
     * -1 until onCreate replaces it with the default station id. The station's name is the
     * fallback text for sharing.
     */
    int stationId = -1;
    /**
     * The list this screen shows. After playerConnection adopts the service's copy it can be the
     * very object the service plays, so changes made to it can reach the player.
     */
    private Playlist playlist;
    /**
     * The parked sound request: type code 1 ringtone, 2 notification, 3 alarm, plus the track
     * index, with -1 in both meaning none. They survive the detour through the settings screen and
     * the permission prompt, and are reset when the request ends either way.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    // Colors; these change when the toolbar swatch does.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for icons in their off state. applyThemeColors rewrites both colours and derives this
     * one from the toolbar theme's secondary text colour.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Service binding state
    private boolean serviceBound = false;
    /**
     * Set when bindService for the player is called, before the connection arrives. It keeps
     * onStart from binding twice and lets onStop unbind a binding that is still pending.
     */
    private boolean bindRequested = false;

    // Menu options
    private boolean showRingtoneOption = true;
    /**
     * Menu switches read by onCreateContextMenu and checked again in onContextItemSelected; the
     * ringtone entry also needs a phone radio.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Visibility the blink runnable applies on its next tick; it flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * by setupAdapter or playerConnection, whichever first finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;

    /** Keeps the UI state in step with the player service once connected. */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceReference and is null-checked
            // below before any use.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation, so they first reflect
            // whatever list the service already holds.
            refreshPlayerUi();

            if (audioService != null) {
                // Reconnecting to a paused session of this list restarts the blinking of the
                // current time.
                if (isPlayingCurrentList()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Update local and service copy of playlist, if present
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three outcomes follow. If the service holds a non-empty copy of the same
                // playlist, that copy is adopted here. If it holds none or an empty one, it
                // receives the local list. If it plays a different playlist, neither side changes.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps its current index and player state.
                        // The adapter is pointed at the same object so the highlighted row matches
                        // the player.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }

                // An auto-play request from the intent takes precedence over the generic start at
                // track 0. Both are cleared after use so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons follow the stored preferences, not the playlist fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // This is for playlist caching
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // Same binder shape as the player. switchFile and mergeCache run on every connect,
            // with fixed file names.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCache("Audio549157_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    private AudioCacheApi cacheApi;

    // Blinks the current position while paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Ticks can arrive before the time label has been looked up; nothing happens until it
            // exists.
            if (currentTimeView == null)
                return;

            // Alternates visible and invisible; stopBlink ends on visible whichever phase it
            // stopped in.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /**
     * Polls the service once a second while it plays, reposting itself on the seek bar. It stops
     * rescheduling as soon as isPlaying is false, and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // -1 means the service has no position. The bar gets -1, which ProgressBar clamps
                // into its range, so it shows the start, and the label reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Widget references filled lazily through findViewById. onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView, forcing a fresh lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    // Create a string description of the given track, including any metadata
    private String describeTrack(AudioItem track) {
        // Builds title (album, artist, year) from only the parts present, appends the URI for
        // shareable links, and falls back to the bare URI when there is no title. Example: title
        // Song, empty album, artist Ann, year 1999 gives Song (Ann, 1999). The result is always
        // wrapped in the listening_to string, even for a null track or empty text.
        String trackText = "";

        if (track != null) {
            String trackTitle = track.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasArtist)
                            trackTitle += ", " + trackArtist;

                        if (hasYear)
                            trackTitle += ", " + trackYear;
                    } else {
                        if (hasArtist) {
                            trackTitle += trackArtist;

                            if (hasYear)
                                trackTitle += ", " + trackYear;
                        } else if (hasYear)
                            trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }

                if (track.isShareableLink()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";

                    trackTitle += track.uri;
                }
                trackText = trackTitle;
            } else {
                // Without a title the URI stands alone, with no metadata and no parentheses.
                String trackUri = track.uri;

                if (trackUri != null && trackUri.length() > 0)
                    trackText = track.uri;
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /** Check for permission to write to external storage, then set the track as the given sound. */
    private void checkStoragePermission(int type, int trackIndex) {
        // Parking the request first lets onRequestPermissionsResult and the rationale dialog
        // finish it after the asynchronous prompt. The type doubles as the permission request
        // code, 1 to 3.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the storage permission the request stops here; setAsRingtone runs later from
        // onRequestPermissionsResult if the user grants it.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog asks first. Its OK starts the system prompt; Cancel, back or
            // any other button clears the parked request.
            if (shouldShowRationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives both buttons this listener, so the
                                // negative case arrives here too.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio549157.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
            return;
        }
        // The permission is already held, so the sound is set at once. Example: type 2 maps to
        // TYPE_NOTIFICATION. Any other type only clears the parked request.
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Attempt to load a cached JSON version of the playlist. */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist. The extra's name
        // gives the age in milliseconds, and 86400000 is 24 hours. The answer arrives in
        // PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent msgIntent = new Intent("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.LOAD",
                null,
                this,
                Audio549157_PlaylistManager.class);
        msgIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio549157_playlist.json");
        msgIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(msgIntent);
    }

    /**
     * Finishes an info lookup. The task references are dropped at once on the calling thread; then
     * the handler swaps the progress dialog for the info dialog on the main thread. When the
     * metadata is not the empty instance, the title gets the song title after two line breaks and
     * a five-line status block fills the Shoutcast field. Artist, album and year are always
     * blanked, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata meta) {
        // Getting track info finished, so clear the reference.
        statusTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 discards the progress dialog, so it is built anew for the
                    // next lookup.
                    removeDialog(3);

                    String infoText = "";

                    // The comparison is by reference, so only the shared empty instance counts as
                    // no metadata.
                    if (meta != null && meta != TrackMetadata.empty()) {
                        final String br = System.getProperty("line.separator");
                        trackInfoTitle = (meta.getSongTitle().length() > 0) ? track.title + br + br + meta.getSongTitle() : track.title;
                        infoText = getString(meta.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                                + getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, meta.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, meta.maxListeners) + br
                                + getString(R.string.metadata_bitrate, meta.bitrate);
                    } else
                        trackInfoTitle = track.title;

                    trackInfoShoutcast = infoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /** First step of showing new track info: the lookup is over and the last track's fields go. */
    void clearTrackInfoState() {
        // Unlike showTrackInfo, this shows nothing and leaves showingTrackInfo and the scroll
        // offset alone.
        statusTask = null;
        pendingTrackItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /** Pushes the track info fields into the track info dialog, once it has been created. */
    void updateTrackInfoViews() {
        // Calling onPrepareDialog directly refills the existing dialog's views. It has an effect
        // only while showingTrackInfo is true and the view exists.
        if (trackInfoDialog != null)
            onPrepareDialog(2, trackInfoDialog);
    }

    /** New track info starts scrolled to the top; the saved offset only survives recreation. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button with activeColor when shuffle is on and inactiveColor otherwise;
     * the sequential and default cases also reset the drawable to the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The local list is reshuffled every time SHUFFLE is chosen, so choosing it again gives a
        // new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                // The service copy is shuffled only when there is no local list or its order
                // differs from the local one. When both already agree, it keeps the order the
                // local shuffle produced.
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Persistent preference, stored as the enum name
        SharedPreferences prefs = getPrefs();

        // getShuffleMode parses this name back with valueOf, so stored names must remain valid
        // constant names.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // A null or empty message means no toast, as when the options menu changes the mode.
        if (toastMessage != null) {
            if (toastMessage.length() > 0)
                showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in activeColor, because the final SRC_IN filter
     * replaces the earlier primary-colour filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Also keeps the value in the preference file
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applied to the player and the local list, then persisted as REPEAT_MODE for
        // getRepeatMode to read back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Persistent preference, stored as the enum name
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0)
                showToast(toastMessage);
        }
    }

    // Show a standard confirmation dialog
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share positiveListener, which must switch on the button id; back or a touch
        // outside goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Show/hide the play/pause buttons appropriately. */
    private void updatePlayPauseButtons(boolean isApplicable) {
        // Passing false forces the play button visible. Passing true shows pause only when this
        // activity's playlist is the one in the player. Whenever both buttons exist, exactly one
        // is visible.
        boolean isPlaying = isApplicable && isPlayingCurrentList();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URI different from lastBadHtml; a null URI is never treated as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** Request system permission to write to Settings (for setting ringtone, for example). */
    private void checkWriteSettingsPermission(final int type, final int trackIndex) {
        // The request is parked in the fields because the settings screen returns through
        // onActivityResult with code 50, which resumes it.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int messageResource = R.string.write_settings_permission_request;
        String message = getString(messageResource);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // switch; the result comes back as request 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.P.Squaremusic.sansinternet"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Show a standard toast with the given message
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means there is no palette colour. activeColor then comes from the toolbar
     * theme's primary text colour, or stays as it was if the theme attribute is missing.
     * inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
     * colour derived from it. Shuffle and repeat icons are reset to inactiveColor, and regain
     * their mode colour only on the next updateShuffleIcon or updateRepeatIcon.
     */
    private void applyThemeColors(int swatch) {
        if (swatch == -1) {
            int resource = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

            if (resource != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.createThemedContext(this, resource));
            }
        } else {
            activeColor = swatch;
        }
        inactiveColor = activeColor;

        int inactiveResource = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

        if (inactiveResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, inactiveResource), activeColor);
        }

        ImageView playControl = (ImageView) findViewById(R.id.play);

        if (playControl != null)
            playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseControl = (ImageView) findViewById(R.id.pause);

        if (pauseControl != null)
            pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(activeColor);

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /** Set a given track as the ringtone, notification or alarm sound */
    private void setAsRingtone(int listIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and, for the ringtone type only, a phone radio. Each failure shows a long toast
        // naming the sound type or the problem.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(listIndex)) ? playlist.getItem(listIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (isMobileNetwork() || type != RingtoneManager.TYPE_RINGTONE) {
                    // Notification and alarm sounds pass regardless of the radio; a ringtone needs
                    // isMobileNetwork. SetRingtoneService receives the item, the playlist folder
                    // and the RingtoneManager type.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);

                    intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Moves the local cursor to the track. If the adapter has that item and the service is known,
     * it hands the playlist to the service and sends a play intent with the index. Clearing
     * trackTitleView makes the next refreshPlayerUi write the service's now-playing text. An
     * unbound service is bound with the same intent, and playerConnection refreshes the controls
     * on connect. Without a service nothing starts, although the cursor has moved.
     */
    private void playTrack(final int track) {
        // Make this track play in the activity and service
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        // recyclerView must already exist; onCreate sets it from the layout before any call can
        // reach here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio549157.this,
                    audioService.getClass());

            audioIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", track);
            startService(audioIntent);
            trackTitleView = null;

            if (!serviceBound) {
                // Bind the service
                bindRequested = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure correct buttons are shown; service is already connected and started
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /* Gets the name used for analytics events. */
    private static String getEventName() {
        // Always yields "audio_event".
        String referer = "Audio";

        return referer.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so only the three types used in this class may reach it.
     */
    private String getRingtoneTypeName(int type) {
        int messageResource;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageResource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageResource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageResource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageResource);
    }

    /**
     * Records the text in statusText even when the view cannot be found, so the saved state and
     * the no_track checks still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /** Ask the playlist manager to expand the playlist. */
    private void expandPlaylist() {
        // Gives the manager a playlist built with this list's id, the stored shuffle and repeat
        // modes and this class as owner, plus the four resource arrays to expand it from, and asks
        // it to save the result. PLAYLIST_EXPANDED later adopts the result and stops the refresh
        // indicator started below.
        Intent expandIntent = new Intent("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio549157_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio549157/playlist_991633_503402_549157";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();             // Current shuffle state
        playlistBuilder.repeatMode = getRepeatMode();               // Current repeat state
        playlistBuilder.ownerName = getClass().getName();

        Audio549157_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549157_track_files);
        expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549157_track_titles);
        expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549157_track_descriptions);
        expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549157_track_types);
        expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio549157_playlist.json");
        expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the progress indicator
        startRefreshing();
    }

    /** Set up or refresh the list adapter, then handle any pending auto-play. */
    private void setupAdapter() {
        // Without a RecyclerView nothing happens, including the auto-play handling.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio549157));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // Restores the first fully visible row saved by savePreferences; 0 when nothing was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // If the service is not connected yet, both auto-play requests stay set and
        // playerConnection serves them on connect.
        if (playlist != null && audioService != null) {
            // A requested track starts only when the player is stopped, or paused on another list.
            // A paused session of this same list, or anything playing, is left alone, and
            // autoPlayTrack is cleared either way. Example: paused on this list with AutoPlayTrack
            // 4 keeps the paused track and drops the request.
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Player idle? Start track now
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if (audioService.isPaused() && !isPlayingList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Player idle? Start track now
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused() && !isPlayingList)
                    playTrack(0);
            } else
                return;

            pendingAutoPlay = false;
        }
    }

    /** Get the app-level preferences shared across all audio player instances. */
    private SharedPreferences getPrefs() {
        // Unlike getPreferences(MODE_PRIVATE), which savePreferences and setupAdapter use for this
        // screen's list position, this file is opened by a fixed name.
        return getSharedPreferences("com.P.Squaremusic.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name wins, with OFF when none is stored. valueOf throws for a name that is
        // not a constant and otherwise returns non-null, so the playlist and service fallbacks are
        // reached only when getPrefs yields null.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored PLAYLIST_MODE first, SEQUENTIAL when none is
        // stored.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePreferences() {
        // Runs from onPause and before a refresh. findFirstCompletelyVisibleItemPosition returns
        // -1 when no row is fully visible, which is stored as 0. The player state and current
        // index are written too when a playlist exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            // Save state for possible restore
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /** Check if the playlist managed by this Activity is already the one the player is using.
     * @return true if this is the same playlist, false otherwise
     */
    private boolean isPlayingCurrentList() {
        // False when either side is missing; otherwise isSamePlaylist decides. The result gates
        // seeking, prev and next routing, the service broadcast receiver and the paused blink.
        boolean isPlayingList = audioService != null && playlist != null ?
                playlist.isSamePlaylist(audioService.getPlaylist()) :
                false;

        return isPlayingList;
    }

    private boolean canWriteSettings() {
        boolean canSet = true;

        // Below API 23, apps may write system settings without asking, so the permission screen is
        // skipped.
        if (Build.VERSION.SDK_INT >= 23)
            canSet = Settings.System.canWrite(this);
        return canSet;
    }

    // True if the device has a phone radio, or if that can't be determined
    private boolean isMobileNetwork() {
        // Any phone type other than PHONE_TYPE_NONE counts, and a missing TelephonyManager also
        // yields true.
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Start the refresh indicator, or remember to start it once the menu item exists. */
    private void startRefreshing() {
        // The action view replaces the refresh icon with the refresh_progress layout until
        // stopRefreshing clears it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);
        // Clearing the flag also cancels a start that was still waiting for the menu.
        startProgressWhenReady = false;
    }

    /** Hand the loaded playlist to the service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a service or a loaded list. A service with no playlist simply
        // receives the loaded one. A service playing something that neither matches the local list
        // nor is the same playlist as the loaded one is left untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // The service's index is kept only if that slot still holds the item being
                    // played. Otherwise the playing item is searched for in the loaded list by
                    // equality, then by URI. Example: index 2 no longer matches and the playing
                    // track's URI is at 5 in the loaded list, so the loaded cursor moves to 5; a
                    // result of -1 leaves the cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    // Preserve index
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(current.uri);
                        } else
                            index = -1;
                    }

                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded list takes over the service's player state, so it agrees with the
                // service on playing, paused or stopped.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void refreshPlayerUi() {
        // Finds the seek bar again on every call because onStop drops the cached one; without it
        // nothing is refreshed. When this list is in the player, the bar gets the duration as max,
        // times and title are filled, polling restarts while playing, and a seek listener is
        // installed. Otherwise the controls reset to zero, the title becomes no_track, blinking
        // stops, and the rows redraw so none stays highlighted.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentList()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // A title already set, such as an error message, is kept unless it is the no_track
                // placeholder or the view reference was just cleared by playTrack or onStop.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                String newText;

                if (position != -1) {
                    seekBar.setProgress(position);
                    newText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    newText = "0:00";
                }
                setCurrentTime(newText);

                int duration = audioService.getDuration();
                if (duration != -1)
                    newText = TimeFormatter.format(duration);
                else
                    newText = "0:00";
                setTotalTime(newText);

                // If playing, keep polling the position
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);

            // A new listener replaces the previous one on each refresh.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        // Seeking only affects the player when it is playing this list
                        if (isPlayingCurrentList())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // isPlaying is passed as isApplicable, so a player that is not playing shows the play
            // button here.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Not on this music stream now; reset display to initial state
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Make sure currently playing item is not highlighted
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    // Save the current playlist to its JSON file
    private void saveLocalPlaylist() {
        // The manager reads the playlist from its static slot, so setCurrentPlaylist must come
        // before the SAVE intent. The PLAYLIST_SAVED reply needs no handling in the receiver.
        Intent saveIntent = new Intent("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.action.SAVE", null,
                this, Audio549157_PlaylistManager.class);

        saveIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME",
                "Audio549157_playlist.json");
        Audio549157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlink() {
        // Without a time view nothing is stopped, and the blink runnable does nothing in that case
        // either.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Handle clicks on list items. */
    @Override
    public void onItemClick(int position) {
        // Invalid index, reject
        if (position < 0)
            return;

        // A row tap goes straight through playTrack; negative positions were rejected above.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu handling
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Can't build a menu if there's nothing there or you can't tell what it's a menu for.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Each item's group id names the operation (6 info, 1 ringtone, 2 notification, 3
            // alarm, 4 share) and its item id carries the track index; onContextItemSelected
            // decodes both.
            AudioItem entry = playlist.getItem(index);

            if (entry != null) {
                menu.setHeaderTitle(entry.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption) {
                // The ringtone entry appears only on devices with a phone radio, matching the rule
                // in setAsRingtone.
                if (isMobileNetwork()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationOption)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmOption)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareOption)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549157_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityAccess.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Handles the return from the write-settings screen.
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data Any data it returned
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check system write permissions if needed (not needed before API 23)
        if (requestCode == 50) {
            // Request 50 is the write-settings screen. If the switch is now on, the parked request
            // moves on to the storage permission check; otherwise it is dropped. Other request
            // codes go only to the superclass.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Dispatches on the view id. Every player action is sent as a startService intent
            // whose action string comes from the connected service, so nothing is sent before it
            // connects.
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play resumes at the local cursor. The service first receives this playlist, then
                // a play intent with the current index (0 without a playlist) and player type 0.
                if (audioService != null) {
                    // Update service copy of playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent audioIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio549157.this,
                            audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    audioIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio549157.this,
                            audioService.getClass());

                    startService(audioIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio549157.this,
                            audioService.getClass());

                    startService(audioIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the player only while it plays this list. Otherwise they
                // just move the local cursor and redraw the rows, without starting playback.
                if (isPlayingCurrentList()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Audio549157.this,
                            audioService.getClass());

                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio549157.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentList()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null,
                            Audio549157.this,
                            audioService.getClass());

                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio549157.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as the item id and the operation as the group id,
        // matching onCreateContextMenu.
        final int trackIndex = item.getItemId();

        // An item id of -1 cannot be a track index, so the item is left to the superclass.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        final int operationType = item.getGroupId();
        Intent intent = null;
        Intent messageIntent;

        // Groups 1 to 3 share one path. With write-settings access they go to the storage check;
        // otherwise they go to the write-settings request first. The group number is the type code
        // used through that whole chain.
        switch (operationType) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings())
                        checkStoragePermission(1, trackIndex);
                    else
                        checkWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings())
                        checkStoragePermission(2, trackIndex);
                    else
                        checkWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings())
                        checkStoragePermission(3, trackIndex);
                    else
                        checkWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:
                if (showShareOption) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);

                        if (track != null) {
                            // The description is sent as plain text with ACTION_SEND; empty text
                            // falls back to the station name.
                            String trackText = describeTrack(track);

                            if (trackText.length() == 0) {
                                String stationName = StationNames.getStationName(this, stationId);
                                trackText = getString(
                                        R.string.listening_to,
                                        stationName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        track.type.isLiveStream();
                        // The track must be parked before showDialog(3), because onPrepareDialog
                        // for that dialog reads pendingTrackItem to start the lookup and, finding
                        // none, only shows an error.
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    // Only remote, non-live tracks can be downloaded
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Queues a download that starts playback when finished. expectedId becomes
                        // the request code of the play PendingIntent handed to the cache service,
                        // and a second id keeps the playlist-load PendingIntent distinct.
                        // PendingIntents that differ only in their extras are otherwise treated as
                        // the same one.
                        int expectedId = IdGenerator.next();

                        Playlist download_playlist = playlist;
                        String track_title = track.title;
                        // The play intent names the playlist id, its manager prefix and an
                        // optional title, and carries the load PendingIntent for the saved JSON
                        // file.
                        intent = new Intent("com.P.Squaremusic.sansinternet.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);

                        if (download_playlist != null)
                            intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_ID", download_playlist.id);
                        intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio549157_PlaylistManager.getPrefix());

                        if (track_title != null && !track_title.isEmpty())
                            intent.putExtra("com.P.Squaremusic.sansinternet.extra.TITLE", track_title);

                        // Lets the service reload the playlist if needed
                        Intent followUp = Audio549157_PlaylistManager.createLoadIntent(this,
                                "Audio549157_playlist.json");

                        intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.next(),
                                        followUp,
                                        0
                                )
                        );

                        // Play request sent once the download finishes
                        PendingIntent callbackIntent = PendingIntent.getService(
                                this,
                                expectedId,
                                intent,
                                0
                        );

                        // A null PendingIntent ends the request with a toast, while returning true
                        // still consumes the menu item.
                        if (callbackIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }

                        // A bound cache service takes the download through a direct call with the
                        // callback; otherwise the same request goes as a DOWNLOAD intent with
                        // AUTOPLAY true.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri, false, true, callbackIntent);
                        } else {
                            // Cache service not bound; send the request by intent instead
                            messageIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            messageIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", track.uri);
                            messageIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY", true);
                            messageIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY_INTENT", callbackIntent);
                            this.startService(messageIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    // Downloads without auto-play, under the same rule as group 11: the track must
                    // be cacheable and not a live stream.
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            messageIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            messageIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", track.uri);
                            messageIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY", false);
                            startService(messageIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            case 15:
            case 14:
                // Both groups simply play the chosen track.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause only if this is the current track of the playing list
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    // Only the track currently playing from this list is affected. For any other
                    // row the item is consumed with no effect.
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    messageIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(messageIntent);
                }
                break;
            case 17:
                // Stop only if this is the current track of the playing list
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    messageIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(messageIntent);
                }
                break;
            case 18:
                // Rewinds a track. The current one of this list is sought to 0 in the player and
                // its saved progress reset; any other track only has its saved progress reset,
                // which needs the cache service. The rows redraw when something changed.
                if (audioService != null && playlist != null) {
                    boolean isChanged = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
                        isChanged = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
                        isChanged = true;
                    }

                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null) {
                        // Deletes the cached file through the bound cache service or, when
                        // unbound, with a DELETE intent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            messageIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            messageIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", track.uri);
                            startService(messageIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; every handled group returns true, even when
                // nothing could be done.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls stub is inflated before the buttons are looked up, the
        // RecyclerView and its layout manager exist before any setupAdapter call, and saved state
        // is restored before the playlist decision, which reads showingTrackInfo.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549157_activity_title);

        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);

        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps, on the inflated view, the id declared inside the music_controls layout.
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();

            if (inflated == null)
                placeholder.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Recycler view and adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler must be present in audio_main, or these calls throw; setHasFixedSize
        // declares that item changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so a new instance always takes the default station here.
        if (stationId == -1)
            stationId = StationNames.getDefaultStationId(this);

        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // trackInfoPending is true when the info dialog was showing or a lookup was parked. It
            // switches the max age passed to loadPlaylist below from 86400000 to 0.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key spelling must match onSaveInstanceState, as must every key read here.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();

        if (intent != null) {
            // AutoPlayTrack names a row to start once the list and service are ready; -1 means
            // none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist. Only on a fresh start are the expandable and refresh flags set.
        if (!Audio549157_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if we can expand the playlist, and set the expandability flag
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio549157_track_types,
                            R.array.Audio549157_track_files);

            // If playlist can be expanded, check to see if there's a cached playlist available
            if (playlistExpandable) {
                // An expandable list gets the refresh action, and its playlist arrives later as
                // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
                needRefreshAction = true;

                // Read cached playlist with a 24-hour expiration time, unless track info is being shown
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            // Otherwise, build the local playlist from the resource arrays
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes, so the adapter can be set up at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio549157/playlist_991633_503402_549157";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.loadFromResources(this,
                        R.array.Audio549157_track_files,
                        R.array.Audio549157_track_titles,
                        R.array.Audio549157_track_descriptions,
                        R.array.Audio549157_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();             // Current shuffle state
                resourceBuilder.repeatMode = getRepeatMode();               // Current repeat state
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();

                setupAdapter();
            }
        } else {
            // The playlist manager is already busy with this playlist
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio549157_track_types,
                                R.array.Audio549157_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh indicator now, or as soon as the menu exists.
            if (Audio549157_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume controls adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sample placement of a fixed position ad unit.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 means no palette swatch yet; onToolbarSwatchReady reapplies the colours when one
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog, built once and kept in trackInfoDialog and
        // trackInfoView. OK and cancel both clear showingTrackInfo, so state saved afterwards no
        // longer reports it open. Dialog 3 is an indeterminate progress dialog whose cancel stops
        // the lookup task.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                trackInfoDialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return trackInfoDialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the call and clear the pending item, prepare for next call
                        if (statusTask != null) {
                            // Cancel acts only while a task is recorded; removeDialog makes the
                            // next lookup build a fresh progress dialog.
                            statusTask.cancel(true);
                            statusTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With showShareAction the share item is forced into the action bar with the share icon;
        // without it the item is removed.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable lists, and a refresh that began before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Sample placement of a fixed position ad unit.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup task keeps its result from being delivered after destruction;
        // audioService is dropped and blinking stopped.
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        blinkController.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isProcessed = true;

        // goto_current_track only shows a toast. Refresh saves the list position, then expands the
        // playlist anew. The repeat items need a playlist or fall to the superclass. The shuffle
        // items change the mode and are then also passed to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio549157.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    isProcessed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    isProcessed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    isProcessed = false;
                break;
            case R.id.share:
                String shareText = "";

                // The share text prefers the service's now-playing text plus the link of its
                // current item. Without a track it describes the local current item, and with
                // nothing at all it names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();

                    if (statusText != null) {
                        if (statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, statusText);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareableLink()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    String stationName = StationNames.getStationName(this, stationId);

                    shareText = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isProcessed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isProcessed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio549157.this,
                            audioService.getClass());

                    startService(audioIntent);
                }
                break;
            default:
                isProcessed = false;
                break;
        }

        if (!isProcessed) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the list position current for setupAdapter on the next
        // start.
        super.onPause();
        savePreferences();
        retainedInstance = false;
    }

    /** Prepare a dialog for display. Called every time a dialog is shown. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is true and its view exists. Each
                // of five sections (artist, album, year, Shoutcast, description) shows its
                // heading, divider and text only when its field is non-empty, and an empty title
                // shows track_has_no_title.
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText((trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View div = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (div != null)
                            div.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.album_heading);
                    div = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (div != null)
                            div.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.year_heading);
                    div = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (div != null)
                            div.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    div = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (div != null)
                            div.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    line = trackInfoView.findViewById(R.id.description_heading);
                    div = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (div != null)
                            div.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll to trackInfoScrollY is posted so it runs after the
                                // new text has been laid out; the offset is 0 for new info and the
                                // saved value after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (div != null)
                            div.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // The lookup starts here each time the progress dialog is shown. A live stream
                // fetches stream metadata unless its URI equals lastBadHtml, a bundled asset is
                // read from the APK, and anything else gets a local lookup by URI. statusTask
                // keeps the running task so it can be cancelled.
                if (pendingTrackItem != null) {
                    // Live streams get their metadata from the stream; other tracks from the file.
                    final AudioItem track = pendingTrackItem;

                    if (track.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastBadHtml.
                        // Otherwise the dialog opens with empty metadata.
                        if (isNewHtml(track.uri)) {
                            pendingTrackItem = track;
                            MetadataFetchTask.TrackInfoListener callback = new Audio549157_MetadataTrackInfoListener(this, track);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);

                            statusTask = fetchTask;
                            fetchTask.execute(new String[] { track.uri });
                        } else {
                            showTrackInfo(track, TrackMetadata.empty());
                        }
                        break;
                    }

                    pendingTrackItem = track;
                    TrackInfoCallback trackCallback = new Audio549157_TrackInfoDialogCallback(this, track);

                    // Bundled assets are read from the APK
                    if (track.isAsset()) {
                        AssetLookupTask assetTask = new AssetLookupTask(trackCallback);

                        statusTask = assetTask;

                        try {
                            String trackPath = track.uri;
                            // Assets sit under the playlist folder when one is set. Example:
                            // folder music and URI a.mp3 open music/a.mp3, while an empty or
                            // missing folder opens a.mp3 itself.
                            String albumPath = (playlist != null) ? playlist.folder : null;
                            String assetPath = albumPath != null && !"".equals(albumPath)
                                    ? albumPath + "/" + trackPath : trackPath;

                            // openFd runs on the main thread and throws IOException when the asset
                            // cannot be opened, which the fallback below handles.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            // A missing asset clears the lookup and shows the item's own title
                            // and description instead. This is posted because it runs while the
                            // progress dialog is being shown.
                            e.printStackTrace();
                            statusTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio549157_TrackInfoFallbackRunnable(this, track));
                            }
                        }
                        break;
                    }

                    LocalLookupTask localTask = new LocalLookupTask(trackCallback);

                    statusTask = localTask;
                    localTask.execute(new String[] { track.uri });
                } else {
                    // There is nothing to look up, so the progress dialog is closed with a
                    // toast on the next handler turn.
                    if (handler != null) {
                        handler.post(new Audio549157_TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /** Check the menu items matching the current shuffle and repeat modes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                // Check the correct radio button for current mode
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ALL_TRACKS and ONE_TRACK checks the off item.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }

                MenuItem item = subMenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Callback for the result from requesting the storage permission. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types from checkStoragePermission. A grant sets the
        // parked track; a denial, or an empty result from an interrupted prompt, does nothing. The
        // parked request is cleared in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Called after {@link #onStop} when the current activity is being
     * re-displayed to the user (the user has navigated back to it).  It will
     * be followed by {@link #onStart}.
     *
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable list resyncs with the manager's stored status. After an
        // expansion it expands again; after a save it reloads the JSON file with a 24-hour age
        // limit; other states are left alone.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus state =
                    Audio549157_PlaylistManager.getStoredStatus(this);

            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /** This method is called after {@link #onStart} when the activity is
     * being re-initialized from a previously saved state, given here in
     * <var>state</var>.
     *
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        // The activity has become visible (it is now "resumed").
        super.onResume();
    }

    /** Remember that the activity is being retained across a configuration change. */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything onCreate restores is written here under the same keys. The info dialog's
        // scroll offset is read only while the dialog shows; otherwise the key is absent and
        // onCreate defaults it to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type, then binds the player with a START intent and player type 0
        // unless a binding exists or is pending. It also binds the cache service, registers three
        // local receivers for player, ringtone and playlist broadcasts, and refreshes the
        // controls. Each step has its own guard, so a repeated onStart registers nothing twice.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent(
                    "com.P.Squaremusic.sansinternet.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService; cacheBound also covers the gap before it connects.
        if (!cacheBound) {
            // The return value marks the binding as held even before cacheConnection is called.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register local receivers for playback status broadcasts
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED");

            stateFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter
                    = new IntentFilter("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // On a first start audioService is still null here, so the controls show their reset state
        // until playerConnection refreshes them.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        // Background work, bindings and receivers are then released in turn, the cached seek bar
        // and title view are dropped so the next start looks them up again, and the refresh
        // indicator is cleared.
        if (playlistExpandable && !Audio549157_PlaylistManager.isSavingOrExpanding(this)) {
            saveLocalPlaylist();
        }

        // Shut down any cache queries in progress
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stopping? Unbind
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but has not connected, which
            // bindRequested records.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up cached references to track-specific UI widgets
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int scrimColor) {
        // A header colour of -1 leaves the control bar background alone. The scrim colour becomes
        // the swatch for applyThemeColors, where -1 means use the theme colours.
        if (headerColor != -1) {
            toolbarColor = headerColor;

            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null)
                bar.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(scrimColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {}

    }

    /**
     * Handle callbacks from the Audio service, providing state and status code updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about a different playlist are ignored entirely, so another list's
            // playback never moves these controls.
            String intentAction = intent.getAction();

            // Not on this music stream now, no need to handle
            if (!isPlayingCurrentList())
                return;

            if ("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.STATE");
                intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                    // Playing refreshes the whole control set and stops the blink. Stopped zeroes
                    // the bar and time and blanks any real title. Paused starts the blink.
                    // Preparing shows the upcoming title together with the pause button.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A no_track placeholder stays; any other title is blanked.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                // Make sure currently playing item is highlighted
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // Positions from the service only move a seek bar that is already looked up.
                    int position = intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(intentAction)) {
                // Empty text becomes the no_track placeholder. While the player is stopped, new
                // text is blanked unless the title currently shows no_track. Example: stopped,
                // title Song A, new text Song B gives an empty title.
                String statusText = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.NOW_PLAYING_TEXT");

                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (Audio549157.this.statusText != null &&
                            !Audio549157.this.statusText.equals(getString(R.string.no_track)))
                        statusText = "";
                }
                setTrackTitle(statusText);
            } else if ("com.P.Squaremusic.sansinternet.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.ERROR_MESSAGE");

                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Receive messages about playlist loading, expanding, etc. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist takes the stored shuffle and repeat modes, is reconciled with the
            // service, shown, and written back to JSON. updateService is decided before the field
            // is replaced, so it compares the service's list with the previous local one. A
            // service holding no list, or the same playlist as before, then receives the new one.
            if ("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it has none or already plays this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Preserve the shuffle/repeat from the last time
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio549157_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    saveLocalPlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null) {
                        if (isPlayingCurrentList()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkController != null)
                                    blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, so it is expanded from the resources instead, which
                // also shows the refresh indicator.
                expandPlaylist();
            } else if ("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the playlist to the service if it has none or already plays this one
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Preserve the shuffle/repeat from the last time
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same adoption as PLAYLIST_LOADED but without the save, since expandPlaylist
                // already asked the manager to save. The refresh indicator stops even when no
                // playlist came back.
                Playlist loadedPlaylist = Audio549157_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.P.Squaremusic.sansinternet.Audio549157.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs action, which is stopping the indicator. The
                // status must name a PlaylistStatus constant, or valueOf throws.
                String statusValue = intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Brings the cache entries of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the pass reads; doInBackground dereferences it,
         * so it must be set before execute.
         */
        Audio549157 activity;

        CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly. For each track
            // with a cache entry, it reconciles the available flag and the DOWNLOADED status with
            // the file on disk. With the player bound it also starts queued downloads when
            // allowed, marks PLAYING or STREAMING entries other than the current track as STOPPED,
            // and sets the current track's status. The loop checks isCancelled between tracks.
            Playlist playlist = activity.playlist;
            boolean isChanged = false;

            if (playlist != null && activity.cacheService != null) {
                // When storage is unavailable, isExisting stays false, so every available entry
                // loses its flag and every DOWNLOADED entry drops to NONE.
                boolean isCacheReady = NetworkUtils.isStorageAvailable();
                boolean isDownloadable = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off this list the comparison is made against AudioItem.empty(), and
                    // isCurrentList is false anyway, so the status updates at the end of the loop
                    // do not run.
                    AudioItem currentTrack =
                            isCurrentList ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;
                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentTrack);

                        // 1. If this track is cached and...
                        if (activity.cacheService.containsEntry(itemUri)) {
                            // 2. ...is marked available...
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.available) {
                                boolean isExisting = false;

                                if (isCacheReady) {
                                    if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cacheFile = activity.cacheService.getCachePath(cacheItem.fileName);

                                        isExisting = (new File(cacheFile)).exists();
                                    }
                                }

                                // 3. ...but the file is not on disk...
                                if (!isExisting) {
                                    // 4. ...clear the available flag.
                                    activity.cacheService.setAvailable(itemUri, false);

                                    isChanged = true;
                                }
                            } else {
                                // 2. ...otherwise has status "downloaded"...
                                if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean isExisting = false;

                                    if (isCacheReady) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String cacheFile = activity.cacheService.getCachePath(cacheItem.fileName);

                                            isExisting = (new File(cacheFile)).exists();
                                        }
                                    }

                                    // 3. File present? Set "available"
                                    if (isExisting)
                                        activity.cacheService.setAvailable(itemUri, true);
                                        // 4. Otherwise, set "not cached".
                                    else
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheItemStatus.NONE);
                                    isChanged = true;
                                }
                            }

                            // The status read here drives the handling below. A QUEUED entry
                            // starts downloading only if auto-download is enabled and the track is
                            // cacheable and not live; otherwise a PLAYING or STREAMING entry may
                            // be reset.
                            CacheItem.CacheItemStatus status = cacheItem.status;

                            // Download queued files if downloads are allowed.
                            if (isDownloadable && status == CacheItem.CacheItemStatus.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            // Tracks no longer playing are marked stopped.
                            else if (status == CacheItem.CacheItemStatus.PLAYING ||
                                    status == CacheItem.CacheItemStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on anything but the current track of
                                // this list no longer matches the player and becomes STOPPED.
                                if (!isCurrentList || !isCurrentItem) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheItemStatus.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }

                        // Set cache status for currently playing track.
                        if (isCurrentList) {
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused. Any
                            // other player state leaves it unchanged.
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheItemStatus.STREAMING);
                                        isChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheItemStatus.PLAYING);
                                        isChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri,
                                            CacheItem.CacheItemStatus.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the player only the disk reconciliation runs; queued and play states
                    // are left as they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;
                        String itemUri = item.uri;

                        // 1. If this track is cached and...
                        if (activity.cacheService.containsEntry(itemUri)) {
                            // 2. ...is marked available...
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);
                            if (cacheItem.available) {
                                boolean isExisting = false;

                                if (isCacheReady) {
                                    if (activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        String cacheFile = activity.cacheService.getCachePath(cacheItem.fileName);

                                        isExisting = (new File(cacheFile)).exists();
                                    }
                                }

                                // 3. ...but the file is not on disk...
                                if (!isExisting) {
                                    // 4. ...clear the available flag.
                                    activity.cacheService.setAvailable(itemUri, false);

                                    isChanged = true;
                                }
                            } else {
                                // 2. ...otherwise has status "downloaded"...
                                if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean isExisting = false;

                                    if (isCacheReady) {
                                        if (activity.cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            String cacheFile = activity.cacheService.getCachePath(cacheItem.fileName);

                                            isExisting = (new File(cacheFile)).exists();
                                        }
                                    }

                                    // 3. File present? Set "available"
                                    if (isExisting)
                                        activity.cacheService.setAvailable(itemUri, true);
                                        // 4. Otherwise, set "not cached".
                                    else
                                        activity.cacheService.setStatus(itemUri,
                                                CacheItem.CacheItemStatus.NONE);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The Boolean result tells onPostExecute whether any entry changed.
            return new Boolean(isChanged);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean rowChanged = (Boolean) result;

            // The rows redraw on the main thread only after a pass that changed something and was
            // not cancelled.
            if (!isCancelled() && rowChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
