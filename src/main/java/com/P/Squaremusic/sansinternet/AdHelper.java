package com.P.Squaremusic.sansinternet;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ads, so the ad
 * container is hidden and nothing is loaded.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadAd(final Activity activity, final LinearLayout container) {
		if (container != null) {
			container.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
