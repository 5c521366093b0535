package com.P.Squaremusic.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type word of the track-types array decides where the track is
 * played from: an asset, a local file, a remote file (which may be cached) or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from. The names, lower-cased, are the words of the track-types arrays.
	 * A PLAYLIST entry names an .m3u list that the playlist expander replaces by its tracks.
	 */
	public enum TrackType {
		ASSET, FILE, URL, STREAM, PLAYLIST;

		/**
		 * Unknown or missing words count as a remote file.
		 */
		static TrackType fromWord(final String word) {
			for (TrackType type : values()) {
				if (type.name().equalsIgnoreCase((word != null) ? word.trim() : "")) {
					return type;
				}
			}
			return URL;
		}

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(final String uri, final String title, final String description, final TrackType type) {
		this.uri = uri;
		this.title = (title != null) ? title : "";
		this.description = (description != null) ? description : "";
		this.type = type;
	}

	protected AudioItem(final Parcel in) {
		this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Two tracks are the same when they play the same location the same way.
	 */
	public boolean isSameTrack(final AudioItem other) {
		return (other != null) && (type == other.type)
				&& (uri != null) && uri.equals(other.uri);
	}

	public static boolean areSame(final AudioItem a, final AudioItem b) {
		return (a == b) || ((a != null) && a.isSameTrack(b));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Only remote files are downloaded to the cache; a live stream never ends.
	 */
	public boolean isCacheable() {
		return type == TrackType.URL;
	}

	/**
	 * Remote files and streams have a link that others can open, so sharing appends it.
	 */
	public boolean isShareableLink() {
		return (type == TrackType.URL) || (type == TrackType.STREAM);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
