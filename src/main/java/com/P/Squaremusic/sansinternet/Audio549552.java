package com.P.Squaremusic.sansinternet;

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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 * Lists the tracks of one playlist and drives the bound AudioService. It shows the Now Playing
 * controls, per-track menus for setting sounds, downloading and sharing, and a track info dialog.
 * The activity keeps its own Playlist object and adopts the service's copy when both have the same
 * playlist. Most playback commands are sent as intents to the service, not as direct calls.
 */
public class Audio549552 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {
	private static final String ANALYTICS_ACTIVITY_NAME = "Audio";

	/** ID of the dialog showing the current track's info. */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	/** ID of the progress dialog shown while the track info is being fetched. */
	private static final int DIALOG_CHECKING_METADATA = 3;

	/** Request code used when asking for permission to write the system settings. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstRunAndroid13 = true;
	private static AndromoActivity.ActivityAccess activityAccess = new AndromoActivity.ActivityAccess();
	private boolean audioBound = false;
	private boolean audioBinding = false;
	protected RecyclerView recyclerView;

	/** The LocalBroadcastManager instance. */
	private LocalBroadcastManager broadcastManager;

	/** The task currently getting the track info. */
	CacheStatusTask pendingTask;

	/** The item whose track info is being fetched. */
	AudioItem pendingItem;

	/** The last Shoutcast 7.html contents. */
	volatile String lastBadHtml;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioReceiver;
	private AudioService audioService;
	int stationId = -1;
	private boolean startProgressWhenReady;
	boolean showingTrackInfo;
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheListener;
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private int displayRotation = -1;
	private int trackIndex = -1;
	private String statusText;
	private int soundType = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private Toast toast = null;
	private int mainColor = -536870913;
	private int dimColor = -536870913;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean showShareAction = true;
	/** Visibility flag of the time display text used to blink it. */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/** The view containing the current track's info. */
	private View trackInfoView;

	/** The Android ServiceConnection used to connect to the audio service. */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through a reference. audioService can be null if that
			// reference is no longer set, which is why the checks below test it.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			audioBound = true;
			updatePlaybackUi();

			// On reconnection a paused player on this playlist resumes the blinking time display.
			if ((audioService != null) && isPlayingCurrentPlaylist()
					&& (audioService.getState() == AudioService.PlayerState.Paused)) {
				startBlinking();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// Adopting the service's copy makes the activity and service share one
					// Playlist object. Index and mode changes on either side are then seen by
					// both.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the audio service's copy of this playlist.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setKeepPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The audio service has no playlist - give it ours.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setKeepPosition(false);
				}

				// An explicit track from the launch intent takes precedence over autoPlayFirst.
				// Both are cleared so the automatic play happens only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			refreshModeIndicators();
		}

		// Only the flag is cleared. audioService keeps its reference until onDestroy, so code
		// guarded by audioBound and code guarded by audioService can disagree after a disconnect.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	/** The Android ServiceConnection used to connect to the audio caching service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache file names are set as soon as the service is connected, before any other
			// call to it.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio549552_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * The object used to blink the time display text.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		// Each tick flips the time text. blinkVisible starts false, so the first tick hides the
		// text and the next shows it.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int newMode = View.INVISIBLE;

				if (blinkVisible) {
					newMode = View.VISIBLE;
				}

				currentTimeView.setVisibility(newMode);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** Runnable used to periodically update the UI with the player's current position. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					// A position of -1 means the player has none. The bar is still set to -1,
					// which a SeekBar clamps to its minimum, and the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The updater reschedules itself every 1000 ms only while playing, so pausing
					// or stopping ends the loop on its next run.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Expands the current playlist.
	 */
	private void expandPlaylist() {
		// The manager reads the playlist to expand from setCurrentPlaylist and the track data from
		// these resource array ids. The builder is built with an id, but the tracks themselves
		// come from the arrays.
		Intent serviceIntent = new Intent("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio549552_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.id = "Audio549552/playlist_991633_503402_549552";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio549552_PlaylistManager.setCurrentPlaylist(builder.build());
		serviceIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio549552_track_files);
		serviceIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio549552_track_titles);
		serviceIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio549552_track_descriptions);
		serviceIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio549552_track_types);
		serviceIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549552_playlist.json");
		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
		// save again.
		serviceIntent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Shows the refresh progress now, or marks it to start once the options menu exists.
		showRefreshAction();
	}

	/**
	 * Returns the override Activity title to be used for analytics.
	 *
	 * @return The Activity title for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio549552_activity_title);
	}

	/**
	 * Returns the custom Activity name to be used for analytics.
	 *
	 * @return The custom Activity name.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_NAME;
	}

	/**
	 * Returns true if this Activity should be responsible for handling the color of the title bar.
	 *
	 * @return True if the Activity should handle the color of the title bar.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns whether or not this is a detail Activity.
	 *
	 * @return True if this is a detail Activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Checks whether or not the parent Activity is reachable.
	 *
	 * @return True if the parent Activity is reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityAccess.isParentReachable(this, "material");
	}

	/**
	 * Returns whether or not the toolbar is enabled for this Activity.
	 *
	 * @return True if the toolbar is enabled for this Activity.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Performs processing when an Activity that was launched with the startActivityForResult() method returns a result.
	 *
	 * @param requestCode The integer request code originally supplied to startActivityForResult().
	 * @param resultCode  The integer result code returned by the child Activity through its setResult() method.
	 * @param data        An Intent object that can be used to return data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		// The pending soundType and trackIndex survive the trip to the settings screen. They are
		// used only if the permission is now granted, and are otherwise discarded.
		switch (requestCode) {
			case (REQUEST_WRITE_SETTINGS):
				if (canWriteSettings()) {
					// We can now set properties - check if we were in the process of doing so.
					if ((soundType != -1) && (trackIndex != -1)) {
						// Yes - set the requested property.
						requestStorageAndSetSound(soundType, trackIndex);
					}
				} else {
					// We still can't write settings - just reset variables.
					soundType = -1;
					trackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a view is clicked.
	 *
	 * @param view The view that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Start playback in the current playlist.
				if (audioService != null) {
					// The audio service is available - make sure we have the correct playlist (primarily for
					// shuffle/repeat).
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Send the audio service an intent with the current track.
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Without a playlist, track 0 is requested.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
					this.startService(serviceIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause playback.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				// Stop playback.
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is on another playlist, previous and next only move the
				// selection here and start nothing.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					this.startService(serviceIntent);
				} else {
					// Change to the previous track in the current playlist.
					if (playlist != null) {
						playlist.previous();

						// Update the list adapter.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					this.startService(serviceIntent);
				} else {
					// Change to the next track in the current playlist.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);

						// Update the list adapter.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Called when an item in a context menu is selected.
	 *
	 * @param menuItem The context menu item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean result = true;
		AudioItem item;
		Intent serviceIntent;
		// The menu item id carries the track position and the group id selects the action, as set
		// up in onCreateContextMenu. An id of -1 means no track and is left to the superclass.
		int position = menuItem.getItemId();

		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Set the selected track as the phone's ringtone.
						if (canWriteSettings()) {
							requestStorageAndSetSound(1, position);
						} else {
							requestWriteSettingsAndSetSound(1, position);
						}
					}
					break;

				case 2:
					if (notificationEnabled) {
						// Set the selected track as the phone's notification sound.
						if (canWriteSettings()) {
							requestStorageAndSetSound(2, position);
						} else {
							requestWriteSettingsAndSetSound(2, position);
						}
					}
					break;

				case 3:
					if (alarmEnabled) {
						// Set the selected track as the phone's alarm sound.
						if (canWriteSettings()) {
							requestStorageAndSetSound(3, position);
						} else {
							requestWriteSettingsAndSetSound(3, position);
						}
					}
					break;

				case 4:
					if (shareEnabled) {
						// Share the selected track.
						if (playlist != null) {
							item = playlist.getItem(position);

							if (item != null) {
								// Get the text to be shared.
								String text = buildListeningText(item);

								if (text.length() == 0) {
									// Use the station name.
									text = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
								}

								// Create the intent to share the text.
								serviceIntent = new Intent(android.content.Intent.ACTION_SEND);
								serviceIntent.setType("text/plain");
								serviceIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								serviceIntent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							serviceIntent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (serviceIntent != null) {
							// We have an Intent - launch it.
							this.startActivity(serviceIntent);
						}
					}
					break;

				case 6:
					// Show the selected track's info.
					if (playlist != null) {
						item = playlist.getItem(position);
						boolean hasItem;

						if (item != null) {
							item.type.isLiveStream();
							hasItem = true;
						} else {
							hasItem = false;
						}

						if (hasItem) {
							// Display the dialog and start the background task.
							pendingItem = item;
							showDialog(DIALOG_CHECKING_METADATA);
						}
					}
					break;

				case 11:
					// Download an audio file and play it once it is cached.
					if (playlist != null) {
						item = playlist.getItem(position);

						if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code from
							// RequestCodes.next(). If an earlier one had an equal intent and the
							// same code, the system would return that one with the old extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;
							Intent playIntent = new Intent("com.P.Squaremusic.sansinternet.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
									Audio549552_PlaylistManager.getActionPrefix());

							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TITLE", title);
							}

							Intent loadIntent = Audio549552_PlaylistManager.createLoadIntent(this, "Audio549552_playlist.json");
							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							// The autoplay intent starts the service's PLAY action with this track
							// index once the download completes. It also carries a pending load
							// intent so the service can reload this playlist from its saved file.
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

							if (autoplayIntent != null) {
								// A bound cache service is called directly. Otherwise an
								// equivalent DOWNLOAD intent starts it.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
								} else {
									serviceIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", item.uri);
									serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
									this.startService(serviceIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case 12:
					// Download an audio file.
					if (playlist != null) {
						item = playlist.getItem(position);

						if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
							} else {
								serviceIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY", false);
								this.startService(serviceIntent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service and does nothing while it is not bound.
				case 13:
					// Cancel the download of an audio file.
					if ((playlist != null) && (audioCacheService != null)) {
						item = playlist.getItem(position);

						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(position);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					// Pause the selected track.
					if ((audioService != null) && (playlist != null)) {
						// See if this playlist is selected in the audio service.
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

						// Pause, stop and clear-progress affect the player only when this track is
						// the current one of the playlist the service is playing.
						if (playlistIsCurrent && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setKeepPosition(false);

							Intent playIntent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							this.startService(playIntent);
						}
					}
					break;

				case 17:
					// Stop the selected track.
					if ((audioService != null) && (playlist != null)) {
						// See if this playlist is selected in the audio service.
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

						if (playlistIsCurrent && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setKeepPosition(false);

							Intent playIntent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							this.startService(playIntent);
						}
					}
					break;

				case 18:
					// Clear the selected track's progress.
					if ((audioService != null) && (playlist != null)) {
						boolean updated = false;

						// See if this playlist is selected in the audio service.
						boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

						if (playlistIsCurrent && playlist.isCurrentIndex(position)) {
							// Reset the audio service's media player progress.
							audioService.startPosition = 0;
							audioService.setKeepPosition(false);
							// The player position is reset only for the service's current track.
							// Other tracks reset just their stored cache progress.
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getTrackUri(position), 0);
							}

							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getTrackUri(position), 0);
								updated = true;
							}
						}

						// The list is redrawn only if some progress was actually reset.
						if (updated) {
							// Update the list adapter.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19:
					// Delete an audio file from cache.
					if (playlist != null) {
						item = playlist.getItem(position);

						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								serviceIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", item.uri);
								this.startService(serviceIntent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(menuItem);
					break;
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}

		return (result);
	}

	/**
	 * Receives notification that the Activity is starting.
	 *
	 * @param savedInstanceState Activity saved state Bundle.
	 */
	@android.annotation.SuppressLint({"NewApi", "MissingPermission"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the Activity.
		setToolbarTitle(R.string.Audio549552_activity_title);

		// The controls stub is inflated here so the views looked up below exist. If it inflates
		// nothing, it is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();

			if (v == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Get the Views.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no station chosen yet, so the default station is used.
		if (stationId == -1) {
			stationId = StationNames.getDefaultStationId(this);
		}

		boolean textChecked = false;

		// The saved keys must match those written in onSaveInstanceState. A restored pending item
		// means the track info lookup was interrupted and must be repeated.
		if (savedInstanceState != null) {
			// Get the saved values.
			textChecked = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = textChecked;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				textChecked = true;
			}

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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Get the instance information, if we have it.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if a track should be played automatically.
		Intent intent = getIntent();

		if (intent != null) {
			// -1 means no track was requested by the launch intent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// While the manager is already loading, its broadcast will deliver the playlist, so no new
		// load is started here.
		if (!Audio549552_PlaylistManager.isLoading(this)) {
			// See whether the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio549552_track_types, R.array.Audio549552_track_files);

			// The maximum age is 0 while a track info dialog is being restored, and one day
			// otherwise.
			if (playlistExpandable) {
				// Show the refresh action.
				needRefreshAction = true;

				// Load the saved playlist.
				loadPlaylist(((showingTrackInfo) || (textChecked)) ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// Non-expandable playlists are built at once from the resource arrays, and no
				// manager round trip is needed.
				Playlist.PlaylistBuilder builder
						= new Playlist.PlaylistBuilder(this);
				builder.id = "Audio549552/playlist_991633_503402_549552";
				Playlist.PlaylistBuilder initializedBuilder = builder
						.loadFromResources(this, R.array.Audio549552_track_files,
								R.array.Audio549552_track_titles, R.array.Audio549552_track_descriptions,
								R.array.Audio549552_track_types);
				initializedBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				initializedBuilder.shuffleMode = getPlaylistMode();
				initializedBuilder.repeatMode = getRepeatMode();
				initializedBuilder.ownerName = getClass().getName();
				playlist = initializedBuilder.build();
				refreshList();
			}
		} else {
			// Set up for the current playlist to be updated.
			if (savedInstanceState == null) {
				// See whether the playlist can be expanded.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio549552_track_types, R.array.Audio549552_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A restored activity may find an expansion still running, so the refresh progress is
			// shown again.
			if (Audio549552_PlaylistManager.isExpanding(this)) {
				// The playlist is expanding - make sure the refresh action is showing.
				showRefreshAction();
			}
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the device's display rotation so we can tell when it changes.
		Display currentDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// The rotation is recorded at creation so later code can tell whether it changed.
		if (currentDisplay != null) {
			displayRotation = currentDisplay.getRotation();
		}

		// -1 asks applyColorTheme to take the colors from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Plays the track that was clicked in the list.
	 *
	 * @param position The position of the clicked track.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a click on no row, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Create context menus for the list.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Menu items use the track position as their id and the action as their group.
		// onContextItemSelected decodes both.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option is offered only on devices with telephony, matching the check in
			// setAsSound.
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
	 * @param menu The options menu.
	 * @return True for the menu to be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add the Share action to the MenuItem, if needed.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the action.
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is needed. If progress was requested
		// before the menu existed, it starts now.
		if (needRefreshAction) {
			// Save the refresh Action and add the option to refresh the playlist.
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			// Remove the action.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Called to create a dialog to be shown.
	 *
	 * @param dialogId The dialog ID.
	 */
	@Override
	protected android.app.Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case DIALOG_CHECKING_METADATA:
				// Create a ProgressDialog with an indeterminate progress bar.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog
				// creates it anew instead of reusing it.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_CHECKING_METADATA);
						}
					}
				});

				return pd;

			case DIALOG_SHOW_TRACK_INFO:
				// Inflate and set the layout for the dialog.
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// fields and scroll position of the dialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create the track info dialog.
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

		}

		return (super.onCreateDialog(dialogId));
	}

	/**
	 * Called when the ads are loaded after a delay.
	 */
	@Override
	public void onDelayedAdLoad() {
		// Retry loading the ads, if possible.
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Perform any final cleanup before an Activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// Clean up the metadata task.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		blinkTimer.stop();

		super.onDestroy();
	}

	/**
	 * This method is called when a menu item is selected. It receives the selected item.
	 *
	 * @param item The menu item that was selected by the user
	 * @return Return true to consume this click and prevent others from executing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Returning true stops the superclass from handling the item. The shuffle items leave
		// handled false, so the superclass also sees them.
		switch (item.getItemId()) {
			// This item always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// Refresh the playlist.
				savePlaylistState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

				handled = false;
				break;

			case R.id.share:
				String description = "";

				if ((audioService != null) && audioService.hasTrack()) {
					// Get the title and description of the current track.
					String title = audioService.getNowPlayingText();

					// The service's now-playing text is used unless it is empty or the no_track
					// placeholder.
					if ((title != null) && (title.length() > 0)
							&& !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					// For URL items the stream address is appended after the title text.
					if ((currentItem != null) && currentItem.isShareableLink()) {
						if (description.length() > 0) {
							description += " ";
						}

						description += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// See if we can get the current track from the playlist.
					description = buildListeningText(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					// Use the station name.
					description = getString(R.string.listening_to, StationNames.getStationName(this, stationId));
				}

				android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(serviceIntent);
				}

				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return (handled);
	}


	/**
	 * Saves the playlist state when the Activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Clears the finished track info lookup and the previous track's fields.
	 */
	void clearTrackInfoState() {
		pendingTask = null;
		pendingItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Readies the track info dialog for a newly shown track, which opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Pushes the track info fields into the track info view while it is shown.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo) {
			// Set the values.
			if (trackInfoView != null) {
				// Set the title text.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Set the Artist field.
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each optional field hides its heading, separator line and text together when
				// empty, so no blank section is left behind.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the Album field.
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the Year field.
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the Shoutcast data field.
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Set the Description data field and scroll position.
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Try to restore the scroll position.
						final ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						// The scroll is posted so it runs after the text is laid out. Before then
						// the scroll view has no content height to scroll to.
						if (scrollView != null) {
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

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Called to prepare a dialog to be shown.
	 *
	 * @param dialogId The dialog ID.
	 * @param dialog   The dialog.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, android.app.Dialog dialog) {
		// Refresh the view.
		super.onPrepareDialog(dialogId, dialog);

		// Prepare runs on every showDialog. The metadata lookup below therefore starts each time
		// the progress dialog is shown, not only when it is first created.
		if (dialogId == DIALOG_SHOW_TRACK_INFO) {
			updateTrackInfoViews();
		} else if (dialogId == DIALOG_CHECKING_METADATA) {
			// Start the appropriate AsyncTask to get the metadata.
			final AudioItem item = pendingItem;

			if (item != null) {
				// Live streams are looked up only when their URI differs from lastBadHtml. A
				// match shows the dialog at once with empty metadata.
				if (item.type.isLiveStream()) {
					// This is a stream; see if its info needs to be looked up.
					boolean needLookup;

					// lastBadHtml is the URI of the last stream whose status lookup failed.
					needLookup = isTrackInfoChanged(item.uri);

					if (needLookup) {
						// Start the task to get the metadata.
						pendingItem = item;
						final MetadataFetchTask.TrackInfoListener listener = new Audio549552_MetadataTrackInfoListener(this, item);

						// pendingTask is kept so cancelling the progress dialog or destroying the
						// activity can cancel the lookup.
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						pendingTask = metadataTask;
						metadataTask.execute(item.uri);
					} else {
						// Just show the dialog.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					// This is a local file.
					pendingItem = item;
					final TrackInfoCallback listener = new Audio549552_TrackInfoDialogCallback(this, item);

					if (item.isAsset()) {
						// This is a raw asset.
						AssetLookupTask assetTask = new AssetLookupTask(listener);
						pendingTask = assetTask;

						try {
							String filename = null;
							String item_file = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;

							// Assets are opened relative to the playlist folder when it is set, so
							// "audio" and "a.mp3" give "audio/a.mp3".
							if ((folder != null)
									&& (!"".equals(folder))) {
								filename = folder + '/' + item_file;
							} else {
								filename = item_file;
							}

							// openFd throws IOException for a missing asset and for one stored
							// compressed in the package. The catch then shows the dialog without
							// metadata.
							android.content.res.AssetFileDescriptor afd = getAssets().openFd(filename);

							assetTask.execute(afd);
						} catch (java.io.IOException exc) {
							exc.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							// Removal is posted rather than done inline because this code runs
							// while the same dialog is being prepared.
							if (handler != null) {
								handler.post(new Audio549552_TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						// This is a file on the SD card.
						LocalLookupTask localTask = new LocalLookupTask(listener);
						pendingTask = localTask;
						localTask.execute(item.uri);
					}
				}
			} else {
				// Without a pending item, which is possible after recreation, there is nothing to
				// look up: the progress dialog is removed and an error is shown.
				if (handler != null) {
					handler.post(new Audio549552_TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Called to set the properties of a options menu that is about to be shown.
	 *
	 * @param menu The options menu.
	 * @return True for the menu to be displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Initialize the shuffle menu.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			android.view.SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				int itemId;

				// Exactly one item in each radio submenu is checked, taken from the stored modes.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}

				menuItem = subMenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		// Initialize the repeat menu.
		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			android.view.SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				menuItem = subMenu.findItem(itemId);

				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Check to see whether a permission has been granted.
	 *
	 * @param requestCode  The request code passed when the permission was requested.
	 * @param permissions  The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Ringtone.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Request codes 1 to 3 are the sound types passed to requestPermissions. Their
					// mapping to setAsSound codes is 1 to 1, 2 to 2 and 3 to 4, matching
					// requestStorageAndSetSound.
					setAsSound(this.trackIndex, 1);
				}

				break;
			}

			case 2: {
				// Notification sound.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(this.trackIndex, 2);
				}

				break;
			}

			case 3: {
				// Alarm sound.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(this.trackIndex, 4);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending sound request is cleared for every request code, including codes forwarded
		// to the superclass. Any result therefore ends the pending request.
		this.soundType = -1;
		this.trackIndex = -1;
	}

	/**
	 * Receives notification that the Activity is restarting.
	 */
	@Override
	protected void onRestart() {
		// Expand the playlist, if possible.
		super.onRestart();

		// After a restart an expandable playlist is refreshed. An EXPANDED status re-expands it,
		// and a SAVED status reloads the file with a one-day age limit.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio549552_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Receives notification that the Activity has been restored to its former state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Receives notification that the Activity is resuming.
	 */
	@Override
	protected void onResume() {
		// Initialize and resume the parent class.
		super.onResume();
	}

	/**
	 * Marks the instance as being retained across a configuration change.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public Object onRetainCustomNonConfigurationInstance() {
		// Set up for retaining the instance.
		retainingInstance = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Saves the current track info and refresh state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Do the default processing.
		super.onSaveInstanceState(savedInstanceState);

		// Save the pending AudioItem, if any.
		if (pendingItem != null) {
			// Only a lookup still in progress is saved. On recreation it forces the track info to
			// be fetched again.
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingItem);
		}

		// Save the last Shoutcast 7.html contents.
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save the flag indicating if we're showing track info.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If the dialog is visible, save the scroll position.
		if (showingTrackInfo && (trackInfoView != null)) {
			// The scroll position is read only while the dialog is showing. Otherwise the last
			// stored value is kept.
			View view = trackInfoView.findViewById(R.id.scrollview);

			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save the current track info so we can restore the dialog.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		// Save the refresh Action state.
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Receives notification that the Activity has started.
	 */
	@Override
	protected void onStart() {
		// Binds to the services, registers the local receivers and then refreshes the UI.
		// Broadcasts sent while the activity was stopped were not received.
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service if it's not already bound.
		if (!audioBound && !audioBinding) {
			// audioBinding prevents a second bind while the first is still pending.
			audioBinding = true;

			Intent intent = new Intent("com.P.Squaremusic.sansinternet.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the audio cache service if it's not already bound.
		if (!cacheBound) {
			this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up and register a new BroadcastReceiver for audio events.
		if (audioReceiver == null) {
			// A receiver is created only when none exists. onStop unregisters and clears them, so
			// each start registers exactly one of each.
			IntentFilter filter = new IntentFilter("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED");
			filter.addAction("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED");
			filter.addAction("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED");

			filter.addAction("com.P.Squaremusic.sansinternet.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set up and register a new BroadcastReceiver for ringtone events.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up and register a new BroadcastReceiver for playlist management events.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the UI in case we missed any updates.
		updatePlaybackUi();
	}

	/**
	 * Receives notification that the Activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		// A playlist is saved only if it is expandable and the manager is not already saving or
		// expanding it.
		super.onStop();

		// Save the current playlist.
		if (playlistExpandable && !Audio549552_PlaylistManager.isSavingOrExpanding(this)) {
			// Only save the playlist if it can be expanded.
			this.savePlaylist();
		}

		// Clean up the cache status task.
		if (cacheTask != null) {
			// The cache task is cancelled here because it reads the bound cache and audio
			// services, which are released below.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service.
		if (audioBound || audioBinding) {
			// Both flags are reset so the next onStart binds again.
			this.unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		// Unbind from the audio cache service.
		if (cacheBound) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the BroadcastReceivers.
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Null out the Views.
		trackTitleView = null;
		// Cleared views are looked up again by the setters the next time they are needed.
		seekBar = null;

		// Stopping also stops the refresh progress and clears the pending start flag.
		hideRefreshAction();
	}

	/**
	 * Called when the toolbar's colors are set from the swatch on the album image.
	 *
	 * @param swatchColor The color of the swatch.
	 * @param textColor   The color of text similar to swatchColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// Set the color of the "Now Playing" separate toolbar.
		if (swatchColor != Color.WHITE) {
			// A white swatch is ignored for the background, so the controls keep their earlier
			// color.
			toolbarColor = swatchColor;

			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);

			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}

		// Set the color of various Views using the swatch.
		applyColorTheme(textColor);
	}

	/**
	 * Called when the user leaves the Activity; nothing is done here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets the Activity's content view to an XML layout.
	 */
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the "listening to" text for the given track.
	 */
	private String buildListeningText(AudioItem item) {
		// Builds "title (details)" where details are the non-empty parts of artist, album and year
		// in that order, separated by commas. For example title "T", artist "A" and year "2001"
		// give "T (A, 2001)", and album "B" alone gives "T (B)".
		String text = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details += artist;

						if (hasAlbum) {
							details += ", " + album;
						}

						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += album;

						if (hasYear) {
							details += ", " + year;
						}
					}

					title = details + ")";
				}

				// URL items get their URI appended after a space.
				text = item.isShareableLink() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;

				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string. Empty text is returned as is, so the
		// callers fall back to the station name.
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Asks for storage permission if needed, then sets the track as the requested sound.
	 *
	 * @param requestType 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param index       The index of the track.
	 */
	private void requestStorageAndSetSound(int requestType, int index) {
		this.soundType = requestType;
		this.trackIndex = index;

		// A value of 0 is PERMISSION_GRANTED, so any other result means the storage permission is
		// still missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ActivityCompat.requestPermissions(Audio549552.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
								} else {
									soundType = -1;
									trackIndex = -1;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								soundType = -1;
								trackIndex = -1;
							}
						});
				return;
			}

			// The request code is the sound type (1 to 3). onRequestPermissionsResult relies on
			// this to know which sound to set. soundType and trackIndex stay set until that
			// callback clears them.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}

		// The request types 1, 2 and 3 become the setAsSound codes 1, 2 and 4. The alarm is 3 here
		// but 4 there.
		switch (requestType) {
			case 1:
				setAsSound(index, 1);
				break;

			case 2:
				setAsSound(index, 2);
				break;

			case 3:
				setAsSound(index, 4);
				break;

			default:
				break;
		}

		// Only the direct path clears the pending request here. The paths that ask for permission
		// return early and leave it for the permission callbacks.
		this.soundType = -1;
		this.trackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.action.LOAD", null, this,
				Audio549552_PlaylistManager.class);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549552_playlist.json");
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the track and its metadata.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String text;

		// Metadata is treated as empty only when it is the very object TrackMetadata.empty()
		// returns, because the comparison is by identity.
		if ((metadata != null) && (metadata != TrackMetadata.empty())) {
			String separator = System.getProperty("line.separator");
			// A stream title is appended after a blank line: "Morning" with song "News" gives
			// "Morning", an empty line, then "News".
			trackInfoTitle = (metadata.getSongTitle().length() > 0)
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			text = new StringBuilder()
					.append(getString((metadata.streamStatus != 0) ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			text = "";
		}

		trackInfoShoutcast = text;
		// Artist, album and year are always cleared, so those sections are hidden for every item
		// shown through this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for the given track.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		// The pending state is cleared at once, but dialog work is posted to handler. Handler was
		// created on the thread that built the activity, so the lookup listener may call this from
		// elsewhere.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_CHECKING_METADATA);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The return value is discarded; lastBadHtml is not changed by this call.
					isTrackInfoChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator for the given mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			int color;

			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = dimColor;
					break;

				// Shuffle on keeps the current drawable and changes only its tint.
				case SHUFFLE:
					color = mainColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode, stores it and shows the given message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// The activity's playlist is reshuffled before the service's copy is checked. That way
		// hasSameOrder can tell whether the two share the new order, for example when they are one
		// object.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// The service's playlist is shuffled only if its order differs from the activity's, or
			// when there is no activity playlist, so one shared object is not shuffled twice.
			if ((mode == Playlist.ShuffleMode.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// The mode is stored by enum name, and getPlaylistMode reads it back with valueOf.
				// Renaming a ShuffleMode constant would make a stored value throw on the next
				// read.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Updates the repeat indicator for the given mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			int color;

			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = dimColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = mainColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = mainColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode, stores it and shows the given message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// Stored by enum name and read back with valueOf, so renaming a RepeatMode
				// constant would make a stored value throw.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shows a dialog explaining why a permission is needed.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true if the named file exists in the audio cache.
	 */
	private boolean hasCachedFile(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	private boolean isTrackInfoChanged(String uri) {
		// True for any non-null URI other than the stored lastBadHtml. A null URI never triggers
		// a lookup.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Asks for permission to write the system settings, then sets the track as the requested sound.
	 */
	private void requestWriteSettingsAndSetSound(int requestType, int index) {
		// The choice is stored before the settings screen opens, so onActivityResult can resume it
		// when the user returns.
		this.soundType = requestType;
		this.trackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI opens the write-settings screen for this app only.
							intent.setData(Uri.parse("package:com.P.Squaremusic.sansinternet"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						} else {
							soundType = -1;
							trackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						soundType = -1;
						trackIndex = -1;
					}
				});
	}

	/**
	 * Gives the new playlist to the audio service, keeping the current track where possible.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureInitialized();

				// If the service is still on the activity's current playlist object, the new
				// playlist keeps its own index. Otherwise the service's current track is looked up
				// in the new playlist, but only when both are the same playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service's index is reused only while the item at that index is still the
					// track the service is playing. Otherwise the playing item is searched for in
					// the new playlist, first as an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();

					if ((index == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// If the track is not found, the index stays -1 and the new playlist keeps
					// whatever current index it already had.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied only when the service already had a playlist. A
				// service without one receives the new playlist with its default state.
				newPlaylist.playerState = audioService.getState();
			}

			// Handing the playlist over always clears the service's player type to 0, the same
			// value every other caller here uses.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is reused so a quick series of mode changes replaces the message instead
			// of queueing several toasts.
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
	 * Applies the main and dim colors to the player controls.
	 */
	@SuppressWarnings("deprecation")
	private void applyColorTheme(int currentColor) {
		// Get the main color and dim color.
		if (currentColor == -1) {
			// A color of -1 means "use the toolbar theme's primary text color". Color.WHITE is
			// also -1, so a white argument takes this branch too. If the theme attribute is
			// missing, mainColor keeps its previous value.
			int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				currentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
				mainColor = currentColor;
			}
		} else {
			mainColor = currentColor;
		}

		// The dim color falls back to the main color when no toolbar theme is found. Otherwise it
		// is the theme's secondary text color derived from mainColor.
		dimColor = mainColor;
		int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), mainColor);
		}

		// Set the individual views.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(mainColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(mainColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(mainColor);
		}

		// An active shuffle or repeat mode shows in the main color again.
		refreshModeIndicators();
	}

	/**
	 * Sets the track at the given position as a ringtone, notification or alarm sound.
	 *
	 * @param position The index of the track.
	 * @param type     1 for ringtone, 2 for notification sound, 4 for alarm sound.
	 */
	private void setAsSound(int position, int type) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast and sets nothing.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;

				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// A ringtone (type 1) cannot be set on a device without telephony.
					// Notification and alarm sounds are still allowed there.
					if (!isPhoneCapable() && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the whole item and the playlist folder, so it can
					// locate the file without this activity.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playing the track at the given position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The selection moves even when nothing can be played, so the list still shows the
			// chosen track.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Playback starts only if the adapter has an item at this position and the service is
		// bound.
		if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setKeepPosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the view makes setTrackTitle look it up again.
			trackTitleView = null;

			// If the connection was lost, the play intent is reused to bind again. The UI is then
			// refreshed from onServiceConnected instead of here.
			if (!audioBound) {
				audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String analyticsEventName() {
		return ANALYTICS_ACTIVITY_NAME.toLowerCase() + "_event";
	}

	/**
	 * Returns the display name of the given sound type.
	 */
	private String getSoundTypeName(int type) {
		int nameId;

		// Accepts the setAsSound codes 1, 2 and 4. Any other value throws, including the request
		// type 3.
		if (type != 4) {
			switch (type) {
				case 1:
					nameId = R.string.ringtone;
					break;

				case 2:
					nameId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		} else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Shows the current playlist in the list and plays a track if requested.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later just given the new playlist, so the RecyclerView
		// keeps its state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549552));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			// listIndex is the first fully visible row written by savePlaylistState, so the list
			// reopens where it was left.
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				// Automatic play never interrupts a service that is playing, or one that is paused
				// on this same playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no automatic play requested, the flags are left untouched.
				if (!autoPlayFirst) {
					return;
				}

				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.P.Squaremusic.sansinternet.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;

		if (preferences != null) {
			// valueOf never returns null and throws on an unknown name. The fallbacks below are
			// reached only when getAudioPreferences returns null.
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}

			if (audioService != null) {
				return audioService.getRepeatMode();
			}

			mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;

		if (preferences != null) {
			// As with the repeat mode, the playlist and service fallbacks apply only when there
			// are no preferences.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Stores the list position and the playlist's player state and current track.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and it is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);

					if (playlist != null) {
						// The player state and current track are stored as well, under keys read
						// elsewhere.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable. Only an explicit PHONE_TYPE_NONE
		// hides ringtone options.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Shows the refresh progress, or remembers to show it once the menu item exists.
	 */
	private void showRefreshAction() {
		boolean pending;

		// Without a menu item yet, the request is remembered. onCreateOptionsMenu starts the
		// progress when startProgressWhenReady is true.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}

		startProgressWhenReady = pending;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Updates the seek bar, times, title and buttons from the audio service.
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up on every call, so this works after onStop cleared it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title replaces the shown text only if none is shown yet or it
					// is the no_track placeholder. This keeps error messages and cleared titles.
					if ((trackTitleView == null) || (statusText == null)
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String text;

					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

					// The progress loop is started only while playing. progressUpdater stops
					// itself once playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							// Dragging seeks only when the service is on this playlist, but the
							// time text follows the drag either way.
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// When the service is not on this playlist, the controls are reset and disabled and
			// the blinking stops.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.action.SAVE", null, this,
				Audio549552_PlaylistManager.class);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549552_playlist.json");
		// The manager reads the playlist to save from setCurrentPlaylist, so it must be set before
		// the service starts.
		Audio549552_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// The time text is made visible again when the blinking stops, so it cannot stay hidden.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives broadcasts from the audio cache service; nothing is done with them.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * This method is called when the Activity receives a broadcast from the AudioService
		 * telling it to update the UI.
		 *
		 * @param context The Context in which the receiver is running.
		 * @param intent  The Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// All broadcasts are ignored unless the service is playing this activity's playlist.
			String action = intent.getAction();

			// Only process the intent if the audio service is playing this playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state of the player.
				String stateName = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.STATE");
				intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

				switch (state) {
					case Preparing:
						// Update the now-playing display.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update the icons, stop blinking, and reset the SeekBar.
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					// Unless the title already shows the no_track placeholder, stopping clears it
					// to an empty string.
					case Stopped:
						// Reset the SeekBar and set the "current time" text to 0:00.
						resetSeekBar();
						updatePlayPauseButtons(false);

						// Stop the blinking.
						stopBlinking();

						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							// Clear the status text.
							setTrackTitle("");
						}

						break;

					case Playing:
						// Update the Views' info, update the icons and stop blinking.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// A paused player blinks the time display until another state stops it.
					case Paused:
						// Update the icons and start blinking.
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Display the current track info.
				String text = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.NOW_PLAYING_TEXT");
				String newText;

				// An empty text shows the no_track placeholder. While stopped, a real title
				// already on screen is blanked instead of replaced.
				if ((text == null) || (text.length() == 0)) {
					newText = getString(R.string.no_track);
				} else {
					newText = text;

					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							// Do not set the text.
							newText = "";
						}
					}
				}

				setTrackTitle(newText);
			} else if ("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.P.Squaremusic.sansinternet.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * This nested class is the BroadcastReceiver class that handles the Intents
	 * broadcast by the SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * This nested class is the BroadcastReceiver class that handles the Intents
	 * broadcast by the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playNewPlaylist must be computed before playlist is replaced below. It compares
				// the service's playlist with the playlist this activity had before the load.
				// Moving it after the assignment would compare against the new playlist instead.
				boolean playNewPlaylist = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// The playlist has been loaded - refresh it.
				Playlist newPlaylist = null;
				// The loaded playlist carries its own repeat and shuffle modes. They are
				// overwritten with the stored preferences so the indicators and the service follow
				// the user's last choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				newPlaylist = Audio549552_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Merging first lets the service keep its current track and player state in
					// the new playlist before the list is redrawn.
					mergePlaylist(playlist);

					// Set playlist options.
					refreshList();
					refreshModeIndicators();

					// Save the current state of the playlist.
					savePlaylist();

					// Start playing the new playlist.
					if (playNewPlaylist) {
						// This runs only if the service had no playlist or was already on this
						// one, so a different playlist the service is playing is never replaced
						// here.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update the UI.
					updatePlaybackUi();

					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getState() == AudioService.PlayerState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// We have no saved playlist - expand the playlist.
				expandPlaylist();
			} else if ("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// As with the loaded case, this is evaluated against the playlist held before the
				// expansion result is swapped in.
				boolean playNewPlaylist = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				// The playlist has been expanded - refresh it.
				Playlist newPlaylist = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				newPlaylist = Audio549552_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);

					// Set playlist options.
					refreshList();
					refreshModeIndicators();

					// Start playing the new playlist.
					if (playNewPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The expansion is finished whether or not a playlist came back, so the refresh
				// progress is always stopped.
				hideRefreshAction();
			} else if ("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.P.Squaremusic.sansinternet.Audio549552.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status2 = PlaylistStatus.valueOf(status);

					switch (status2) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						// Only an expansion error has visible progress to stop; save and load
						// errors are ignored.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Checks the cache status of each track in the playlist and updates it where needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * This is the reference to the outer Activity object.
		 */
		Audio549552 activity;

		/**
		 * Called when the task is cancelled; nothing to do.
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Updates the list if any cache status changed.
		 *
		 * @param object True if any cache status changed.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			// The result is the Boolean from doInBackground, true when any cache entry changed.
			final Boolean needUpdate = (Boolean) object;

			if (!isCancelled() && needUpdate && (activity.recyclerView != null)) {
				// Tell the list to update itself.
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs off the main thread and reads the activity's fields and services through activity.
		 * That field must be assigned before execute, or the first dereference throws.
		 */
		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean needUpdate = false;

			// Check all of the CacheItem objects.
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				// Storage is part of the availability test. Without it, cached entries are marked
				// unavailable even if the file exists.
				final boolean storageAvailable = NetworkUtils.isStorageAvailable();
				final boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Get a reference to the current track.
					final boolean isPlayingCurrentPlaylist
							= activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The empty item stands for "no current track" when the service is playing
					// another playlist.
					final AudioItem currentItem
							= ((isPlayingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// Check each track's cache status.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i) {
						// Get the track.
						final AudioItem podcast = activity.playlist.getItem(i);

						if (podcast != null) {
							final String fromUri = podcast.uri;
							final boolean current = podcast.isSameTrack(currentItem);

							// See if we have a CacheItem for the track.
							if (activity.audioCacheService.containsEntry(fromUri)) {
								final CacheItem item = activity.audioCacheService.getCacheItem(fromUri);

								// An available entry whose file is gone, or that is checked
								// without storage, becomes unavailable.
								if (item.available) {
									// See if the cached file is still there.
									if (!(storageAvailable && activity.hasCachedFile(item.fileName))) {
										// This is no longer cached.
										activity.audioCacheService.setAvailable(fromUri, false);
										needUpdate = true;
									}
								} else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
									// The file is available if it can be found.
									if (storageAvailable && activity.hasCachedFile(item.fileName)) {
										// A DOWNLOADED entry becomes available if its file is
										// found, and is otherwise reset to NONE.
										activity.audioCacheService.setAvailable(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
									}

									needUpdate = true;
								}

								// See if the status of any enqueued items has changed.
								final CacheItem.CacheItemStatus cacheStatus = item.status;

								// Queued downloads are restarted only when auto-download is enabled,
								// and only for cacheable items that are not live streams.
								if (autoDownloadEnabled && (cacheStatus == CacheItem.CacheItemStatus.QUEUED)) {
									// Restart the download.
									if (podcast.isCacheable() && !podcast.type.isLiveStream()) {
										activity.audioCacheService.download(podcast.uri);
									}
								} else if (((cacheStatus == CacheItem.CacheItemStatus.PLAYING)
										|| (cacheStatus == CacheItem.CacheItemStatus.STREAMING))
										&& (!isPlayingCurrentPlaylist || !current)) {
									// The item is no longer playing, so set its status to Stopped.
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
									// PLAYING or STREAMING entries that are no longer the
									// service's current track are set to STOPPED.
									needUpdate = true;
								}
							}

							// See if this is the player's item.
							if (isPlayingCurrentPlaylist && current) {
								// The current track's status follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.PLAYING);
									}

									needUpdate = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// There is no audio service - only check the cached files.
					for (int i = 0, count = activity.playlist.size(); (i < count) && !isCancelled(); ++i) {
						final AudioItem podcast = activity.playlist.getItem(i);

						if (podcast != null) {
							final String fromUri = podcast.uri;

							if (activity.audioCacheService.containsEntry(fromUri)) {
								final CacheItem item = activity.audioCacheService.getCacheItem(fromUri);

								// Without a service, only file presence is checked. A still-valid
								// available entry is skipped so it does not count as a change.
								if (item.available) {
									if (storageAvailable && activity.hasCachedFile(item.fileName)) {
										continue;
									}

									activity.audioCacheService.setAvailable(fromUri, false);
								} else {
									// Unavailable entries that are not DOWNLOADED are left as they
									// are.
									if (item.status != CacheItem.CacheItemStatus.DOWNLOADED) {
										continue;
									}

									if (storageAvailable && activity.hasCachedFile(item.fileName)) {
										activity.audioCacheService.setAvailable(fromUri, true);
									} else {
										activity.audioCacheService.setStatus(fromUri, CacheItem.CacheItemStatus.NONE);
									}
								}

								// Every entry that reaches this point was updated, so the list
								// must be redrawn.
								needUpdate = true;
							}
						}
					}
				}
			}

			// Cancellation stops the loop early, and onPostExecute ignores the result when the
			// task was cancelled.
			return (needUpdate);
		}
	}
}
