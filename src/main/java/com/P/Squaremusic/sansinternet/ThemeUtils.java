/*
 * Static helpers that read a context's theme: colours, the resource ids behind attributes, a
 * wrapper context that applies another theme, and text colours.
 */
package com.P.Squaremusic.sansinternet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// A nonzero resourceId means the attribute points to a colour resource, which is loaded;
		// otherwise data holds the literal ARGB value.
		return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	/**
	 * 0 when the theme doesn't set the attribute.
	 */
	public static int getResourceIdFromAttr(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(final Context context, final int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	public static int getPrimaryTextColor(final Context context) {
		return context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary}).getColor(0, Color.BLACK);
	}

	/**
	 * The base colour at the theme's disabled alpha.
	 */
	public static int getSecondaryTextColor(final Context context, final int baseColor) {
		final TypedValue value = new TypedValue();
		// For example, base 0xFF202020 with alpha 0.5 gives round(255 × 0.5) = 128, which is
		// 0x80202020.
		final float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
				? value.getFloat() : 0.5f;
		return Color.argb(Math.round(Color.alpha(baseColor) * alpha), Color.red(baseColor), Color.green(baseColor),
				Color.blue(baseColor));
	}
}
