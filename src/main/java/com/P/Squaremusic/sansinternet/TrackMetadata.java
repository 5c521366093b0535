package com.P.Squaremusic.sansinternet;

/**
 * Status of a SHOUTcast stream as its server reports it. empty() stands for "no status", and
 * screens test for it by identity.
 */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	private final String songTitle;
	/** Non-zero while the source is connected to the server. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	TrackMetadata(final String songTitle) {
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
