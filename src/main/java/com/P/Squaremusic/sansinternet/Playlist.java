/*
 * Holds a playlist's tracks, its current index and, when shuffling, a separate play order of track
 * indices; step moves the current index through that order and isLastInOrder tells when its end is
 * reached. PlaylistBuilder makes a playlist from a screen's string-array resources,
 * PlaylistExpander makes one from such arrays with each PLAYLIST entry replaced by the tracks of
 * the .m3u it names, and PlaylistLoader writes a playlist to a JSON file and reads it back. The
 * builder and loader record the application context in a static field that the expander needs to
 * open .m3u assets, so one of them must run before assets can be expanded. Modes and player state
 * are stored by name() and read back with valueOf.
 */
package com.P.Squaremusic.sansinternet;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order for shuffling and the
 * playlist's modes. Screens build it from their string arrays; the playlist managers expand,
 * save and load it.
 */
public class Playlist {

	/**
	 * Names are stored in the JSON file and read back with valueOf, so renaming a constant breaks
	 * saved playlists.
	 */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	public enum AdvanceTrigger { MANUAL }

	/**
	 * The application context, taken from the first builder or loader. The expander reads
	 * .m3u assets through it, as its constructor takes no context.
	 */
	private static volatile Context appContext;

	/**
	 * Made once by ensureInitialized under the class lock and shared by every playlist.
	 */
	private static Random random;

	String id;
	String ownerName;
	String title;
	/**
	 * Prepended by AudioService to asset track paths; here only fromJson sets it.
	 */
	String folder;
	String description;
	String author;
	String location;
	String info;
	String image;
	String subtitle;
	String artwork;
	String version;
	String category;
	String album;
	String artist;
	String genre;
	List<AudioItem> tracks = new ArrayList<AudioItem>();
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Written by AudioService on each state change, and saved with the playlist.
	 */
	AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/** When the track list was built or expanded (ms epoch); saved, and read back as the loader's timestamp. */
	private long created = System.currentTimeMillis();
	/**
	 * -1 means no current track; setCurrentIndex doesn't check the range.
	 */
	private int currentIndex = -1;
	/** Indices of tracks in shuffled play order; null until shuffle() runs. */
	private List<Integer> order;

	private static void setContext(final Context context) {
		if (context != null) {
			// The application context is kept rather than the caller's; a null context leaves the
			// earlier one in place.
			appContext = context.getApplicationContext();
		}
	}

	public static void ensureInitialized() {
		synchronized (Playlist.class) {
			if (random == null) {
				random = new Random();
			}
		}
	}

	/**
	 * True when the track-types array names a playlist entry that expansion resolves.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		// Pairs are compared up to the shorter array, and a PLAYLIST entry with an empty file name
		// doesn't count.
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			if ((AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) && (files[i].length() > 0)) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return tracks.size();
	}

	/**
	 * Both are built from the same screen's list, whatever their tracks.
	 */
	public boolean isSamePlaylist(final Playlist other) {
		// Only ids are compared, and a playlist without an id matches none.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/**
	 * The same list with the same tracks in the same play order.
	 */
	public boolean matches(final Object other) {
		return (other instanceof Playlist) && isSamePlaylist((Playlist) other) && hasSameOrder((Playlist) other);
	}

	public boolean hasSameOrder(final Playlist other) {
		if ((other == null) || (other.size() != size())) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!tracks.get(i).isSameTrack(other.tracks.get(i))) {
				return false;
			}
		}
		// Unshuffled playlists (order null) match only each other; shuffled ones must have equal
		// orders element by element.
		return (order == null) ? (other.order == null) : order.equals(other.order);
	}

	/**
	 * Draws a new play order that starts with the current track.
	 */
	public void shuffle() {
		ensureInitialized();
		final List<Integer> newOrder = new ArrayList<Integer>();
		// Every index except the current one is shuffled, then the current one is put first: size
		// 4 with current 2 might give [3, 0, 1], then [2, 3, 0, 1]. With no valid current track
		// all indices are shuffled.
		for (int i = 0; i < size(); i++) {
			if (i != currentIndex) {
				newOrder.add(i);
			}
		}
		Collections.shuffle(newOrder, random);
		if (isValidIndex(currentIndex)) {
			newOrder.add(0, currentIndex);
		}
		order = newOrder;
	}

	public boolean isValidIndex(final int index) {
		return (index >= 0) && (index < size());
	}

	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(final int index) {
		return index == currentIndex;
	}

	public int indexOf(final AudioItem item) {
		for (int i = 0; i < size(); i++) {
			if (tracks.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < size(); i++) {
			// Exact string match, first match wins.
			if (tracks.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri(final int index) {
		final AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public void previous() {
		step(-1);
	}

	/**
	 * The trigger isn't used; next always moves by one.
	 */
	public void next(final AdvanceTrigger trigger) {
		step(1);
	}

	/**
	 * Moves the current track by one in play order, wrapping at either end.
	 */
	private void step(final int direction) {
		// An empty playlist keeps its current index.
		if (size() == 0) {
			return;
		}
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			// Wraps at both ends: with 3 tracks, next from 2 gives (2+1+3)%3 = 0 and previous from
			// 0 gives (0-1+3)%3 = 2; an invalid index goes to 0 either way.
			currentIndex = isValidIndex(currentIndex) ? (currentIndex + direction + size()) % size() : 0;
			return;
		}
		// An order drawn for another track count is stale and is drawn again, starting at the
		// current track.
		if ((order == null) || (order.size() != size())) {
			shuffle();
		}
		final int position = order.indexOf(currentIndex);
		// A current track missing from the order moves to the first in order; with order [2, 3, 0,
		// 1], next from 3 finds position 1 and goes to order[2] = 0.
		currentIndex = (position < 0) ? order.get(0) : order.get((position + direction + size()) % size());
	}

	/**
	 * True when the current track is the last one in play order.
	 */
	boolean isLastInOrder() {
		// With order [2, 3, 0, 1], track 1 is last; without a fitting order the index decides, as
		// when sequential.
		if (shuffleMode == ShuffleMode.SHUFFLE && (order != null) && (order.size() == size())) {
			return order.indexOf(currentIndex) == size() - 1;
		}
		return currentIndex == size() - 1;
	}

	private static List<AudioItem> readTracks(final String[] files, final String[] titles,
			final String[] descriptions, final String[] types) {
		final List<AudioItem> items = new ArrayList<AudioItem>();
		// The files array sets the track count; a missing title or description becomes "" and a
		// missing type is passed as null to fromWord.
		for (int i = 0; i < files.length; i++) {
			items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
					(i < descriptions.length) ? descriptions[i] : "",
					AudioItem.TrackType.fromWord((i < types.length) ? types[i] : null)));
		}
		return items;
	}

	/**
	 * Builds a screen's playlist from its string arrays.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String ownerName;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private final Playlist playlist;

		public PlaylistBuilder(final Context context) {
			setContext(context);
			this.playlist = new Playlist();
		}

		private PlaylistBuilder(final Playlist playlist) {
			// Used by the expander to hand back its playlist; build() then writes this builder's
			// defaults over it, so shuffle and repeat become SEQUENTIAL and OFF and ownerName null
			// unless set.
			this.playlist = playlist;
			this.id = playlist.id;
		}

		public PlaylistBuilder loadFromResources(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			// Appends, so loading twice gives the tracks twice.
			playlist.tracks.addAll(readTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes)));
			return this;
		}

		public Playlist build() {
			// Returns the same Playlist every time, so later builder calls change playlists
			// already built.
			playlist.id = id;
			playlist.ownerName = ownerName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Resolves a screen's string arrays into tracks, reading each .m3u entry (an asset, or a
	 * URL) for the tracks it lists. It can be cancelled from another thread.
	 */
	public static class PlaylistExpander {
		public String title;
		public String description;
		public String author;
		public String location;
		public String info;
		public String image;
		public String subtitle;
		public String artwork;
		public String version;
		public String category;
		public String album;
		public String artist;
		public String genre;
		public List<AudioItem> tracks;
		private final String id;
		/**
		 * Volatile so a cancel from another thread is seen by the running expand loop.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		/**
		 * Tracks already set on the expander are kept ahead of the new ones. An .m3u that can't
		 * be read adds nothing.
		 */
		public PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// A cancel made before expand stays in force, and expand still returns a builder with
			// the copied fields and preset tracks.
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.RUNNING;
			}
			final Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.location = location;
			playlist.info = info;
			playlist.image = image;
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.version = version;
			playlist.category = category;
			playlist.album = album;
			playlist.artist = artist;
			playlist.genre = genre;
			if (tracks != null) {
				playlist.tracks.addAll(tracks);
			}
			for (AudioItem item : readTracks(files, titles, descriptions, types)) {
				// Checked before each entry; the tracks gathered so far are kept.
				if (isCancelled()) {
					break;
				}
				if (item.type != AudioItem.TrackType.PLAYLIST) {
					playlist.tracks.add(item);
					continue;
				}
				try {
					playlist.tracks.addAll(readM3u(item));
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return new PlaylistBuilder(playlist);
		}

		/**
		 * Entries with a scheme are remote files, or streams when #EXTINF gives them no length
		 * (-1); the others are assets beside the .m3u.
		 */
		private static List<AudioItem> readM3u(final AudioItem entry) throws IOException {
			final List<AudioItem> items = new ArrayList<AudioItem>();
			// "://" tells a remote .m3u from an asset.
			final boolean remote = entry.uri.contains("://");
			if (!remote && (appContext == null)) {
				throw new IOException("No context to open " + entry.uri);
			}
			// Everything up to the last slash: for "lists/a.m3u" the base is "lists/", so an entry
			// "x.mp3" becomes the asset "lists/x.mp3".
			final String base = entry.uri.contains("/") ? entry.uri.substring(0, entry.uri.lastIndexOf('/') + 1) : "";
			try (InputStream in = remote ? new URL(entry.uri).openStream() : appContext.getAssets().open(entry.uri)) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				String title = null;
				boolean live = false;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						// The length sits between "#EXTINF:" (8 characters) and the comma:
						// "#EXTINF:-1,Radio" gives "-1", a live entry titled Radio, while
						// "#EXTINF:215,Song" is not live.
						live = line.substring(8, (comma < 0) ? line.length() : comma).trim().startsWith("-");
						title = (comma < 0) ? null : line.substring(comma + 1).trim();
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						final AudioItem.TrackType type = !line.contains("://") ? AudioItem.TrackType.ASSET
								: (live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
						items.add(new AudioItem((type == AudioItem.TrackType.ASSET) ? base + line : line,
								(title != null) ? title : line, entry.description, type));
						// Reset so an #EXTINF line applies only to the entry that follows it.
						title = null;
						live = false;
					}
				}
			}
			return items;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files directory.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a state set from another thread is seen.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded playlist's tracks were built or expanded (ms epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * A missing file throws FileNotFoundException; a file that isn't a playlist fails the
		 * loader and throws IOException.
		 */
		public void load(final Context context, final String fileName) throws IOException {
			setContext(context);
			state = LoaderState.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				final byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
				playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// The timestamp is when the saved tracks were built, not when they were loaded.
				timestamp = playlist.created;
			} catch (final JSONException e) {
				failUnlessCancelled();
				// A malformed file surfaces as IOException, as the method's contract states.
				throw new IOException(e);
			} catch (final IOException e) {
				failUnlessCancelled();
				throw e;
			}
			// A cancel during the load keeps CANCELLED even though the playlist has been read.
			if (!isCancelled()) {
				state = LoaderState.DONE;
			}
		}

		private void failUnlessCancelled() {
			if (!isCancelled()) {
				state = LoaderState.FAILED;
			}
		}

		public Playlist createPlaylist(final Context context) {
			setContext(context);
			// The loaded or given playlist, or null when there is neither.
			return playlist;
		}

		public void save(final Context context, final String fileName) throws IOException {
			setContext(context);
			state = LoaderState.RUNNING;
			// MODE_PRIVATE replaces any file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
			} catch (final JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONObject json = new JSONObject();
			final String[] meta = metadata(playlist);
			for (int i = 0; i < META_KEYS.length; i++) {
				// putOpt skips null values, so those keys are absent and fromJson reads them back
				// as null.
				json.putOpt(META_KEYS[i], meta[i]);
			}
			json.put("created", playlist.created);
			json.put("currentIndex", playlist.currentIndex);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("playerState", playlist.playerState.name());
			if (playlist.order != null) {
				// The order is saved only once one has been drawn; without it the playlist loads
				// unshuffled in order.
				json.put("order", new JSONArray(playlist.order));
			}
			final JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.tracks) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			final Playlist playlist = new Playlist();
			final String[] meta = new String[META_KEYS.length];
			for (int i = 0; i < META_KEYS.length; i++) {
				meta[i] = json.has(META_KEYS[i]) ? json.getString(META_KEYS[i]) : null;
			}
			// The indices follow META_KEYS, so a new key needs the same position in metadata() and
			// here.
			playlist.id = meta[0];
			playlist.ownerName = meta[1];
			playlist.title = meta[2];
			playlist.folder = meta[3];
			playlist.description = meta[4];
			playlist.author = meta[5];
			playlist.location = meta[6];
			playlist.info = meta[7];
			playlist.image = meta[8];
			playlist.subtitle = meta[9];
			playlist.artwork = meta[10];
			playlist.version = meta[11];
			playlist.category = meta[12];
			playlist.album = meta[13];
			playlist.artist = meta[14];
			playlist.genre = meta[15];
			// created, currentIndex, the modes, playerState and tracks are required: a missing one
			// throws JSONException and load fails.
			playlist.created = json.getLong("created");
			playlist.currentIndex = json.getInt("currentIndex");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
			final JSONArray order = json.optJSONArray("order");
			if (order != null) {
				playlist.order = new ArrayList<Integer>();
				for (int i = 0; i < order.length(); i++) {
					playlist.order.add(order.getInt(i));
				}
			}
			final JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject track = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
				// Optional fields fall back to null when absent.
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.tracks.add(item);
			}
			return playlist;
		}

		/**
		 * The order must match metadata() and the assignments in fromJson.
		 */
		private static final String[] META_KEYS = {"id", "ownerName", "title", "folder", "description", "author",
				"location", "info", "image", "subtitle", "artwork", "version", "category", "album", "artist", "genre"};

		private static String[] metadata(final Playlist p) {
			return new String[] {p.id, p.ownerName, p.title, p.folder, p.description, p.author, p.location, p.info,
					p.image, p.subtitle, p.artwork, p.version, p.category, p.album, p.artist, p.genre};
		}
	}
}
