package com.P.Squaremusic.sansinternet;

import android.content.Context;

/**
 * Names of what the screens play when no track names itself. The app is its only station: its
 * id is the string resource of the app's label.
 */
public final class StationNames {
	private StationNames() {
	}

	public static int getDefaultStationId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getStationName(final Context context, final int stationId) {
		return context.getString(stationId);
	}
}
