/*
 * Plays the tracks of one playlist on a single MediaPlayer, driven by start intents that carry the
 * play, pause, stop, previous and next actions, and reports every change through local broadcasts.
 * onStartCommand dispatches each action. play prepares a track asynchronously, onPrepared starts
 * it, onCompletion picks what follows by repeat mode, and stop or onError release the player. A
 * play request for a playlist the service doesn't hold goes through playFromManager, which takes
 * the playlist from the static loadedPlaylist that the managers set, waiting for their
 * PLAYLIST_LOADED broadcast if it isn't there yet. Each state change is mirrored into the held
 * playlist, and bound screens read state, position and duration through the public getters.
 */
package com.P.Squaremusic.sansinternet;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over, one at a time on a MediaPlayer, and
 * tells the screens what it does through local broadcasts. Screens bind to it for its state and
 * start it with the play, pause, stop, previous and next actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The names go out in STATE_CHANGED through name(), and Playlist restores them with valueOf
	 * from saved files, so renaming a constant breaks both.
	 */
	public enum PlayerState { Preparing, Playing, Paused, Stopped }

	/**
	 * Every action, extra and broadcast name built here starts with this prefix.
	 */
	private static final String PREFIX = "com.P.Squaremusic.sansinternet.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/**
	 * The extra under which a manager's PLAYLIST_LOADED broadcast names the playlist it loaded;
	 * playFromManager compares it with the requested id.
	 */
	private static final String MANAGER_EXTRA_PLAYLIST_ID = PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

	/** The playlist a manager loaded or expanded last, kept for a play request that waits for it. */
	private static volatile Playlist loadedPlaylist;

	/** Where the next prepared track starts, in ms, when the position is kept; then 0 again. */
	public int startPosition = 0;

	private Playlist playlist;
	/**
	 * Preparing between prepareAsync and onPrepared, Playing or Paused while a prepared player
	 * exists, Stopped after the player is released.
	 */
	private PlayerState state = PlayerState.Stopped;
	/**
	 * A new MediaPlayer is made for each prepared track; releasePlayer releases it and sets this
	 * to null.
	 */
	private MediaPlayer player;
	/**
	 * Compared by reference in play to choose between resuming and preparing again; releasePlayer
	 * clears it.
	 */
	private AudioItem currentItem;
	/**
	 * Kept in step with the playlist's own mode by setPlaylist and setRepeatMode.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean keepPosition = false;
	/**
	 * The player type of the latest play request, echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType = 0;
	private LocalBroadcastManager broadcastManager;
	/** Waits for a manager's PLAYLIST_LOADED when a play request names a playlist not held here. */
	private BroadcastReceiver loadReceiver;

	static void onPlaylistLoaded(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/** Given the expanded playlist, which a play request for its id then plays. */
	static void onPlaylistExpanded(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every state, track and error broadcast goes through this manager, so it must exist
		// before the first start command.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// A request without a player type keeps the previous one.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Without an index, the current track is played, or track 0 when there is none: a
			// current index of -1 becomes max(-1, 0) = 0.
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
					(playlist != null) ? Math.max(playlist.getCurrentIndex(), 0) : 0);
			// A request that names no playlist, or names the held one, plays from the held
			// playlist.
			if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
				playFromManager(intent, playlistId, index);
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while Playing; a pause during Preparing is ignored, and that track
			// still starts once prepared.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			if ((playlist != null) && (playlist.size() > 0)) {
				if (ACTION_NEXT.equals(action)) {
					playlist.next(Playlist.AdvanceTrigger.MANUAL);
				} else {
					playlist.previous();
				}
				// Cleared so a skipped-to track starts at 0 even when keepPosition is set.
				startPosition = 0;
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays index of a playlist this service doesn't hold: the one its manager loaded last,
	 * or the one the manager loads for the request's load intent.
	 */
	private void playFromManager(final Intent intent, final String playlistId, final int index) {
		// Read once, since another thread may replace the volatile field between the check and the
		// use.
		final Playlist loaded = loadedPlaylist;
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_LOAD_INTENT);
		final String managerPrefix = intent.getStringExtra(EXTRA_MANAGER_PREFIX);
		if ((loaded != null) && playlistId.equals(loaded.id)) {
			setPlaylist(loaded);
			play(index);
			return;
		}
		// Without a load intent or manager prefix the request is dropped and nothing plays.
		if ((loadIntent == null) || (managerPrefix == null)) {
			return;
		}
		// Only one load is awaited at a time, so an earlier request can no longer start playback
		// once a newer one replaces it.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent result) {
				// Both the broadcast's id and the stored playlist must match, so a load of another
				// playlist by the same manager doesn't start this one.
				final Playlist loaded = loadedPlaylist;
				if (playlistId.equals(result.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID))
						&& (loaded != null) && playlistId.equals(loaded.id)) {
					// Unregistered at the first match, so one load plays once.
					broadcastManager.unregisterReceiver(this);
					loadReceiver = null;
					setPlaylist(loaded);
					play(index);
				}
			}
		};
		final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		// A filter category lets broadcasts that carry CATEGORY_DEFAULT match; broadcasts with no
		// category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is sent, so an immediate reply isn't missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			loadIntent.send();
		} catch (final PendingIntent.CanceledException e) {
			// A cancelled load intent leaves nothing waiting and nothing plays.
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
		}
	}

	/**
	 * Resumes when index is the paused track, else prepares it from its asset, file or URL. An
	 * index of -1 with no current track starts the first track in play order.
	 */
	private void play(int index) {
		// With no valid current track, -1 steps to the first in play order: sequentially next()
		// turns -1 into 0, and when shuffling it takes order.get(0).
		if ((index < 0) && (playlist != null) && !playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.next(Playlist.AdvanceTrigger.MANUAL);
			index = playlist.getCurrentIndex();
		}
		// An index out of range, or no playlist, changes nothing, not even the state.
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// Resumes only the very same AudioItem object that is paused; any other index prepares a
		// new player.
		if ((state == PlayerState.Paused) && (item == currentItem)) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		// releasePlayer also clears currentItem, so the new item must be set after it.
		releasePlayer();
		currentItem = item;
		// With keepPosition set, a position a screen put in startPosition survives until
		// onPrepared seeks to it.
		if (!keepPosition) {
			startPosition = 0;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = playlist.folder;
				// A non-empty folder is prepended to asset names: folder "a" with uri "b.mp3"
				// opens "a/b.mp3".
				final String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri;
				// The descriptor is closed once setDataSource has returned.
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparing and the track broadcasts go out before prepareAsync, so screens show the
			// new title while it loads.
			setState(PlayerState.Preparing);
			sendNowPlayingText();
			broadcastManager.sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
			player.prepareAsync();
		} catch (final IOException | RuntimeException e) {
			releasePlayer();
			setState(PlayerState.Stopped);
			sendError(item.title + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// A kept position is applied once, then cleared so the following tracks start at 0.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Repeats the track, goes on in play order, or stops after the last track unless the whole
	 * list repeats.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (playlist == null) {
			stop();
		} else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			currentItem = null;
			// Prepares the same index again from its start.
			play(playlist.getCurrentIndex());
		} else if (playlist.isLastInOrder() && (repeatMode != Playlist.RepeatMode.ALL_TRACKS)) {
			stop();
		} else {
			playlist.next(Playlist.AdvanceTrigger.MANUAL);
			play(playlist.getCurrentIndex());
		}
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		// Read before releasePlayer clears currentItem.
		final String title = (currentItem != null) ? currentItem.title : "";
		releasePlayer();
		setState(PlayerState.Stopped);
		sendError(title + ": error " + what);
		// Returning true marks the error handled, so MediaPlayer doesn't follow it with
		// onCompletion.
		return true;
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
	}

	private void setState(final PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so a saved playlist keeps the player state.
			playlist.playerState = newState;
		}
		final Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		final Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcastManager.sendBroadcast(intent);
	}

	private void sendError(final String message) {
		final Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		if (loadReceiver != null) {
			// A pending load wait is dropped so its receiver doesn't outlive the service.
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		releasePlayer();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// A null playlist keeps the previous repeat mode.
			repeatMode = playlist.repeatMode;
		}
	}

	public PlayerState getState() {
		return state;
	}

	public void setKeepPosition(final boolean keepPosition) {
		this.keepPosition = keepPosition;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public String getNowPlayingText() {
		return (currentItem != null) ? currentItem.title : "";
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlayerState.Preparing;
	}

	public boolean isStreaming() {
		// True while a live-stream track is preparing, playing or paused.
		return (currentItem != null) && currentItem.type.isLiveStream() && (state != PlayerState.Stopped);
	}

	/** True while a track is prepared: playing or paused. */
	private boolean hasPreparedPlayer() {
		// Preparing is excluded, since position and duration may be read from MediaPlayer only
		// once it is prepared.
		return ((player != null) && ((state == PlayerState.Playing) || (state == PlayerState.Paused)));
	}

	/** -1 while no track is prepared. */
	public int getCurrentPosition() {
		return hasPreparedPlayer() ? player.getCurrentPosition() : -1;
	}

	/** -1 while unknown, as for a live stream. */
	public int getDuration() {
		return hasPreparedPlayer() ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (hasPreparedPlayer()) {
			player.seekTo(position);
			final Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
			intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		// Set in both places so completion handling and the saved playlist agree.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		// The action getters let screens build start intents without the private constants.
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
