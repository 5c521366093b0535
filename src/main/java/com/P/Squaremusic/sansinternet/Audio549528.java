/*
 * Shows a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and keeps its own Playlist in step with the one held by a bound AudioService. onStart
 * binds AudioService and AudioCacheService and registers local receivers for player state,
 * ringtone results and playlist manager events; onStop undoes all of that. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded or expanded by the
 * Audio549528_PlaylistManager service, which hands it back through a shared static slot plus a
 * broadcast. Shuffle and repeat modes are kept in a named SharedPreferences file. Long-press menus
 * lead to a track info dialog, ringtone, notification and alarm setting behind a permission flow,
 * sharing, and cache download and delete actions.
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
 * Control buttons send their clicks to onClick, and a tap on a playlist row reaches onItemClick,
 * which plays that row.
 */
public class Audio549528 extends AndromoActivity implements View.OnClickListener,
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnItemLongClickListener {

	private static boolean verbose = true;

	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog. GET_TRACK_INFO_DIALOG is the progress dialog whose preparation starts the
	 * metadata lookup, and TRACK_INFO_DIALOG shows the result.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ActivityAccess parentChecker = new AndromoActivity.ActivityAccess();

	/**
	 * Holds the requested type (1 ringtone, 2 notification sound, 3 alarm sound) and the playlist
	 * row while a permission dialog or system request is open. -1 in both means nothing is
	 * pending. Every exit from the flow resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private Playlist playlist;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private int toolbarColor;

	/**
	 * ARGB colours with alpha 0xdf. applyToolbarTheme replaces both from the toolbar theme in
	 * onCreate, and the shuffle and repeat indicators pick one of them according to their mode.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * serviceBound becomes true in onServiceConnected. serviceBinding is true from a bindService
	 * call until onStop. Together they stop onStart from binding twice and tell onStop whether
	 * unbindService is due, even for a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set by the cache service connection callbacks. onStop unbinds the cache service whatever its
	 * value.
	 */
	private boolean cacheBound;

	/**
	 * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu.
	 * All are fixed at true here.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Second step of setting a track as a ringtone, notification or alarm sound, run once
	 * write-settings access is known to be granted. The request is stored first so the permission
	 * callbacks can finish it. Without WRITE_EXTERNAL_STORAGE the method returns early, and
	 * onRequestPermissionsResult completes the job with the type as request code. With the
	 * permission, type 1, 2 or 3 is mapped to the service value 1, 2 or 4; for example, an alarm
	 * request (3) starts the service with ringtone type 4.
	 */
	private void setAudioAsTypeWithPermission(int type, int trackIndex) {

		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// Android reports true here after the user has denied the permission before, so an
			// explanation dialog is shown first and the system request follows only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// ask a confirmation first
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only the positive button falls out of the switch into
							// requestPermissions, which then uses pendingRingtoneType as request
							// code. Negative, cancel and any other button clear the pending
							// request and stop.
							switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									return;
							}
							// ask android to show the permission request
							ActivityCompat.requestPermissions(Audio549528.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} else {
				// ask android to show the permission request immediately
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
			// Leaves the pending fields set on purpose: onRequestPermissionsResult reads
			// pendingTrackIndex when the answer arrives.
			return;
		}

		// Types other than 1, 2 and 3 start nothing. The mapped values 1, 2 and 4 are the only
		// ones getRingtoneTypeLabel accepts.
		switch (type) {
			case 1:
				startSetRingtoneService(trackIndex, 1);
				break;
			case 2:
				startSetRingtoneService(trackIndex, 2);
				break;
			case 3:
				startSetRingtoneService(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	// --- playlist state ---
	private int autoPlayTrack = -1;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
	 * than maxAgeMillisecs. The answer comes back as PLAYLIST_LOADED, handled by adopting the
	 * shared playlist, or PLAYLIST_NOT_LOADED, handled by calling expandPlaylist. onCreate passes
	 * 86400000 ms, which is 24 × 60 × 60 × 1000, or 0 while a track info dialog is being restored.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// let another service load or expand the playlist
		Intent intent = new Intent("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.LOAD",
			null, this, Audio549528_PlaylistManager.class);
		// The same file name is used by savePlaylist, expandPlaylist and the download-then-play
		// load intent, so all of them read and write one playlist file.
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549528_playlist.json");
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Copy of the last text given to setTrackTitle, kept across configuration changes. Code
	 * elsewhere compares it with the no_track string to tell a real title from the placeholder.
	 */
	private String statusText;

	// --- track info ---
	boolean showingTrackInfo;
	/**
	 * The inflated body of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	private Dialog trackInfoDialog;
	/**
	 * The running lookup. It is kept so that cancelling the progress dialog, or onDestroy, can
	 * cancel it. pendingTrackInfoItem is the track being looked up and is saved as a Parcelable so
	 * the lookup can restart after a configuration change.
	 */
	CacheStatusTask trackInfoTask;
	AudioItem pendingTrackInfoItem;
	/**
	 * Values shown by the track info dialog. showTrackInfo and the lookup callbacks fill them,
	 * onPrepareDialog reads them, and they are saved and restored with the instance state under
	 * matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * URL compared with a stream's URI in hasChangedHtml and saved under the key "LastBad7Html".
	 * It is volatile, so a value written on another thread is visible on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Finishes a live-stream lookup. The task fields are cleared at once, and the dialog work is
	 * posted to uiHandler so it runs on the UI thread whatever thread calls this. The progress
	 * dialog is removed, the fields are filled, and TRACK_INFO_DIALOG is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler == null) return;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// removeDialog, not dismiss, so the next showDialog builds a fresh progress dialog
				// and prepares it again, which starts a new lookup.
				removeDialog(GET_TRACK_INFO_DIALOG);

				String info;
				// Compares by reference with the shared TrackMetadata.empty() instance, so only
				// that exact object, or null, counts as "no metadata".
				if (metadata != null && metadata != TrackMetadata.empty()) {

					String eol = System.getProperty("line.separator");

					// When the stream reports a song, it is placed two line separators below the
					// station title. For example, title "Radio" and song "Tune" give "Radio", a
					// blank line, then "Tune".
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// A nonzero streamStatus picks the online text. The lines that follow list
					// current and unique listeners, peak, maximum and bitrate, one per line.
					int id = (metadata.streamStatus != 0) ? R.string.metadata_status_online
						: R.string.metadata_status_offline;

					StringBuilder sb = new StringBuilder();
					sb.append(getString(id)).append(eol);
					sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(eol);
					sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol);
					sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol);
					sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

					info = sb.toString();

				} else {
					trackInfoTitle = item.title;
					info = "";
				}

				// Stream metadata carries no artist, album or year, so those fields are blanked,
				// which makes onPrepareDialog hide their sections. The scroll offset is reset so a
				// new dialog opens at the top.
				trackInfoShoutcast = info;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				// The flag must be set before showDialog, because onPrepareDialog fills the views
				// only while it is true.
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG);

				hasChangedHtml(item.uri);
			}
		});
	}

	/**
	 * True when the URL differs from lastBadHtml, false for a null URL. When preparing the
	 * progress dialog for a live stream, true starts a metadata fetch and false shows the dialog
	 * with empty metadata straight away.
	 */
	private boolean hasChangedHtml(String url) {
		if (url == null) return false;
		return !url.equals(lastBadHtml);
	}

	// --- track changing ---
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// The indicator may be missing from the inflated controls, so a null view is ignored.
		// SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the drawable
		// and uses the active tint.
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv == null) return;

		switch (shuffleMode) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
	 * the mode is SHUFFLE. The mode is stored under PLAYLIST_MODE, where getShuffleModeSetting and
	 * onClick read it back, and a toast is shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when there is no local playlist or
				// hasSameOrder returns false. A list already shuffled above is not shuffled a
				// second time when both references hold the same order.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes to disk before returning, so the stored mode is in place before
				// the toast appears.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK use the active tint with different drawables; OFF and any other
	 * value use the repeat drawable with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv == null) return;

		switch (repeatMode) {
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator, and stores the
	 * mode name under REPEAT_MODE for getRepeatModeSetting.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// --- dialogs ---
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancellationListener) {

		// Both buttons share one listener, which tells them apart by whichButton. Back or an
		// outside tap goes to the separate cancel listener, so every caller can clear its pending
		// state on each path.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancellationListener)
			.create()
			.show();
	}

	// --- player controls ---
	private void updatePlayPauseButtons(boolean fromService) {

		// Shows exactly one of play and pause. Pause appears only when the caller reports a
		// playing service and that service holds this playlist. The buttons are looked up lazily
		// because the controls come from a ViewStub.
		boolean isPlaying = fromService && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlayerControls() {
		// The seek bar is looked up again on each call because onStop sets it to null. Without a
		// service on this playlist, the controls are reset to an idle state and the list is
		// redrawn. Otherwise the bar gets the duration as maximum and the current position, the
		// time labels are set, the one-second progress loop starts while playing, and a seek
		// listener is installed.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// set the seek bar enabled state

		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopStatusBlink();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		// set the seek bar progress, time widgets and track title

		if (audioService.hasTrack()) {

			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when there is no title view yet, no status, or the
			// no_track placeholder, so text already set by a broadcast, such as an error message,
			// is kept.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			// The service reports -1 when it has no position, and the label then falls back to
			// "0:00". For example, a position of 65000 ms becomes TimeFormatter's label for 65
			// seconds.
			int pos = audioService.getCurrentPosition();

			String currentTimeLabel;

			if (pos != -1) {
				seekBar.setProgress(pos);
				currentTimeLabel = getTimeLabel(pos);
			} else {
				seekBar.setProgress(0);
				currentTimeLabel = "0:00";
			}

			setCurrentTimeText(currentTimeLabel);

			int duration = audioService.getDuration();
			String totalTimeLabel = "0:00";
			if (duration != -1) {
				totalTimeLabel = getTimeLabel(duration);
			}
			setTotalTimeText(totalTimeLabel);

			// start the progress updater

			if (audioService.isPlaying()) {
				// progressUpdater posts itself again every second while the service plays, so this
				// call starts the loop that keeps the bar moving between POSITION_CHANGED
				// broadcasts.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {

			seekBar.setProgress(0);

		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user are handled. The service seeks only when it holds this
				// playlist, but the time label follows the thumb in either case.
				if (fromUser && audioService != null) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(getTimeLabel(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		// Passing isPlaying as fromService means the pause button shows only while audio is
		// playing, not while the service is paused.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private static String getTimeLabel(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * True when the service is bound, a local playlist exists, and isSamePlaylist matches them.
	 * Playback state plays no part: a stopped or paused service holding this playlist still
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each run flips the elapsed-time label between visible and invisible using blinkVisible. It
	 * is started when playback pauses and stopped by stopStatusBlink and onDestroy.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stopping also forces the label visible, so a blink stopped mid-cycle cannot leave the time
	 * hidden. Nothing happens when the label has not been looked up yet.
	 */
	private void stopStatusBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean blinkVisible = false;

	/**
	 * Polls the service position once a second. The loop stops when the service is gone, when
	 * onStop has cleared seekBar, or when the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService == null) return;

			if (seekBar == null) {
				isProgressLoggingEnabled();
				return;
			}

			int pos = audioService.getCurrentPosition();

			// A position of -1 is passed to the bar unchanged, while the label shows "0:00".
			if (pos != -1) {
				seekBar.setProgress(pos);
				setCurrentTimeText(getTimeLabel(pos));
			} else {
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}

	};

	// build-time switches; calling them has no effect
	private static boolean isStateLoggingEnabled() {
		return true;
	}

	private static boolean isProgressLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service, resets the start position, and sends the play
	 * action with the current index, or 0 without a playlist. Pause and stop send their actions.
	 * Previous and next go to the service when it holds this playlist; otherwise only the local
	 * cursor moves and the list redraws. Shuffle flips the stored setting. Repeat steps OFF to
	 * ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();

		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// startPosition is reset before each play request.
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getAnalyticsEventName();
				String eventLabel = getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {

			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.next) {

			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (id == R.id.indicator_shuffle) {

			if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			}

		}
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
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

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	// --- menu ---
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenActionReady records that a refresh animation was requested before the menu
	 * existed, and onCreateOptionsMenu starts it once the item is there. needRefreshAction decides
	 * whether the refresh item stays in the menu; it is true for expandable playlists. Both
	 * survive configuration changes.
	 */
	private boolean progressWhenActionReady;
	private boolean needRefreshAction;

	// --- track change receiver ---
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast is ignored while the service holds another playlist or none, so
			// another screen's playback does not change these controls.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.STATE");
				int type = intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the STATE extra does not name a
				// PlayerState constant.
				AudioService.PlayerState broadcastedState = AudioService.PlayerState.valueOf(stateName);

				switch (broadcastedState) {
					case Stopped:
						// Stopped resets the bar, the time label and the buttons. The title is
						// blanked unless it already shows the no_track placeholder.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopStatusBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					case Preparing:

						// track changing

						if (audioService != null) {
							// Preparing means the track is changing. The new title is shown and
							// the pause button appears even before audio starts.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopStatusBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					case Playing:

						// track started playing

						isStateLoggingEnabled();
						refreshPlayerControls();
						updatePlayPauseButtons(true);

						stopStatusBlink();

						break;
					case Paused:

						// Paused shows the play button and starts the elapsed-time blink. Playing,
						// handled above, redraws the full controls and stops the blink.
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;
				}

				// After any state change the list is redrawn so rows can reflect the new current
				// track and state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED".equals(action)) {

				// playback progress has changed

				if (seekBar != null) {
					// The seek position arrives in the broadcast, so this updates the bar without
					// querying the service.
					int seekPosition = intent.getIntExtra("com.P.Squaremusic.sansinternet.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(getTimeLabel(seekPosition));
				} else {
					isProgressLoggingEnabled();
				}

			} else if ("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// track title has changed

				isNowPlayingLoggingEnabled();
				String title = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no_track placeholder. A real title is blanked when the
				// service is stopped and the status already holds real text. For example, a "Song"
				// broadcast after a stop leaves the title empty.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);

			} else if ("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.P.Squaremusic.sansinternet.broadcast.ERROR".equals(action)) {

				// An error message replaces the title only when the broadcast carries one.
				String errorMessage = intent.getStringExtra("com.P.Squaremusic.sansinternet.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}

		}

	}

	/**
	 * Background task that matches cache entries against files on disk and against what the
	 * service is playing. It returns a Boolean telling whether anything changed, and onPostExecute
	 * redraws the list only then. All state is read through the activity field, which must be set
	 * before execute. onStop cancels the task held in cacheSyncTask.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio549528 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The cast runs before the cancel check, so a cancelled task whose result is null
			// would throw at the unboxing.
			boolean changed = (Boolean) result;
			if (isCancelled()) return;
			if (changed) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {

			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				AudioCacheService cacheService = activity.audioCacheService;

				// Both flags are read once per run. Storage availability decides whether cached
				// files may count as present; the auto-download flag decides whether queued
				// downloads are resumed.
				boolean allowsCache = NetworkUtils.isStorageAvailable();
				boolean wifi = NetworkUtils.isAutoDownloadEnabled();

				// --- for each track with a cache entry,
				// check that a cached file still exists,
				// if status is Queued and we're on wifi, enqueue a download,
				// otherwise, if status is Playing or Streaming
				// and not this track, change the status to Stopped.

				if (activity.audioService != null) {

					// servicePlaylistCurrentItem, set just below, is the only item any row is
					// compared against as the current track.
					boolean sameTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// When the service plays a different playlist, AudioItem.empty() is used, so no
					// track here matches as current.
					AudioItem servicePlaylistCurrentItem
						= sameTrackList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {

						// Cancellation is checked once per row, so a cancelled task stops part-way
						// and leaves later rows untouched.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String key = item.uri;

						// is it this track?

						boolean sameTrack = item.isSameTrack(servicePlaylistCurrentItem);

						// Only URIs the cache service already knows are reconciled. Rows without
						// an entry are still checked below as the current track.
						if (cacheService.containsEntry(key)) {

							CacheItem entry = cacheService.getCacheItem(key);

							// An entry marked available whose file is gone, or whose storage is
							// unavailable, becomes unavailable. A DOWNLOADED entry that is not
							// available becomes available again if its file exists, or otherwise
							// falls back to NONE.
							if (entry.available) {

								if (!(allowsCache && activity.cacheFileExists(entry.fileName))) {
									cacheService.setAvailable(key, false);
									changed = true;
								}

							} else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED) {

								// it is downloaded yet not available

								if (allowsCache && activity.cacheFileExists(entry.fileName)) {
									cacheService.setAvailable(key, true);
								} else {
									cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheItemStatus status = entry.status;

							// Status is taken from the entry read before the updates above. Queued
							// downloads resume only when auto-download is enabled, and never for
							// live streams or tracks that are not cacheable.
							if (wifi && status == CacheItem.CacheItemStatus.QUEUED) {

								// if we're on wifi, resume queued downloads

								if (item.isCacheable() && !item.type.isLiveStream()) {
									cacheService.download(item.uri);
								}

							} else if (status == CacheItem.CacheItemStatus.PLAYING
								|| status == CacheItem.CacheItemStatus.STREAMING) {

								// is it this track playing?

								if (!sameTrackList || !sameTrack) {
									// A PLAYING or STREAMING status left on a row the service is
									// not playing is reset to STOPPED.
									cacheService.setStatus(key, CacheItem.CacheItemStatus.STOPPED);
									changed = true;
								}
							}

						}

						// --- if it's the current track, and we're playing, set it to Playing
						// or Streaming

						if (sameTrackList && sameTrack) {
							// The current row gets STREAMING or PLAYING from the service, or
							// PAUSED. A stopped service leaves its status as it was.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cacheService.setStatus(key, CacheItem.CacheItemStatus.STREAMING);
								} else {
									cacheService.setStatus(key, CacheItem.CacheItemStatus.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								cacheService.setStatus(key, CacheItem.CacheItemStatus.PAUSED);
								changed = true;
							}
						}
					}

				} else {

					// no audio service: only check which cached files exist

					int size = activity.playlist.size();
					// With no service bound, only file presence is reconciled and no play status
					// changes.
					for (int index = 0; index < size; index++) {

						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;

						String key = item.uri;

						if (cacheService.containsEntry(key)) {
							CacheItem entry = cacheService.getCacheItem(key);
							if (entry.available) {

								if (!(allowsCache && activity.cacheFileExists(entry.fileName))) {
									cacheService.setAvailable(key, false);
									changed = true;
								}

							} else if (entry.status == CacheItem.CacheItemStatus.DOWNLOADED) {
								// it is downloaded yet not available

								if (allowsCache && activity.cacheFileExists(entry.fileName)) {
									cacheService.setAvailable(key, true);
								} else {
									cacheService.setStatus(key, CacheItem.CacheItemStatus.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The boxed result reaches onPostExecute as its Object argument.
			return new Boolean(changed);
		}

	}

	// --- audio cache service ---
	private CacheSyncTask cacheSyncTask;

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise the name
	 * is resolved through getCachePath and checked on disk.
	 */
	private boolean cacheFileExists(String filename) {
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File(audioCacheService.getCachePath(filename)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}

	}

	/**
	 * Only an explicit PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
	 * treated as a phone. The result hides the ringtone menu item and blocks ringtone type 1.
	 */
	private boolean hasTelephony() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int type = telephonyManager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) return false;
		}
		return true;
	}

	// ==== animation ====

	private boolean pendingAutoPlay;
	/**
	 * pendingAutoPlay asks for the first track to play once the playlist and service are both
	 * ready; onCreate sets it to false. playlistExpandable means the playlist comes from the
	 * manager service instead of resources, and it is kept across configuration changes.
	 */
	private boolean playlistExpandable;

	/**
	 * Puts a progress view in the refresh item. If the menu has not been created yet, the request
	 * is remembered instead and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		progressWhenActionReady = (refreshMenuItem == null);
	}

	/**
	 * Clears both the action view and the deferred request, so a later menu creation does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenActionReady = false;
	}

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * These setters look their views up lazily and keep them. onStop clears trackTitleView, and
	 * playTrack clears it too, so the next call finds the view again.
	 */
	private void setCurrentTimeText(String label) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(label);
		}
	}

	private void setTotalTimeText(String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(label);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the text survives to
		// onSaveInstanceState.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// --- track list load/save ---

	private void expandPlaylist() {
		// let another service load or expand the playlist

		Intent intent = new Intent(
			"com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio549528_PlaylistManager.class);

		// Publishes a playlist with the same id and current modes through the manager's shared
		// slot, with no resources loaded here, then passes the four resource array ids. The
		// manager expands the list, saves it, and reports PLAYLIST_EXPANDED or an ERROR broadcast,
		// and either one stops the refresh animation.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio549528/playlist_991633_503402_549528";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeSetting();
		builder.repeatMode = getRepeatModeSetting();
		builder.ownerName = this.getClass().getName();

		// The playlist is published before startService, so it is in the shared slot when the
		// service starts handling the request.
		Audio549528_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549528_track_files);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549528_track_titles);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549528_track_descriptions);
		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549528_track_types);

		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549528_playlist.json");

		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Creates the adapter on first use; after that it only swaps in the current playlist. The list
	 * scrolls to the row saved by savePlaylistState under listIndex. The auto-play step below
	 * needs both a playlist and a service; otherwise it waits for onServiceConnected.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) return;

		RecyclerView.Adapter adapter;
		if (playlistView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549528);
			playlistView.setAdapter(adapter);
		} else {
			adapter = playlistView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {

			// 0, the first row, is used when nothing has been saved yet.
			final int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) return;

		// Auto-play runs only when the service is stopped, or is paused on another playlist.
		// autoPlayTrack is used up even when nothing is played. pendingAutoPlay is cleared only
		// after one of these branches has run.
		if (autoPlayTrack >= 0) {

			boolean sharedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped()
				|| (audioService.isPaused() && !sharedPlaylist)) {

				playTrack(autoPlayTrack);

			}

			autoPlayTrack = -1;

		} else if (pendingAutoPlay) {

			boolean sharedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped()
				|| (audioService.isPaused() && !sharedPlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}

		pendingAutoPlay = false;
	}

	/**
	 * Returns "audio_event": "Audio" lowercased plus "_event".
	 */
	private static String getAnalyticsEventName() {
		String activityTypeForAnalytics = "Audio";
		String category = activityTypeForAnalytics.toLowerCase();
		String eventName = category + "_event";

		return eventName;
	}

	// --------------------------------------------------------------------------------------------

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleColor) {

		// -1 means no toolbar colour, so the music controls keep their layout background. The
		// title colour is applied either way.
		if (color != -1) {

			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(titleColor);

	}

	private void applyToolbarTheme(int titleColor) {

		// -1 takes the primary text colour of the toolbar theme when the theme attribute resolves;
		// otherwise the active colour stays as it was. The inactive colour starts equal to the
		// active one and is replaced by the theme's secondary text colour, with the active colour
		// passed as its fallback.
		if (titleColor == -1) {

			// theme color: take the color from the toolbar theme

			int resid = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (resid != 0) {
				titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resid));
				activeIconColor = titleColor;
			}
		} else {
			activeIconColor = titleColor;
		}

		inactiveIconColor = activeIconColor;

		int resid = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (resid != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resid), activeIconColor);
		}

		// Play, pause, previous, next and the time and title texts get the active colour. Shuffle
		// and repeat start inactive until their update methods choose by mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeIconColor);
		}

		TextView elapsedTime = (TextView) findViewById(R.id.time_current);
		if (elapsedTime != null) {
			elapsedTime.setTextColor(activeIconColor);
		}

		ImageView rewind = (ImageView) findViewById(R.id.prev);
		if (rewind != null) {
			rewind.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView fastForward = (ImageView) findViewById(R.id.next);
		if (fastForward != null) {
			fastForward.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeIconColor);
		}

	}

	// ---- playlist settings ----

	private SharedPreferences getAudioPreferences() {
		// Shuffle and repeat modes live in this named file. The list position uses the activity's
		// own getPreferences file instead.
		return getSharedPreferences("com.P.Squaremusic.sansinternet.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing key gives OFF. valueOf throws on a stored name that is not a RepeatMode. The
	 * fallback to the playlist, then the service, then OFF is reached only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatModeSetting for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		SharedPreferences prefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// ---- life cycle ----
	int themeId = -1;
	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Obtained first because onStart registers all receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// title bar

		setToolbarTitle(R.string.Audio549528_activity_title);

		// music controls

		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the music_controls layout. An inflated id of -1, View.NO_ID,
		// lets the inflated root keep its own id, which onToolbarSwatchReady looks up as
		// R.id.music_controls.
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(-1);
			View inflated = vs.inflate();
			if (inflated == null) vs.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// playlist

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView is used without a null check, so the layout must provide R.id.recycler.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// This local shadows the field of the same name and decides which max age loadPlaylist
		// gets. The field is updated only when state is restored.
		boolean showingTrackInfo = false;
		boolean pendingTrackInfo = false;

		if (themeId == -1) {
			// The default station id, used to name the station in share text when a track gives
			// none.
			themeId = StationNames.getDefaultStationId(this);
		}

		// --- saved state ---

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A restored pending item means a lookup was running, so the max age passed to
			// loadPlaylist changes to 0.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			pendingTrackInfo = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// ---

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Row to play as soon as possible, or -1 for none. It is used up by
			// refreshPlaylistAdapter or onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is still loading or expanding, no second request is made; its
		// broadcast will deliver the playlist. Only the expansion case restarts the refresh
		// animation.
		if (!Audio549528_PlaylistManager.isLoadingOrExpanding(this)) {

			// --- load playlist ---

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549528_track_types, R.array.Audio549528_track_files);
			if (playlistExpandable) {

				// --- expandable track list ---

				needRefreshAction = true;

				// A cached playlist up to 24 hours old is accepted normally. 0 is passed when a
				// track info dialog is shown or pending.
				if (!showingTrackInfo && !pendingTrackInfo) {
					loadPlaylist(86400000L);
				} else {
					loadPlaylist(0);
				}

			} else {

				// --- static track list ---

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as expandPlaylist uses, so a static list and an expanded one count as
				// the same playlist. The list is built synchronously from four parallel resource
				// arrays and shown at once.
				builder.id = "Audio549528/playlist_991633_503402_549528";
				Playlist.PlaylistBuilder resourceBuilder = builder.loadFromResources(this, R.array.Audio549528_track_files, R.array.Audio549528_track_titles, R.array.Audio549528_track_descriptions, R.array.Audio549528_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleModeSetting();
				resourceBuilder.repeatMode = getRepeatModeSetting();
				resourceBuilder.ownerName = this.getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistAdapter();
			}

		} else {

			// the playlist manager is already loading or expanding

			if (savedInstanceState == null) {
				// With no saved state, the expandable flag and refresh item are worked out again;
				// with saved state they were restored above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549528_track_types, R.array.Audio549528_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio549528_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContainer);

		// --- save which way we're rotated ---

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarTheme take the title colour from the toolbar theme.
		applyToolbarTheme(-1);

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Binds the audio service with a START intent, unless it is already bound or binding, and
	 * binds the cache service. The three local receivers are registered, each only when its field
	 * is null, so a repeated onStart does not register twice. refreshPlayerControls then shows
	 * idle controls until onServiceConnected fills them in.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.P.Squaremusic.sansinternet.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not already running.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.P.Squaremusic.sansinternet.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this app process.
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter
				= new IntentFilter("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter
				= new IntentFilter("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlayerControls();

	}

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and playlist state each time the activity leaves the foreground.
		savePlaylistState();

		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), under
	 * listIndex. With a playlist it also stores the player state name and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {

			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();

				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are checked again. A status of EXPANDED starts a new
		// expansion, SAVED reloads the file with the 24-hour max age, and any other status does
		// nothing.
		if (playlistExpandable) {

			AdHelper.refresh();

			// see if we need to start expanding or loading the playlist

			PlaylistStatus status = Audio549528_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding, so two writes to
		// the file do not overlap.
		if (playlistExpandable && !Audio549528_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService also runs for a bind that has not connected yet, which is why
		// serviceBinding is checked too.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound on every onStart, so it is unbound here without a check.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing seekBar ends the progressUpdater loop and makes refreshPlayerControls look the
		// bar up again in the next onStart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a running track info lookup and drops the service reference. The blinker is
		// stopped so it posts nothing after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * Publishes the current playlist through the manager's shared slot, then starts the SAVE
	 * action on the same file. The manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.action.SAVE",
			null, this, Audio549528_PlaylistManager.class);

		intent.putExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.FILENAME", "Audio549528_playlist.json");

		Audio549528_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only while a lookup is running, so onCreate can tell that one
		// was.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the open dialog only while it shows; otherwise the offset
		// from the last restore is kept in memory but not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();

		mi.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed entirely.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only for expandable playlists and starts an animation requested
		// before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Checks the submenu entries that match the stored settings each time the menu opens, so
		// changes made with the on-screen buttons show up here too.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem item = shuffleModeSubMenu.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// OFF is the default if a new RepeatMode value is not listed.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = shuffleModeSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		int id = item.getItemId();
		// Shuffle entries report false so the base class also sees them. Repeat entries count as
		// handled only when a playlist exists.
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:

				// Without a track in the service, the local current item is described. With one,
				// the service's now-playing text is used, plus the item link when it is shareable.
				// If that leaves nothing, the station name is used.
				String broadcastText = "";

				if (audioService == null || !audioService.hasTrack()) {

					if (playlist != null && playlist.getCurrentIndex() != -1) {
						broadcastText = buildNowPlayingText(playlist.getCurrentItem());
					}

				} else {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

						broadcastText = getString(R.string.listening_to, title);
					}

					// ---

					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isShareableLink()) {

						if (broadcastText.length() > 0) {
							broadcastText += " ";
						}
						broadcastText += item2.uri;
					}
				}
				if (broadcastText.length() == 0) {
					broadcastText = getString(R.string.listening_to, StationNames.getStationName(this, themeId));
				}

				Intent broadcast = new Intent(Intent.ACTION_SEND);
				broadcast.setType("text/plain");
				broadcast.putExtra(Intent.EXTRA_TEXT, broadcastText);
				startActivity(broadcast);

				handled = true;
				break;

			case R.id.refresh:

				// Saves the list position first, because the expansion will replace the adapter's
				// playlist.
				savePlaylistState();
				expandPlaylist();

				String eventName = getAnalyticsEventName();

				String eventLabel = getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}

		if (handled) return true;

		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts and the brackets when all
	 * three are empty, then adds the URI when the link is shareable. For example, "Song" with
	 * album "Live" and artist "Band" gives "Song (Live, Band)". An empty title falls back to the
	 * URI, or to "". The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlayingText = "";

		boolean hasArtist = false;
		boolean hasYear = false;
		boolean hasAlbum = false;

		if (track != null) {

			String title = track.title;
			if (title != null && title.length() > 0) {

				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				hasAlbum = album != null && album.length() > 0;
				hasArtist = artist != null && artist.length() > 0;
				hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = title + " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = title;
				}

				if (track.isShareableLink()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += track.uri;
				}

			} else {

				nowPlayingText = track.uri;
				if (nowPlayingText == null || nowPlayingText.length() <= 0) {
					nowPlayingText = "";
				} else {
					nowPlayingText = track.uri;
				}
			}

		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Hands newPlaylist to the service and keeps its current track. If the service's list does not
	 * match but is the same playlist, the current index is taken from the service; when that index
	 * is -1 or points at another item, the service's current item is searched for in newPlaylist
	 * by item, then by URI. For example, if the current item moved from row 3 to row 5, indexOf
	 * finds 5. A different playlist in the service is left alone.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist)) {

					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// get the current track index in the service track list

					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = newPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// The service's player state is copied so rows can draw the right state for the
				// current track.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// On load or expansion the shared playlist replaces the local one, the stored modes
			// are applied again, the service is synced, and the list and indicators are redrawn.
			// Only a load is saved back at once; an expansion was asked to save itself.
			if ("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the local playlist is replaced, so it compares the service
				// with the old list. A service with no playlist also counts.
				boolean playingThisPlaylist
					= audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist sharedPlaylist = Audio549528_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					// save this version of the playlist

					savePlaylist();

					// update the service

					if (playingThisPlaylist && audioService != null) {
						// Hands over the new playlist again, this time also resetting the start
						// position, when the service was playing this list.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					isStateLoggingEnabled();
					refreshPlayerControls();
					isProgressLoggingEnabled();

					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused) {
						// The elapsed-time blink restarts when the service is paused on this
						// playlist.
						if (blinker != null) {
							blinker.start();
						}
					}

					isCacheSyncEnabled();
				}

			} else if ("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// expand, then try again

				expandPlaylist();

			} else if ("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as the loaded case, without saving and without refreshing the
				// controls. The refresh animation stops after this branch whether or not a
				// playlist was published.
				boolean playingThisPlaylist
					= audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

				Playlist sharedPlaylist = Audio549528_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());

					if (playingThisPlaylist && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					isCacheSyncEnabled();
				}

				stopRefreshAnimation();

			} else if ("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.P.Squaremusic.sansinternet.Audio549528.PlaylistManager.broadcast.ERROR".equals(action)) {

				String status = intent.getStringExtra("com.P.Squaremusic.sansinternet.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws on a STATUS that is not a PlaylistStatus. Only a failed
					// expansion changes anything, by stopping the animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:

							stopRefreshAnimation();

							break;
						default:
							break;
					}

				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.P.Squaremusic.sansinternet.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// ---

	@Override
	public final void onItemClick(int position) {

		// A negative position, such as RecyclerView.NO_POSITION, does nothing.
		if (position < 0) return;

		playTrack(position);

		String eventName = getAnalyticsEventName();

		String eventLabel = getActivityTitleForAnalytics();

	}

	/**
	 * Picks up the service from the LocalBinder and redraws the controls. The playlists are then
	 * reconciled: an empty service receives the local playlist; a service on the same playlist has
	 * its instance adopted, so both share the same index and modes; a service on another playlist
	 * is left alone. Any pending auto-play then runs whatever the service is doing, unlike the
	 * check in refreshPlaylistAdapter.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocalBinder localBinder = (LocalBinder) binder;

			audioService = (AudioService) localBinder.serviceReference.get();

			serviceBound = true;

			refreshPlayerControls();

			isProgressLoggingEnabled();

			// the blinker is not running while we were away; restart it if paused

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setKeepPosition(isCacheSyncEnabled());
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance means later shuffle, repeat and index
					// changes apply to the one object both sides use.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setKeepPosition(isCacheSyncEnabled());
					isCacheSyncEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				isCacheSyncEnabled();

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}

			}

			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The system calls this when the connection is lost, not on unbindService.
			// serviceBinding keeps its value, so onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LocalBinder localBinder = (LocalBinder) binder;
			// Switches the cache service to the shared cache file first, then merges in the
			// entries from this activity's own file.
			audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio549528_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheServiceApi = null;
			isCacheSyncEnabled();
		}
	};

	/**
	 * Moves the local cursor, then needs the adapter to return a track for that row, or it stops
	 * there. With a service it hands over the playlist, resets the start and keep-position flags,
	 * and sends play with the index. If the service is not bound yet it is bound again with the
	 * same intent; otherwise the controls redraw at once.
	 */
	private void playTrack(final int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track == null) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setKeepPosition(false);
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", index);
			startService(audioServiceIntent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}

		}
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Before API 23 (M), WRITE_SETTINGS is granted at install, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Records the request and asks for confirmation. OK opens the system write-settings screen for
	 * this package with request code 50 and keeps the pending fields for onActivityResult. Any
	 * other answer clears them.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.P.Squaremusic.sansinternet"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decides by calling canWriteSettings again, not by resultCode. When write access is now
		// granted, the storage permission step follows. Otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setAudioAsTypeWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// Request codes 1 to 3 are the types from setAudioAsTypeWithPermission, mapped to
			// service types 1, 2 and 4 as there. An empty grant array, meaning the request was
			// cancelled, starts nothing. The pending fields are cleared after every code,
			// including ones passed to the base class.
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// The view is kept in trackInfoView so onPrepareDialog can fill it on each show
				// and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog2, int whichButton) {
							// OK and cancel both clear the flag, so the dialog is not recreated
							// after a rotation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog2) {
							showingTrackInfo = false;
						}
					})
					.create();
				trackInfoDialog = dialog;

				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog2) {
						// Cancelling the progress dialog aborts the running lookup and removes the
						// dialog, so the next request builds and prepares a new one.
						if (trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(GET_TRACK_INFO_DIALOG);

						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Pushes the track info fields into the track info dialog, once it has been created.
	 */
	void updateTrackInfoViews() {
		if (trackInfoDialog != null) {
			onPrepareDialog(TRACK_INFO_DIALOG, trackInfoDialog);
		}
	}

	/**
	 * Clears the finished lookup and the fields of the track shown before.
	 */
	void clearTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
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
		switch (id) {
			case TRACK_INFO_DIALOG:
				// Runs on every show. The title falls back to track_has_no_title. Each of the
				// artist, album, year, stream and description sections shows its heading, divider
				// and text only when the text is non-empty, and hides all three otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {

						TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							String text = "";
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								text = trackInfoTitle;
							} else {
								text = getString(R.string.track_has_no_title);
							}
							titleTextView.setText(text);
						}

						View heading;
						View line;
						TextView tv;

						// --- artist ---

						heading = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						// --- album ---

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);

						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						// --- year ---

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);

						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						// --- shoutcast ---

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}

						// --- album description ---

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);

						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

								// The saved offset is restored in a posted runnable because
								// scrollTo before layout has no content height to scroll through.
								// The restore happens only when a description is shown.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case GET_TRACK_INFO_DIALOG:

				// Preparing the progress dialog starts the lookup. A live stream whose URL passes
				// hasChangedHtml gets a MetadataFetchTask; otherwise empty metadata is shown
				// directly. Other tracks use AssetLookupTask for assets and LocalLookupTask for
				// everything else. Because preparation runs on each showDialog, each show starts a
				// new lookup.
				AudioItem originalItem = pendingTrackInfoItem;
				if (originalItem != null) {

					if (originalItem.type.isLiveStream()) {

						if (hasChangedHtml(originalItem.uri)) {

							pendingTrackInfoItem = originalItem;

							final AudioItem finalItem = originalItem;

							MetadataFetchTask.TrackInfoListener callback = new MetadataTrackInfoListener(this, finalItem);

							MetadataFetchTask task = new MetadataFetchTask(callback);
							trackInfoTask = task;

							task.execute(new String[]{originalItem.uri});

						} else {

							showTrackInfo(originalItem, TrackMetadata.empty());
						}

					} else {
						this.pendingTrackInfoItem = originalItem;

						final AudioItem finalItem = originalItem;

						TrackInfoCallback callback = new TrackInfoDialogCallback(this, finalItem);

						if (originalItem.isAsset()) {

							AssetLookupTask task = new AssetLookupTask(callback);
							trackInfoTask = task;

							try {

								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
								String relativePath = originalItem.uri;
								String folder = (this.playlist != null) ? this.playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									relativePath = folder + "/" + relativePath;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(relativePath);

								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});

							} catch (IOException e) {
								// When the asset can't be opened, the fetch is abandoned and the
								// dialog shows the track's title and description only.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (uiHandler != null) {
									uiHandler.post(new TrackInfoFallbackRunnable(this, finalItem));
								}

							}
						} else {

							LocalLookupTask task = new LocalLookupTask(callback);
							this.trackInfoTask = task;

							task.execute(new String[]{originalItem.uri});

						}

					}

				} else {
					// With no pending item there is nothing to fetch. The removal and its toast are
					// posted so they run after this dialog has been shown.
					if (uiHandler != null) {
						// Posted through TrackInfoErrorRunnable with this activity.
						uiHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;

			default:
		}
	}

	private void startSetRingtoneService(int index, int ringtoneType) {

		// Checks run in order: external storage mounted, a playlist present, a valid row, not a
		// live stream, and telephony for ringtone type 1. Each failure shows its own toast and
		// stops. Only then is SetRingtoneService started with the track, its folder and the type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {

			String toastMsgFormat = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneType));

			Toast.makeText(this, toastMsgFormat, Toast.LENGTH_LONG).show();
			return;
		}

		// --------------------------

		if (playlist != null) {
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (track.type.isLiveStream()) {
			String toastMsgFormat = getString(R.string.unable_to_set_live_stream,
				getRingtoneTypeLabel(ringtoneType));
			Toast.makeText(this, toastMsgFormat, Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.P.Squaremusic.sansinternet.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	/**
	 * Maps service types 1, 2 and 4 to their labels. Any other value throws, so callers must pass
	 * mapped values, never the menu group ids.
	 */
	private String getRingtoneTypeLabel(int type) {
		int id = R.string.ringtone;
		switch (type) {
			case 1:
				id = R.string.ringtone;
				break;
			case 2:
				id = R.string.notification_sound;
				break;
			case 4:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		// Each added item uses its group id as the action and its item id as the row position,
		// which onContextItemSelected decodes. Track info is offered only for a non-null row, and
		// ringtone only on a device with telephony.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {

			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (allowRingtone && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (allowNotificationSound) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (allowAlarmSound) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (allowShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// ---------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549528_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// ---------------------------------------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		// An item id of -1 did not come from a playlist row, so it goes to the base class.
		if (itemId == -1) {

			// the item wasn't reported from the list, so it must be a menu item

			return super.onContextItemSelected(item);

		}

		String eventName = null;

		String eventLabel = null;

		// Group ids 1 to 6 match onCreateContextMenu: 1 ringtone, 2 notification sound, 3 alarm
		// sound, 4 share, 6 track info. Groups 11 to 19 also read the item id as a track index.
		int groupId = item.getGroupId();
		switch (groupId) {
			case 6:

				if (playlist != null) {
					AudioItem rowItem = playlist.getItem(itemId);
					if (rowItem != null) {

						boolean isStream = rowItem.type.isLiveStream();
						pendingTrackInfoItem = rowItem;
						showDialog(GET_TRACK_INFO_DIALOG);

					}
				}

				break;
			case 1:

				// Write-settings access is checked first; when it is missing, the user is sent to
				// the system screen, and onActivityResult continues with the storage permission
				// step.
				if (allowRingtone) {
					if (canWriteSettings()) {
						setAudioAsTypeWithPermission(1, itemId);
						return true;
					}
					requestWriteSettingsPermission(1, itemId);
					return true;
				}
				break;
			case 2:

				if (allowNotificationSound) {
					if (canWriteSettings()) {
						setAudioAsTypeWithPermission(2, itemId);
						return true;
					}
					requestWriteSettingsPermission(2, itemId);
					return true;
				}
				break;
			case 3:

				if (allowAlarmSound) {
					if (canWriteSettings()) {
						setAudioAsTypeWithPermission(3, itemId);
						return true;
					}
					requestWriteSettingsPermission(3, itemId);
					return true;
				}
				break;
			case 4:

				// track share was selected from a context menu

				if (allowShare) {

					// The share text goes through buildNowPlayingText. Missing playlists and rows
					// each show their own toast and share nothing.
					Intent broadcast = null;

					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							String text = buildNowPlayingText(trackItem);

							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNames.getStationName(this, themeId));
							}

							broadcast = new Intent(Intent.ACTION_SEND);
							broadcast.setType("text/plain");
							broadcast.putExtra(Intent.EXTRA_TEXT, text);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (broadcast != null) {
						startActivity(broadcast);
						return true;
					}
				}
				break;
			case 12:

				// download the track in the background

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {

						// Download requests are ignored for live streams and for tracks that are
						// not cacheable. Without a bound cache service, the request goes to the
						// service as a DOWNLOAD intent.
						if (!trackItem.isCacheable() || trackItem.type.isLiveStream()) {
							// not cacheable: nothing to do
						} else {

							if (audioCacheService != null) {

								audioCacheService.download(trackItem.uri);
							} else {

								Intent cacheDownloadIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", trackItem.uri);
								cacheDownloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY", false);
								startService(cacheDownloadIntent);

							}
							return true;
						}

					}
				}
				break;

			case 11:

				// download the track in the background, then play it

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {

						if (!trackItem.isCacheable() || trackItem.type.isLiveStream()) {
							// not cacheable: nothing to do
						} else {

							// Each PendingIntent gets its own request code from IdGenerator.
							// PendingIntents that differ only in their extras would otherwise be
							// treated as the same one and reuse the first one's extras.
							int requestCode = IdGenerator.next();

							Playlist playlistx = playlist;
							String title = trackItem.title;

							Intent playIntent = new Intent("com.P.Squaremusic.sansinternet.audio.action.PLAY",
								null, this, AudioService.class);

							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYER_TYPE", 0);

							if (playlistx != null) {
								playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_ID", playlistx.id);
							}
							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
								Audio549528_PlaylistManager.getPackagePrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.TITLE", title);
							}

							// The play intent carries a PendingIntent for the manager's load
							// intent on the same playlist file, under another fresh request code.
							Intent playlistLoadIntent
								= Audio549528_PlaylistManager.createLoadIntent(this, "Audio549528_playlist.json");

							playIntent.putExtra("com.P.Squaremusic.sansinternet.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

							PendingIntent playPendingIntent
								= PendingIntent.getService(this, requestCode, playIntent, 0);

							if (playPendingIntent != null) {

								// The cache service receives the play PendingIntent so it can be
								// sent after the download. Without a binding, the same request
								// travels as a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null) {

									audioCacheService.enqueueDownload(trackItem.uri, false, true, playPendingIntent);
								} else {

									Intent cacheDownloadIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheDownloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", trackItem.uri);
									cacheDownloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY", true);
									cacheDownloadIntent.putExtra("com.P.Squaremusic.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheDownloadIntent);
								}

							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							eventName = getAnalyticsEventName();

							eventLabel = getActivityTitleForAnalytics();

							return true;
						}

					}
				}
				break;

			case 13:

				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {

						audioCacheService.cancelDownload(trackItem.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:

				// Groups 14 and 15 both just play the row.
				playTrack(itemId);

				eventName = getAnalyticsEventName();
				eventLabel = getActivityTitleForAnalytics();
				return true;
			case 16:

				// pause the track, or if not the same track, do nothing

				if (audioService != null && playlist != null) {

					// Pause and stop act only when this row is the current track of the service's
					// playlist. Any other row falls through and returns true at the end.
					boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = sameTrackList && playlist.isCurrentIndex(itemId);

					if (sameTrack) {
						audioService.startPosition = 0;
						audioService.setKeepPosition(false);

						Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}

				}
				break;
			case 17:

				// stop the track, or if not the same track, do nothing

				if (audioService != null && playlist != null) {

					boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = sameTrackList && playlist.isCurrentIndex(itemId);

					if (sameTrack) {
						audioService.startPosition = 0;
						audioService.setKeepPosition(false);

						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
						return true;
					}

				}
				break;
			case 18:

				// rewind the track to the beginning

				if (audioService != null && playlist != null) {

					// The stored progress for the row is reset to 0 whether or not it is playing.
					// The playing row also seeks to 0. The list redraws when anything changed.
					boolean sameTrackList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = sameTrackList && playlist.isCurrentIndex(itemId);
					boolean changed = false;

					if (sameTrack) {

						audioService.startPosition = 0;
						audioService.setKeepPosition(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getTrackUri(itemId), 0);
						}
						changed = true;

					} else if (audioCacheService != null) {

						audioCacheService.updateProgress(playlist.getTrackUri(itemId), 0);
						changed = true;

					}

					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}

				}
				break;
			case 19:

				// delete the cached file

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {

						// Deletes through the bound cache service, or with a DELETE intent when
						// the service is not bound.
						if (audioCacheService != null) {

							audioCacheService.deleteCachedFile(trackItem.uri);
						} else {

							Intent cacheDeleteIntent = new Intent("com.P.Squaremusic.sansinternet.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheDeleteIntent.putExtra("com.P.Squaremusic.sansinternet.extra.FROM_URI", trackItem.uri);
							startService(cacheDeleteIntent);

						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every listed group ends here with true, including cases that did nothing for a null
		// playlist or row.
		return true;
	}

	private AudioCacheApi audioCacheServiceApi;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration change in progress before the base class keeps its instance.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		// The base class calls this to set its content layout, audio_main.
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and the "material" key to the shared checker.
		return parentChecker.isParentReachable(this, "material");
	}

}
