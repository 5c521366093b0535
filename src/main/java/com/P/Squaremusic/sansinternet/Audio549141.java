/*
 * Shows a fixed playlist of tracks and lets the user play, pause, skip, seek, shuffle and repeat
 * them through a bound playback service, with per-track actions for sounds, sharing, cache
 * downloads and a track info dialog. onCreate either builds the playlist straight from resource
 * arrays or asks a playlist manager service to load or expand it, and the result comes back as
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the playback and cache
 * services and registers three broadcast receivers, and onStop undoes all of it, so service-backed
 * work only happens between those two callbacks. Playback changes also arrive as broadcasts, while
 * refreshControls and a one-second progressUpdater keep the seek bar and time labels current.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the local playlist
 * and the service's playlist.
 */
package com.P.Squaremusic.sansinternet;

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
 * The activity implements the click interfaces itself, so the transport buttons route into onClick
 * and the playlist adapter's row taps route into onItemClick and onCreateContextMenu.
 */
public class Audio549141
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnItemClickListener,
                   PlaylistAdapter.OnItemLongClickListener {
  /**
   * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
   * background of the controls bar.
   */
  private int toolbarColor;

  /**
   * Static, so every instance shares one helper, which is used only to answer isParentReachable.
   */
  private static AndromoActivity.ActivityAccess activityAccess = new AndromoActivity.ActivityAccess();

  /**
   * -1 means not yet set; onCreate replaces it with StationNames.getDefaultStationId, and it is
   * passed to getStationName when share text falls back to the station name.
   */
  int defaultColor = -1;

  private static boolean firstRun = true;

  private Playlist playlist;

  /**
   * Last text given to setTrackTitle, even when no title view exists. Several branches compare it
   * with the no_track string to decide whether the title may be overwritten, and it is saved in
   * the instance state.
   */
  private String statusText;

  /**
   * Contents of the track info dialog (id 2). showTrackInfo fills them, clearTrackInfoState blanks
   * them, and they are saved and restored with the instance state so onPrepareDialog can
   * repopulate the dialog after a configuration change.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  private LocalBroadcastManager localBroadcastManager;
  private View trackInfoView;
  private Dialog trackInfoDialog;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True when the resource arrays describe a playlist that the manager service has to expand; this
   * gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the playlist and the service are ready, in
   * refreshAdapter or onServiceConnected; both places clear it after use.
   */
  private boolean autoExpandPending;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
   * can start the animation later; it is also saved across configuration changes.
   */
  private boolean refreshSpinning;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the playlist is
   * expandable.
   */
  private boolean needRefreshAction;

  /**
   * True while the track info dialog is open; the dialog's OK and cancel handlers reset it.
   */
  boolean showingTrackInfo;
  /**
   * Track whose info is being looked up; it is saved as a Parcelable so the lookup can be
   * restarted after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running lookup for the info dialog; it is cancelled when the progress dialog is cancelled or
   * the activity is destroyed.
   */
  CacheStatusTask pendingTask;
  /**
   * isNewHtml compares stream URIs with this value; it is saved and restored with the instance
   * state.
   */
  volatile String lastBadHtml;

  /**
   * Requested sound type (1 ringtone, 2 notification, 3 alarm) and playlist position, kept across
   * the permission dialogs and the system settings screen. -1 means nothing is pending. The type
   * doubles as the requestPermissions request code, so onRequestPermissionsResult can map the
   * result back to a sound type.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionSound = -1;

  private PlayerType streamType = PlayerType.STREAM;
  private Toast toast = null;

  /**
   * ARGB tints for the control icons, defaulting to mostly opaque white until applyToolbarColors
   * derives them from the toolbar theme or the swatch text color.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * serviceBound follows the connection callbacks, while serviceBindRequested is set as soon as
   * bindService is called. Checking both stops onStart from binding twice and lets onStop unbind
   * even if the connection has not been delivered yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /**
   * Feature switches read by onCreateContextMenu when adding items and by onContextItemSelected
   * before acting on them.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheApi cacheConnectionTask;
  private boolean cacheBound;

  /**
   * Each tick of the blink controller shows or hides the current time label and then flips
   * blinkVisible, so the label alternates while playback is paused. The null check covers ticks
   * before the label has been looked up.
   */
  private boolean blinkVisible = false;
  private BlinkController blinkTask =
          new BlinkController(new Runnable() {
            @Override
            public void run() {
              if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
              }
            }
          });

  private SeekBar seekBar;
  /**
   * Created with the activity on the main thread, so runnables posted from lookup callbacks update
   * dialogs and fields on the UI thread.
   */
  private final Handler handler = new Handler();

  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
   * reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingConfig;

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio549141_activity_title);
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
  protected boolean isParentReachable() {
    // Delegates to the shared helper, passing this activity and the "material" tag.
    return activityAccess.isParentReachable(Audio549141.this, "material");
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means the swatch supplied no color, so the controls bar keeps its current background; the
    // text color still goes to applyToolbarColors, which treats -1 as "use the theme".
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private static String getEventName() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is true and the
   * service holds this playlist, so another playlist playing in the service still shows the play
   * button here. The buttons are looked up once and cached.
   */
  private void updatePlayButtons(boolean playing) {
    boolean thisPlaylist = playing && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (thisPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (thisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles playback broadcasts from the audio service. Every broadcast is ignored unless the
   * service currently holds this playlist, so playback started from another screen never moves
   * these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
      final String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.STATE");
        int playerTypeOrdinal =
                intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);

        // The extra must carry the exact name of a PlayerState; valueOf throws on a null or
        // unknown name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
        switch (state) {
          // A new track is starting: show its title, switch to the pause button, end any paused
          // blinking and reset the position to 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Playing: {
            refreshControls();
            updatePlayButtons(true);
            stopBlinking();
            break;
          }
          // Paused: show the play button and start blinking the current time until playback
          // resumes or stops.
          case Paused: {
            updatePlayButtons(false);
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;
          }
          case Stopped: {
            // onStop clears the cached seek bar, so it is looked up again here before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlinking();

            // The title is cleared on stop unless it already shows the no_track message, which is
            // kept.
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
        }

        // Rows may show per-track play state, so the whole list is redrawn after any state change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position uses the same units as getDuration, which refreshControls sets as the
          // seek bar maximum, so it can be written straight into the progress.
          final int seekPosition =
                  intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }

      } else if ("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
                intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows no_track. When the service is stopped and the title is not
        // no_track, the title is blanked instead, matching the Stopped branch above.
        if ((nowPlayingText == null) ||
                (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null) &&
                (audioService.getState() == AudioService.PlayerState.Stopped) &&
                (statusText != null) &&
                !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);

      } else if ("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.P.Squaremusic.sansinternet.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.ERROR_MESSAGE");
        // An error message replaces the title; a missing message leaves the title unchanged.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Reacts to the playlist manager service's broadcasts: loaded, not loaded, expanded, saved and
   * error.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the playlist field is replaced, so it compares the service's playlist
        // with the old one. It is true when the service has no playlist or holds the same one, and
        // then the loaded playlist is pushed to the service again below with its start position
        // reset.
        boolean stopService = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        // The saved preferences win over whatever modes the loaded playlist carried.
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        final Playlist loadedPlaylist = Audio549141_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          // Sync with the service before rebuilding the adapter, so the service's current track is
          // carried into the loaded playlist first.
          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // Writes the loaded playlist back through the manager service to the json file.
          savePlaylist();
          if (stopService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();

          // If the service holds this playlist and is paused, the time label starts blinking
          // again, just as onServiceConnected does.
          if ((audioService != null) && isPlayingThisPlaylist() &&
                  (audioService.getState() == AudioService.PlayerState.Paused)) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }

      } else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved could be loaded, so the playlist is rebuilt from the resource arrays; the
        // manager answers with PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();

      } else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as PLAYLIST_LOADED, except no save (expandPlaylist already asked the manager
        // to save after expanding) and no refreshControls. The spinner stops even when no playlist
        // came back.
        boolean stopService = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        final Playlist loadedPlaylist = Audio549141_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (stopService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();

      } else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus, since valueOf throws on an unknown name.
        // Only an expansion error stops the refresh spinner; load and save errors are ignored.
        final String statusName =
                intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: {
            }
          }
        }
      }
    }
  }

  // Hands the freshly loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    if ((audioService != null) &&
            (loadedPlaylist != null)) {
      // When the service has no playlist yet, this block is skipped and the loaded playlist is
      // simply handed over at the end.
      final Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.ensureInitialized();

        // Callers assign the loaded playlist to the playlist field first, so this compares the
        // service's playlist with the loaded one. If they do not match and are not even the same
        // playlist, the service keeps playing its own list and is left untouched.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // The service's index is kept unless it is -1 or points at a different item than the
          // service is playing. In that case the item is searched for in the loaded list, first as
          // an item and then by URI. For example, if the service says index 3 but that track is
          // now at 5 in the loaded list, indexOf returns 5.
          int currentPlaylistTrack = currentPlaylist.getCurrentIndex();
          if ((currentPlaylistTrack == -1) ||
                  !AudioItem.areSame(currentPlaylist.getItem(currentPlaylistTrack),
                          audioService.getCurrentItem())) {
            final AudioItem currentAudioItem = audioService.getCurrentItem();
            int realCurrentTrack;
            if (currentAudioItem != null) {
              realCurrentTrack =
                      loadedPlaylist.indexOf(currentAudioItem);
              if (realCurrentTrack == -1) {
                realCurrentTrack =
                        loadedPlaylist.indexOfUri(currentAudioItem.uri);
              }
            } else {
              realCurrentTrack = -1;
            }
            currentPlaylistTrack = realCurrentTrack;
          }
          // An index of -1 or one outside the loaded list leaves the loaded playlist's own current
          // index alone.
          if (loadedPlaylist.isValidIndex(currentPlaylistTrack)) {
            loadedPlaylist.setCurrentIndex(currentPlaylistTrack);
          }
        }
        // The loaded playlist takes over the service's player state so that rows and saved state
        // show what is actually playing.
        loadedPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Background pass that reconciles each track's cache entry with the files on storage and with
   * live playback state. It returns whether any entry changed so onPostExecute can redraw the
   * list. doInBackground dereferences the activity field, so it must be assigned before execute.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio549141 activity;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
      boolean gotNewUris = false;
      // Nothing is done without a playlist and a bound cache service.
      if ((activity.playlist != null) && (activity.audioCacheService != null)) {
        // Storage availability is folded into every file-exists test below, so with no storage
        // every available entry counts as missing.
        boolean wifiAvailable = NetworkUtils.isStorageAvailable();
        boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service holds this playlist, its current item is the track being played;
          // otherwise an empty item stands in so that isSameTrack matches no row.
          final boolean forActivePlaylist =
                  (activity.playlist != null) &&
                          activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          final AudioItem originalAudioItem =
                  forActivePlaylist ? activity.audioService.getCurrentItem() :
                          AudioItem.empty();
          final int n = activity.playlist.size();

          // The loop checks isCancelled on each pass, so onStop's cancel ends it early.
          for (int i = 0; (i < n) && !isCancelled(); ++i) {
            final AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }
            final String uri = playlistItem.uri;
            final boolean isOriginalAudioItem =
                    playlistItem.isSameTrack(originalAudioItem);
            if (activity.audioCacheService.containsEntry(uri)) {
              final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.available) {
                // The cached file only counts as present when storage is available, the entry has a
                // non-empty file name, and the file exists under the cache path. When this is
                // false, an available entry is marked unavailable.
                boolean cacheFileExists =
                        wifiAvailable &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                        .exists());
                if (!cacheFileExists) {
                  activity.audioCacheService.setAvailable(uri, false);
                  gotNewUris = true;
                }
              } else {
                // Not marked available but recorded as downloaded: if the file exists the entry
                // becomes available, otherwise its status is reset to NONE. Either way the list
                // needs redrawing.
                if (cacheItem.status ==
                        CacheItem.CacheItemStatus.DOWNLOADED) {
                  boolean cacheFileExists =
                          wifiAvailable &&
                                  (activity.audioCacheService != null) &&
                                  (cacheItem.fileName != null) &&
                                  (cacheItem.fileName.length() > 0) &&
                                  (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                          .exists());

                  if (cacheFileExists) {
                    activity.audioCacheService.setAvailable(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(
                            uri,
                            CacheItem.CacheItemStatus.NONE);
                  }
                  gotNewUris = true;
                }
              }

              final CacheItem.CacheItemStatus status = cacheItem.status;
              // Queued entries are downloaded only when auto-download is on, and never for items
              // that are not cacheable or are live streams. Entries still marked playing or
              // streaming that are not the service's current track in this playlist are reset to
              // STOPPED.
              if ((autoDownloadEnabled) &&
                      (status == CacheItem.CacheItemStatus.QUEUED)) {
                if (!playlistItem.isCacheable() || playlistItem.type.isLiveStream()) {
                  // Don't auto-download live streams.
                } else {
                  activity.audioCacheService.download(playlistItem.uri);
                }

              } else if (((status == CacheItem.CacheItemStatus.PLAYING) ||
                      (status == CacheItem.CacheItemStatus.STREAMING)) &&
                      (!forActivePlaylist || !isOriginalAudioItem)) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                gotNewUris = true;

              }
            }

            // The service's current track always gets its status from the service (STREAMING,
            // PLAYING or PAUSED), even if it has no cache entry yet.
            if (forActivePlaylist && isOriginalAudioItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                }
                gotNewUris = true;

              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                gotNewUris = true;
              }
            }
          }

        } else {
          // Without a playback service only file availability is reconciled. The continue
          // statements skip the change flag for entries that needed no update.
          final int n = activity.playlist.size();
          for (int i = 0; (i < n) && !isCancelled(); ++i) {
            final AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem == null) {
              continue;
            }
            final String uri = playlistItem.uri;
            if (activity.audioCacheService.containsEntry(uri)) {
              final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
              if (cacheItem.available) {
                boolean cacheFileExists =
                        wifiAvailable &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                        .exists());
                if (!cacheFileExists) {
                  activity.audioCacheService.setAvailable(uri, false);
                } else {
                  continue;
                }
              } else if (cacheItem.status ==
                      CacheItem.CacheItemStatus.DOWNLOADED) {
                boolean cacheFileExists =
                        wifiAvailable &&
                                (activity.audioCacheService != null) &&
                                (cacheItem.fileName != null) &&
                                (cacheItem.fileName.length() > 0) &&
                                (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))
                                        .exists());
                if (cacheFileExists) {
                  activity.audioCacheService.setAvailable(uri, true);
                } else {
                  activity.audioCacheService.setStatus(
                          uri,
                          CacheItem.CacheItemStatus.NONE);
                }
              } else {
                continue;
              }
              gotNewUris = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(gotNewUris);
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task leaves the UI alone, and the list is redrawn only when some entry
      // changed.
      final boolean gotNewUris = ((Boolean) result).booleanValue();
      if (!isCancelled()) {
        if (gotNewUris && (activity.recyclerView != null)) {
          final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      // The binder is the app's LocalBinder, and the service instance is read from its reference.
      audioService = (AudioService)
              ((LocalBinder) binder).serviceReference.get();
      serviceBound = true;

      // The service is now known, so the seek bar, times, title and buttons are rebuilt from its
      // state.
      refreshControls();

      if ((audioService != null) && isPlayingThisPlaylist() &&
              (audioService.getState() == AudioService.PlayerState.Paused)) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }

      // If the service already holds a non-empty copy of this playlist, the activity adopts the
      // service's object so both share one current index and order. If the service's playlist is
      // missing or empty, this activity's playlist is handed over instead. A different non-empty
      // playlist in the service is left alone.
      if ((playlist != null) &&
              (audioService != null)) {
        final Playlist currentPlaylist = audioService.getPlaylist();
        if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(currentPlaylist)) {
            playlist = currentPlaylist;
            audioService.startPosition = 0;
            audioService.setKeepPosition(false);

            final PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setKeepPosition(false);
        }

        // A track requested by the launching intent takes priority over the auto-expand request,
        // and each is consumed once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoExpandPending = false;
        } else if (autoExpandPending) {
          playTrackAt(0);
          autoExpandPending = false;
        }
      }

      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      // Only the flag is cleared; the audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
      // The cache service switches to the shared cache file first and then merges in this screen's
      // own cache file.
      audioCacheService = (AudioCacheService)
              ((LocalBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeCache("Audio549141_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
      cacheBound = false;
      cacheConnectionTask = null;
    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is pinned as an always-visible action when enabled. The refresh item is kept only when
    // the playlist is expandable, and a spin requested before the menu existed starts now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the saved modes; any repeat mode other than ALL_TRACKS
    // or ONE_TRACK checks "off".
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem =
                subMenu.findItem((getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        int repeatModeId = R.id.repeat_mode_off;
        switch (savedRepeatMode) {
          case ALL_TRACKS: {
            repeatModeId = R.id.repeat_mode_all;
            break;
          }
          case ONE_TRACK: {
            repeatModeId = R.id.repeat_mode_single;
            break;
          }
          default: {
          }
        }
        MenuItem modeItem = subMenu.findItem(repeatModeId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  private boolean isTelephonyAvailable() {
    // A missing telephony manager counts as available; only a device reporting PHONE_TYPE_NONE is
    // treated as having no phone.
    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Items handled here set matched and return true. The shuffle items leave matched false, so
    // their result comes from the superclass. The repeat items count as handled only when a
    // playlist exists.
    boolean matched = false;
    switch (id) {
      case R.id.goto_current_track: {
        // This item only shows the no_current_track toast.
        Toast.makeText(
                Audio549141.this,
                R.string.no_current_track,
                Toast.LENGTH_LONG).show();
        matched = true;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          matched = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          matched = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          matched = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
                  null,
                  Audio549141.this,
                  audioService.getClass());
          startService(stopIntent);
        }
        matched = true;
        break;
      }
      case R.id.refresh: {
        // Refresh stores the list scroll position and state first, then rebuilds the playlist from
        // resources; the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        matched = true;
        break;
      }
      case R.id.share: {
        StringBuilder builder = new StringBuilder();
        // Share text comes from the service's current track when it has one: the listening_to text
        // plus, for shareable links, a space and the URI. Otherwise it comes from the playlist's
        // current item through describeItem. If both give nothing, the station-name fallback below
        // is used.
        if ((audioService != null) && audioService.hasTrack()) {
          String nowPlayingText =
                  (audioService != null) ? audioService.getNowPlayingText() : null;
          boolean validText = (nowPlayingText != null) &&
                  (nowPlayingText.length() > 0) &&
                  !nowPlayingText.equals(getString(R.string.no_track));
          if (validText) {
            builder.append(getString(R.string.listening_to, nowPlayingText));
          }
          AudioItem audioItem =
                  (audioService != null) ? audioService.getCurrentItem() : null;
          if ((audioItem != null) && audioItem.isShareableLink()) {
            if (builder.length() > 0) {
              builder.append(' ');
            }
            builder.append(audioItem.uri);
          }
        } else if ((playlist != null) &&
                (playlist.getCurrentIndex() != -1)) {
          AudioItem playlistItem = (playlist != null) ? playlist.getCurrentItem() : null;
          String text = describeItem(playlistItem);
          if (text.length() > 0) {
            builder.append(text);
          }
        }
        String sharedText;
        if (builder.length() > 0) {
          sharedText = builder.toString();
        } else {
          sharedText = getString(R.string.listening_to, StationNames.getStationName(this, defaultColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(sendIntent);
        matched = true;
        break;
      }
    }
    if (!matched) {
      boolean ret = super.onOptionsItemSelected(item);
      if (!ret) {
        return false;
      }
    }
    return true;
  }

  private boolean canWriteSettings() {
    // Before API 23 writing system settings needs no runtime grant, so the check passes.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(Audio549141.this) : true;
  }

  /**
   * Stores the pending request and asks for confirmation. OK opens the system write-settings
   * screen for this package with request code 50, which onActivityResult handles. Cancel,
   * dismissal or any other button clears the pending request.
   */
  private void requestWriteSettingsAndSetSound(int type,
                                               final int position) {
    pendingPermissionType = type;
    pendingPermissionSound = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent requestPermissionIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI is built from this class's Java package name.
                    String pkg = Audio549141.class.getPackage().getName();
                    requestPermissionIntent.setData(Uri.parse("package:" + pkg));
                    startActivityForResult(requestPermissionIntent, 50);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingPermissionType = -1;
                    pendingPermissionSound = -1;
                    break;
                  }
                  default: {
                    pendingPermissionType = -1;
                    pendingPermissionSound = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionSound = -1;
              }
            });
  }

  /**
   * A color of -1 means "take the primary text color of the toolbar theme"; any other value is
   * used as the active color. The inactive color is the theme's secondary text color derived from
   * the active one, or the active color if no toolbar theme is set.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarTheme =
              ThemeUtils.getResourceIdFromAttr(Audio549141.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themedContext = ThemeUtils.createThemedContext(Audio549141.this, toolbarTheme);
        activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
      }
    } else {
      activeColor = color;
    }

    inactiveColor = activeColor;
    {
      int toolbarTheme =
              ThemeUtils.getResourceIdFromAttr(Audio549141.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        Context themedContext = ThemeUtils.createThemedContext(Audio549141.this, toolbarTheme);
        inactiveColor =
                ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
      }
    }

    final ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(activeColor);
    }
    final TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(activeColor);
    }
    final ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // The mode indicators start with the inactive tint; updateShuffleIndicator and
    // updateRepeatIndicator switch them to the active tint when a mode is on.
    final ImageView shuffleIndicator =
            (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(activeColor);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each item's id is the row position and its group id encodes the action (6 track info, 1
    // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. Positions
    // outside the playlist get no menu.
    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone item is offered only on devices with telephony.
    if (ringtoneMenuEnabled && isTelephonyAvailable()) {
      menu.add(
              1, position, Menu.NONE,
              R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      menu.add(
              2, position, Menu.NONE,
              R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      menu.add(
              3, position, Menu.NONE,
              R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(
              4, position, Menu.NONE,
              R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row that is no longer bound, are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Moves the playlist cursor, then asks the service to play the row at that position. Nothing is
   * sent when the adapter has no item there or the service reference is missing.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem =
            (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
    if ((audioItem != null) && (audioService != null)) {
      // The service gets this playlist from the start of the track; setKeepPosition(false) stops
      // it from carrying over a saved position.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setKeepPosition(false);
      Intent playIntent =
              new Intent(audioService.getPlayAction(), null,
                      Audio549141.this,
                      audioService.getClass());
      playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Clearing the cached title view makes refreshControls overwrite the title with the new
      // track's text, and setTrackTitle looks the view up again.
      trackTitleView = null;
      // A retained service reference can exist while unbound, for example after onStop, so the
      // service is bound again and onServiceConnected will refresh the controls.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshControls();
      }
    }
  }

  private void stopBlinking() {
    // Stops the blink only once the time label exists, and forces it visible so it cannot stay
    // hidden halfway through a blink.
    if (blinkTask != null) {
      if (timeCurrentView != null) {
        blinkTask.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The seek bar is looked up again on every call because onStop drops it. It is enabled only when
   * the service holds this playlist; otherwise every control is reset to 0:00 and the no_track
   * title.
   */
  private void refreshControls() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if ((audioService != null) && isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar range is the track duration, so positions from the service and from
          // POSITION_CHANGED broadcasts map directly onto it.
          this.seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view has not been cached, no title has been set,
          // or it still shows no_track, so an error message or custom text is kept.
          if ((trackTitleView == null) ||
                  (statusText == null) ||
                  statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          final int currentPosition = audioService.getCurrentPosition();
          String time;
          // -1 means the service does not know the position yet, and it shows as 0:00. For
          // example, 65000 from the service becomes TimeFormatter's text for it, while -1 gives
          // progress 0.
          if (currentPosition != -1) {
            this.seekBar.setProgress(currentPosition);
            time = TimeFormatter.format(currentPosition);
          } else {
            this.seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          time =
                  (duration != -1) ?
                          TimeFormatter.format(duration) :
                          "0:00";
          setTotalTime(time);
          // Starts the one-second progress loop only while audio is actually playing.
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user seek, and only when the service holds this playlist; the time
            // label follows the thumb either way.
            if (fromUser && (audioService != null)) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        final boolean playing = audioService.isPlaying();
        updatePlayButtons(playing);
      } else {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");

        setTrackTitle(getString(R.string.no_track));

        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Reposts itself every 1000 ms for as long as the service reports playing, so the loop ends by
   * itself on pause or stop. A -1 position is passed to setProgress, which clamps it to 0, and the
   * label shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          if ((audioService != null) && (seekBar != null)) {
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
              seekBar.setProgress(currentPosition);
              setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
              seekBar.setProgress(currentPosition);
              setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    }
  };

  /**
   * statusText is updated even if the title view cannot be found, so later checks and the saved
   * state still see the text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Asks the manager service to rebuild the playlist from the track resource arrays. The manager
   * reads the empty playlist built here (id, modes and owner) from its static current-playlist
   * slot, which is why it is set before the service starts. The result arrives as
   * PLAYLIST_EXPANDED or ERROR, and the manager saves the expanded list to the json file.
   */
  private void expandPlaylist() {
    Intent expandIntent =
            new Intent("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Audio549141_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    // The same id string that onCreate uses for the playlist built directly from resources.
    playlistBuilder.id = "Audio549141/playlist_991633_503402_549141";
    playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getSavedShuffleMode();
    playlistBuilder.repeatMode = getSavedRepeatMode();
    playlistBuilder.ownerName = this.getClass().getName();
    Playlist playlist = playlistBuilder.build();
    Audio549141_PlaylistManager.setCurrentPlaylist(playlist);
    expandIntent.putExtra(
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio549141_track_files);
    expandIntent.putExtra(
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio549141_track_titles);
    expandIntent.putExtra(
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio549141_track_descriptions);
    expandIntent.putExtra(
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio549141_track_types);
    expandIntent.putExtra(
            "com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME",
            "Audio549141_playlist.json");
    expandIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * The manager saves whatever playlist is in its static slot, so this activity's playlist is
   * placed there before the save request starts.
   */
  private void savePlaylist() {
    Intent saveIntent =
            new Intent("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.SAVE",
                    null,
                    Audio549141.this,
                    Audio549141_PlaylistManager.class);
    saveIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549141_playlist.json");
    Audio549141_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as its click and long-click listener;
    // later calls only swap the playlist into the existing adapter.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
              new PlaylistAdapter(
                      Audio549141.this,
                      this,
                      Audio549141.this,
                      playlist,
                      R.layout.audio_list_row_audio549141));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // The scroll position comes from the activity's private preferences, where savePlaybackState
    // writes listIndex; the modes live in the separate getPrefs file.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play starts only when the service is stopped, or paused on a different playlist, so it
    // never interrupts playback of this list. autoPlayTrack is consumed even when nothing starts.
    if ((playlist != null) &&
            (audioService != null)) {
      if (autoPlayTrack >= 0) {
        final boolean isPlayingLoaded =
                playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingLoaded)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoExpandPending) {
        final boolean isPlayingLoaded =
                playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingLoaded)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      autoExpandPending = false;
    }
  }

  /**
   * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF. A stored name that is
   * not a RepeatMode makes valueOf throw. The fallback chain (playlist, then service, then OFF)
   * runs only when getPrefs returns null.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode =
            (prefs != null) ?
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    "REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same scheme as getSavedRepeatMode, using the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    final SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode =
            (prefs != null) ?
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private SharedPreferences getPrefs() {
    // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, shared by any activity that
    // opens the same name.
    return getSharedPreferences("com.P.Squaremusic.sansinternet.AudioActivity",
            Context.MODE_PRIVATE);
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first fully visible row becomes the saved scroll position; -1 (an empty list or no
      // fully visible row) is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);

          if (playlist != null) {
            // The player state and current index are saved only when a playlist exists; commit
            // writes synchronously before onPause returns.
            prefsEditor.putString(
                    "playerState",
                    playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          prefsEditor.commit();
        }
      }
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True whenever the service holds this playlist, including while it is paused or stopped; it
    // does not check that audio is playing.
    return (audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void startRefreshAnimation() {
    // Before the menu exists, the request is only recorded in refreshSpinning, and
    // onCreateOptionsMenu starts the animation later. Once shown, the flag is cleared.
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int viewId = view.getId();
      // Play hands this playlist to the service and starts it at the playlist's current index, or
      // 0 with no playlist, using player type 0.
      if (viewId == R.id.play) {
        if (this.audioService != null) {
          audioService.setPlaylist(playlist);

          audioService.startPosition = 0;

          Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Audio549141.this,
                    audioService.getClass());
          intent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX",
                  (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra(
                    "com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE",
                    0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (this.audioService != null) {
          Intent intent = new Intent(
                    this.audioService.getPauseAction(), null,
                    Audio549141.this,
                    this.audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.stop) {
        if (this.audioService != null) {
          Intent intent = new Intent(
                    this.audioService.getStopAction(), null,
                    Audio549141.this,
                    this.audioService.getClass());
          startService(intent);
        }
      } else if (viewId == R.id.prev) {
        // Prev and next go to the service while it holds this playlist. Otherwise only the local
        // cursor moves and the list is redrawn, with a toast if there is no playlist.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(
                      this.audioService.getPreviousAction(), null,
                      Audio549141.this,
                      this.audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio549141.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(
                      this.audioService.getNextAction(), null,
                      Audio549141.this,
                      this.audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Audio549141.this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
        Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
        String message;
        if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          message = getString(R.string.audio_shuffle_is_on);
          savedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
          setShuffleMode(savedShuffleMode, message);
        } else {
          message = getString(R.string.audio_shuffle_is_off);
          savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          setShuffleMode(savedShuffleMode, message);
        }
      } else if (viewId == R.id.indicator_repeat) {
        final Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
        String message;
        // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
        // new mode.
        switch (savedRepeatMode) {
          case OFF: {
            message = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            break;
          }
          case ONE_TRACK: {
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            break;
          }
          case ALL_TRACKS: {
            message = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, message);
            break;
          }
          default: {
          }
        }
      }
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    final ImageView indicator =
            (ImageView) findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      // The empty default has no break, so an unlisted mode falls through to the SEQUENTIAL
      // branch. SHUFFLE changes only the tint and keeps the current drawable.
      switch (mode) {
        default: {
        }
        case SEQUENTIAL: {
          indicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void setShuffleMode(final Playlist.ShuffleMode mode,
                              final String message) {
    // The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist is
    // reshuffled only when its order differs from the local one; when onServiceConnected adopted
    // the service's object both are the same, which prevents a second shuffle.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist loadedPlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;
    if (loadedPlaylist != null) {
      loadedPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needsShuffle =
                (playlist != null) ?
                        !loadedPlaylist.hasSameOrder(playlist) : true;
        if (needsShuffle) {
          loadedPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // The mode is persisted under PLAYLIST_MODE, which getSavedShuffleMode and later playlist
    // builds read back.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) &&
            (message.length() > 0)) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    final ImageView indicator =
            (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      // As with shuffle, an unlisted mode falls through to OFF. OFF uses the inactive tint, and
      // ONE_TRACK and ALL_TRACKS both end with the active tint, differing only in icon.
      switch (mode) {
        default: {
        }
        case OFF: {
          indicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          indicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_black_24dp));
          final int activeRepeatAllModeColor =
                  ThemeUtils.resolveColor(Audio549141.this, R.attr.colorPrimary);
          indicator.setColorFilter(activeRepeatAllModeColor);
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          indicator.setImageDrawable(
                  getResources().getDrawable(
                          R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void setRepeatMode(final Playlist.RepeatMode mode,
                             final String message) {
    // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
    // preference, in that order, followed by an optional toast.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) &&
            (message.length() > 0)) {
      showToast(message);
    }
  }

  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      // One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void showConfirmDialog(String confirmString,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
    // The same click listener serves OK and Cancel; it tells them apart by the button constant it
    // receives.
    new AlertDialog.Builder(this)
            .setMessage(confirmString)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
  }

  /**
   * Returns true only when the storage permission is already granted. Otherwise it shows a
   * rationale dialog or requests the permission directly, in both cases using
   * pendingPermissionType as the request code, and returns false; the outcome arrives in
   * onRequestPermissionsResult.
   */
  private Boolean verifyStoragePermissions() {
    int permission = ContextCompat
            .checkSelfPermission(Audio549141.this,
            "android.permission.WRITE_EXTERNAL_STORAGE");

    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
              this,
              "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(
                                Audio549141.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                pendingPermissionType);
                        break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionSound = -1;
                        break;
                      }
                      default: {
                        pendingPermissionType = -1;
                        pendingPermissionSound = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingPermissionSound = -1;
                  }
                });

        return false;
      } else {
        ActivityCompat.requestPermissions(
                Audio549141.this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                pendingPermissionType);

        return false;
      }
    }

    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
                                         int[] grantResults) {
    // Request codes 1, 2 and 3 are the sound types passed through pendingPermissionType. When the
    // grant succeeds, the stored position is set as the matching sound. Pending state is cleared
    // afterwards whatever the outcome.
    switch (requestCode) {
      case 1: {
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if ((grantResults.length > 0) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionType = -1;
    pendingPermissionSound = -1;
  }

  private void setSoundWithPermission(int type, int position) {
    // The pending values are stored before the check because verifyStoragePermissions may defer
    // the work to a dialog or to onRequestPermissionsResult.
    pendingPermissionType = type;
    pendingPermissionSound = position;

    if (!verifyStoragePermissions()) {
      return;
    }

    switch (type) {
      case 1: {
        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setAsSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      default: {
      }
    }

    pendingPermissionType = -1;
    pendingPermissionSound = -1;
  }

  private boolean isNewHtml(String html) {
    // False for null or for the same string as lastBadHtml; any other value counts as new.
    return (html != null) && !html.equals(lastBadHtml);
  }

  private void setAsSound(int position, int type) {
    // Every sound change needs mounted external storage. Live streams and, on devices without
    // telephony, ringtones are refused with a toast. Otherwise SetRingtoneService gets the item,
    // the playlist folder and the RingtoneManager type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem =
                playlist.isValidIndex(position) ?
                        playlist.getItem(position) :
                        null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    Audio549141.this,
                    getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
          } else if (!isTelephonyAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    Audio549141.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(
                    Audio549141.this,
                    SetRingtoneService.class);
            intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(
                  Audio549141.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Audio549141.this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(
              Audio549141.this,
              getString(R.string.unable_to_set_no_external_storage,
                      getSoundTypeName(type)),
              Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int type) {
    // Only the three RingtoneManager types map to a name; anything else throws. setAsSound is
    // called only with those three.
    switch (type) {
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
      case RingtoneManager.TYPE_RINGTONE: {
        return getString(R.string.ringtone);
      }
      case RingtoneManager.TYPE_ALARM: {
        return getString(R.string.alarm_sound);
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        return getString(R.string.notification_sound);
      }
    }
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
   * artist "A", no album and year "1999" gives "Song (A, 1999)". A shareable link appends a space
   * and the URI, and a missing title falls back to the URI. The result is always wrapped in the
   * listening_to string.
   */
  private String describeItem(AudioItem audioItem) {
    String description = "";
    if (audioItem != null) {
      String itemName = audioItem.title;
      if ((itemName != null) && (itemName.length() > 0)) {
        final String artist = audioItem.artist;
        final String album = audioItem.album;
        final String year = audioItem.year;

        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
          itemName += " (";
          if (hasArtist) {
            itemName += artist;
            if (hasAlbum) {
              itemName += ", " + album;
            }
            if (hasYear) {
              itemName += ", " + year;
            }
          } else if (hasAlbum) {
            itemName += album;
            if (hasYear) {
              itemName += ", " + year;
            }
          } else if (hasYear) {
            itemName += year;
          }
          itemName += ")";
        }
        if (audioItem.isShareableLink()) {
          description = ((itemName.length() > 0) ? itemName + " " : itemName) + audioItem.uri;
        } else {
          description = itemName;
        }
      } else {
        itemName = audioItem.uri;
        if ((itemName != null) && (itemName.length() > 0)) {
          description = itemName;
        }
      }
    }

    return getString(R.string.listening_to, description);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen. If the grant is now
    // present and a request is pending, it continues into the storage-permission step; otherwise
    // the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) &&
                (pendingPermissionSound != -1)) {
          setSoundWithPermission(pendingPermissionType, pendingPermissionSound);
        }
      } else {
        pendingPermissionType = -1;
        pendingPermissionSound = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The item id is the row position and the group id the action, both set in onCreateContextMenu.
   * Outer groups 1 to 4 and the labelled breaks all end in return true; only an unknown inner
   * group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id != -1) {
      final int position = id;
      final int groupId = item.getGroupId();
      // Group 6 is track info: the item is stored and progress dialog 3 opens, and its
      // onPrepareDialog starts the lookup.
      if (groupId != 6) {
        menuGroups:
        switch (groupId) {
          case 1: {
            if (ringtoneMenuEnabled) {
              // Changing a system sound needs the write-settings grant first, then the storage
              // permission; each step records the pending type and position.
              if (canWriteSettings()) {
                setSoundWithPermission(1, position);
              } else {
                requestWriteSettingsAndSetSound(1, position);
              }
              return true;
            }
            break;
          }
          case 2: {
            if (notificationMenuEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(2, position);
              } else {
                requestWriteSettingsAndSetSound(2, position);
              }
              return true;
            }
            break;
          }
          case 3: {
            if (alarmMenuEnabled) {
              if (canWriteSettings()) {
                setSoundWithPermission(3, position);
              } else {
                requestWriteSettingsAndSetSound(3, position);
              }
              return true;
            }
            break;
          }
          case 4: {
            if (shareMenuEnabled) {
              Intent shareIntent = null;
              if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                  String text = describeItem(audioItem);
                  // Falls back to the station name when the description is empty.
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getStationName(this, defaultColor));
                  }
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(Audio549141.this,
                          R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(Audio549141.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          }
          default: {
            // Groups 11 to 19 are cache and playback actions keyed to the same row position.
            switch (groupId) {
              case 11: {
                if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(position);
                  if ((audioItem != null) && audioItem.isCacheable() &&
                          !audioItem.type.isLiveStream()) {
                    // A fresh request code from IdGenerator keeps this play PendingIntent distinct
                    // from earlier ones, since PendingIntents with equal intents and request codes
                    // are treated as the same.
                    final int requestCode = IdGenerator.next();
                    Playlist loadedPlaylist = playlist;
                    String title = audioItem.title;
                    Intent intent = new Intent(
                            "com.P.Squaremusic.sansinternet.audio.action.PLAY", null,
                            Audio549141.this, AudioService.class);
                    intent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", position);
                    intent.putExtra(
                            "com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE",
                            0);
                    if (loadedPlaylist != null) {
                      intent.putExtra(
                              "com.P.Squaremusic.sansinternet.extra.PLAYLIST_ID", loadedPlaylist.id);
                    }
                    intent.putExtra(
                            "com.P.Squaremusic.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio549141_PlaylistManager.getActionPrefix());
                    if ((title != null) && !title.isEmpty()) {
                      intent.putExtra(
                              "com.P.Squaremusic.sansinternet.extra.TITLE",
                              title);
                    }
                    // The play intent carries a second PendingIntent that loads the saved json
                    // playlist, along with the playlist id and manager prefix, so the service can
                    // rebuild the playlist when the download finishes.
                    final Intent loadIntent =
                            Audio549141_PlaylistManager.createLoadIntent(Audio549141.this,
                                    "Audio549141_playlist.json");
                    intent.putExtra(
                            "com.P.Squaremusic.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(Audio549141.this,
                                    IdGenerator.next(), loadIntent, 0));
                    PendingIntent playIntent =
                            PendingIntent.getService(Audio549141.this, requestCode, intent, 0);
                    if (playIntent != null) {
                      // With the cache service bound, the download is queued directly with
                      // autoplay; otherwise the cache service is started with a DOWNLOAD intent
                      // carrying the same play PendingIntent. These plain breaks leave only the
                      // inner switch, which ends in the analytics calls and return true.
                      if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(
                                audioItem.uri, false, true, playIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent(
                              "com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                      downloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI",
                              audioItem.uri);
                      downloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY",
                              true);
                      downloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY_INTENT",
                              playIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(Audio549141.this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break menuGroups;
              }
              case 12: {
                if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(position);
                  if ((audioItem != null) && audioItem.isCacheable() &&
                          !audioItem.type.isLiveStream()) {
                    // Same route as group 11 without autoplay: a direct download when the cache
                    // service is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService != null) {
                      audioCacheService.download(audioItem.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent(
                            "com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI",
                            audioItem.uri);
                    downloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break menuGroups;
              }
              case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                  final AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break menuGroups;
              }
              case 14:
              case 15: {
                playTrackAt(position);
                break;
              }
              case 16: {
                // Pause and stop act only when the row is the service's current track in this
                // playlist.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setKeepPosition(false);
                  final Intent pauseIntent =
                          new Intent(
                                  audioService.getPauseAction(),
                                  null,
                                  Audio549141.this,
                                  audioService.getClass());
                  startService(pauseIntent);
                  return true;
                }
                break menuGroups;
              }
              case 17: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setKeepPosition(false);
                  final Intent stopIntent =
                          new Intent(
                                  audioService.getStopAction(),
                                  null,
                                  Audio549141.this,
                                  audioService.getClass());
                  startService(stopIntent);
                  return true;
                }
                break menuGroups;
              }
              case 18: {
                if ((audioService != null) && (playlist != null)) {
                  boolean changed = false;

                  // Resets the saved progress of the row to 0, and when it is the track being
                  // played also seeks the service to 0. True is returned early only when an
                  // adapter exists to redraw; otherwise the labelled break still ends in return
                  // true.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                          playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                      audioCacheService.updateProgress(
                              playlist.getTrackUri(position), 0);
                    }
                    changed = true;
                  } else if (audioCacheService != null) {
                    audioCacheService.updateProgress(
                            playlist.getTrackUri(position), 0);
                    changed = true;
                  }
                  if (changed) {
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break menuGroups;
              }
              case 19: {
                if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                    // The cached file is deleted directly when the cache service is bound,
                    // otherwise through a DELETE intent.
                    if (audioCacheService != null) {
                      audioCacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent(
                            "com.P.Squaremusic.sansinternet.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI",
                            audioItem.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break menuGroups;
              }
              default: {
                return super.onContextItemSelected(item);
              }
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      } else if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio549141_activity_title);

    // The controls stub is inflated with its own layout; setInflatedId(NO_ID) leaves the inflated
    // view with the id from that layout.
    final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      final View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }
    final ImageButton repeatIndicator =
            (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 means unset, so the default from StationNames is taken only on first creation of this
    // instance.
    if (defaultColor == -1) {
      defaultColor = StationNames.getDefaultStationId(this);
    }

    boolean viewingTrackInfo = false;
    // These keys match the ones written in onSaveInstanceState. A saved pending track item means a
    // lookup was in progress when the activity was recreated.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem =
              (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      viewingTrackInfo = (pendingTrackItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoExpandPending = false;
    // If the manager is already loading, its broadcast will deliver the playlist, so only the
    // spinner state is restored. Otherwise an expandable playlist is loaded from the saved json
    // and a plain one is built straight from the resource arrays.
    if (!Audio549141_PlaylistManager.isLoading(this)) {
      playlistExpandable =
              Playlist.isExpandable(
                      this,
                      R.array.Audio549141_track_types,
                      R.array.Audio549141_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. While a track info dialog is showing or
        // pending, 0 is passed instead.
        final long maxAgeMillis =
                (showingTrackInfo || viewingTrackInfo) ?
                        0 :
                        86400000L;
        loadPlaylistWithMaxAge(maxAgeMillis);
      } else {
        Playlist.PlaylistBuilder baseBuilder = new Playlist.PlaylistBuilder(this);
        baseBuilder.id = "Audio549141/playlist_991633_503402_549141";
        Playlist.PlaylistBuilder playlistBuilder = baseBuilder
                      .loadFromResources(this,
                          R.array.Audio549141_track_files,
                          R.array.Audio549141_track_titles,
                          R.array.Audio549141_track_descriptions,
                          R.array.Audio549141_track_types);
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerName = this.getClass().getName();
        playlist = playlistBuilder.build();

        refreshAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio549141_track_types, R.array.Audio549141_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }

      if (Audio549141_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(Audio549141.this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 makes applyToolbarColors take the colors from the toolbar theme until a swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
   * expandPlaylist in the receiver.
   */
  private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
    Intent loadIntent = new Intent(
            "com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.action.LOAD",
            null,
            this,
            Audio549141_PlaylistManager.class);
    loadIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME",
            "Audio549141_playlist.json");
    loadIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog's view only while it is showing; otherwise the key
    // is not written and onCreate restores 0.
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    outState.putBoolean(
            "StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Pushes the track info fields into the track info dialog, once it has been created.
   */
  void updateTrackInfoViews() {
    if (trackInfoDialog != null) {
      // Reuses the id-2 branch of onPrepareDialog, which writes only when showingTrackInfo is set
      // and the dialog view exists.
      onPrepareDialog(2, trackInfoDialog);
    }
  }

  /**
   * First step of showing a track's info: the finished lookup and the previous track's fields are
   * cleared.
   */
  void clearTrackInfoState() {
    pendingTask = null;
    pendingTrackItem = null;
    trackInfoTitle = "";
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoShoutcast = "";
    trackInfoDescription = "";
  }

  /**
   * A new track info dialog starts at the top; the saved offset is restored only across a
   * configuration change.
   */
  void prepareTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Each optional section's heading, divider and text are shown together or hidden together
      // depending on whether its field is empty; an empty title shows the track_has_no_title text.
      if (showingTrackInfo && (trackInfoView != null)) {
        final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                  trackInfoTitle :
                  getString(R.string.track_has_no_title));
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView =
                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after the description has been laid out; a
              // scroll set before layout would be lost.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }

    } else if (id == 3) {
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null) {
        // A live stream whose URI is not new opens the dialog straight away with empty metadata.
        // Otherwise a lookup starts: a metadata fetch for streams, an asset read for bundled
        // files, or a local read for anything else. Each result comes back through a listener that
        // receives this activity.
        final boolean isShoutcast = audioItem.type.isLiveStream();
        if (isShoutcast && !isNewHtml(audioItem.uri)) {
          showTrackInfo(audioItem, TrackMetadata.empty());
        } else {
          pendingTrackItem = audioItem;

          if (isShoutcast) {
            final MetadataFetchTask metadataFetchTask =
                    new MetadataFetchTask(new Audio549141_MetadataTrackInfoListener(this, audioItem));
            pendingTask = metadataFetchTask;
            metadataFetchTask.execute(audioItem.uri);

          } else {
            final TrackInfoCallback lookupListener = new Audio549141_TrackInfoDialogCallback(this, audioItem);
            if (audioItem.isAsset()) {
              final AssetLookupTask assetReadTask =
                      new AssetLookupTask(lookupListener);
              this.pendingTask = assetReadTask;
              try {
                final String uri = audioItem.uri;
                final String audioFolder = (playlist != null) ? playlist.folder : null;
                // The asset path is folder/uri when the playlist has a non-empty folder. For
                // example, folder "music" and uri "a.mp3" give "music/a.mp3"; with no folder the
                // uri is used as is.
                final String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ?
                        (audioFolder + "/" + uri) :
                        uri;
                final AssetFileDescriptor assetFileDescriptor =
                        getAssets().openFd(assetPath);
                assetReadTask.execute(assetFileDescriptor);
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Audio549141_TrackInfoFallbackRunnable(this, audioItem));
                }
              }
            } else {
              final LocalLookupTask localReadTask =
                      new LocalLookupTask(lookupListener);
              this.pendingTask = localReadTask;
              localReadTask.execute(audioItem.uri);
            }
          }
        }
      } else {
        // With no track to look up, an error runnable is posted instead.
        if (handler != null) {
          handler.post(new Audio549141_TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Clears the finished lookup, then on the main thread closes the progress dialog, fills the info
   * fields and opens dialog 2. Metadata is compared by identity with TrackMetadata.empty(), so
   * only real stream metadata adds the song title and the stream section.
   */
  void showTrackInfo(final AudioItem audioItem,
                     final TrackMetadata metadata) {
    pendingTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(
              new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  String shoutcast = "";
                  if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                    final String newline = System.getProperty("line.separator");
                    String title = metadata.getSongTitle();
                    // With a song title the dialog title becomes the item title, two line
                    // separators, then the song title; otherwise it is the item title alone.
                    if (title.length() > 0) {
                      title = audioItem.title + newline + newline + title;
                    } else {
                      title = audioItem.title;
                    }
                    trackInfoTitle = title;
                    // The stream section lists status, current and unique listeners, peak, maximum
                    // and bitrate, one per line, with no separator after the bitrate.
                    String shoutcastStatus =
                            getString((metadata.streamStatus != 0) ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline);
                    StringBuilder shoutcastBuilder = new StringBuilder();
                    shoutcastBuilder.append(shoutcastStatus).append(newline);
                    shoutcastBuilder.append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(newline);
                    shoutcastBuilder.append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(newline);
                    shoutcastBuilder.append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(newline);
                    shoutcastBuilder.append(getString(R.string.metadata_bitrate,
                            metadata.bitrate));
                    shoutcast = shoutcastBuilder.toString();
                  } else {
                    trackInfoTitle = audioItem.title;
                  }
                  trackInfoShoutcast = shoutcast;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = audioItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                  isNewHtml(audioItem.uri);
                }
              });
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog dialog;
    switch (id) {
      default: {
        return super.onCreateDialog(id);
      }
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and scroll view; OK and cancel both reset showingTrackInfo.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                          }
                        })
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                          }
                        })
                .create();
        trackInfoDialog = dialog;
        break;
      }
      case 3: {
        ProgressDialog progressDialog =
                new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running lookup and forgets its track; with no
        // lookup pending, the dialog is only dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
      }
    }
    return dialog;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The player type preference is reread on every start.
    streamType = PodcastPreferences.getPlayerType(this);
    // The service is bound with a START intent, and controls update once onServiceConnected runs.
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      Intent intent = new Intent(
                "com.P.Squaremusic.sansinternet.audio.action.START", null,
                Audio549141.this,
                AudioService.class);
      intent.putExtra(
                "com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE",
                0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      // cacheBound takes bindService's return value, so a failed bind is not unbound in onStop.
      this.cacheBound = bindService(new Intent(Audio549141.this, AudioCacheService.class),
              cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only if it is not registered already; onStop unregisters and
    // clears them, so they exist exactly between onStart and onStop.
    if (this.audioReceiver == null) {
      IntentFilter audioServiceIntentFilter =
                new IntentFilter("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED");
      audioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED");
      audioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED");
      audioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.ERROR");
      audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        localBroadcastManager.registerReceiver(this.audioReceiver, audioServiceIntentFilter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter ringtoneIntentFilter =
              new IntentFilter("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET");
      ringtoneIntentFilter.addAction("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR");
      ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter playlistAudioServiceIntentFilter =
              new IntentFilter("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistAudioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistAudioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistAudioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistAudioServiceIntentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549141.PlaylistManager.broadcast.ERROR");
      playlistAudioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        localBroadcastManager.registerReceiver(this.playlistReceiver, playlistAudioServiceIntentFilter);
      }
    }

    // Resets the controls to the no-track state until the service connection refreshes them.
    refreshControls();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list scroll position and playback state are saved on every pause so refreshAdapter can
    // restore them.
    savePlaybackState();
    this.retainingConfig = false;
  }

  @Override
  protected void onDestroy() {
    // A running lookup is cancelled so its callback cannot reach a destroyed activity; the service
    // reference is dropped here rather than in onServiceDisconnected.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    blinkTask.stop();
    super.onDestroy();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is still busy loading, expanding
    // or saving it.
    if (playlistExpandable &&
            !Audio549141_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }

    if ((cacheTask != null)) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds when a bind was requested even if it never connected, matching the bookkeeping in
    // onStart.
    if (this.serviceBound || this.serviceBindRequested) {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.cacheBound) {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    if (this.audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Cached views are dropped so refreshControls and setTrackTitle look them up again after a
    // restart.
    this.trackTitleView = null;
    this.seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On restart an expandable playlist is refreshed according to the manager's stored status:
    // re-expanded if it was last expanded, or reloaded with a one-day maximum age if it was saved.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio549141_PlaylistManager.loadStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Loads the ad into the content ad layout again once the delayed load is signalled.
    AdHelper.loadAd(Audio549141.this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
}
