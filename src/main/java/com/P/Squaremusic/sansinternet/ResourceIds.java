package com.P.Squaremusic.sansinternet;

/**
 * Resource ids read by the app's own views.
 */
final class ResourceIds {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
