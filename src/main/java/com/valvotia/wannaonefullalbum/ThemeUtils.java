package com.valvotia.wannaonefullalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's theme, e.g. the tints of the player controls from the style that the
 * theme's toolbar_theme attribute names.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at; 0 when the theme lacks it. */
	public static int resolveAttrRes(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the style res laid over its theme, to read the style's colours from. */
	public static Context resolveStyle(Context context, int res) {
		return new ContextThemeWrapper(context, res);
	}

	/** The style's primary text colour: the tint of the player controls (white when unset). */
	public static int getTextColor(Context style) {
		return getColor(style, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The style's secondary text colour, which the mode indicators use; fallback when unset. */
	public static int getActiveTint(Context style, int fallback) {
		return getColor(style, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour of a theme attribute such as colorPrimary; 0 when the theme lacks it. */
	public static int resolveColor(Context context, int attr) {
		return getColor(context, attr, 0);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
