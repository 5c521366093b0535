package com.P.Squaremusic.sansinternet;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, kept in the default SharedPreferences.
 */
public final class PodcastPreferences {
	private static final String PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	/**
	 * STREAM when the setting is absent or names no PlayerType.
	 */
	public static PlayerType getPlayerType(final Context context) {
		final String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}
}
