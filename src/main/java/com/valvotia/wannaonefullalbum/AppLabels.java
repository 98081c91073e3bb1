package com.valvotia.wannaonefullalbum;

import android.content.Context;

/**
 * The app's label, which the screens share in place of a track's title when nothing plays.
 */
public final class AppLabels {
	private AppLabels() {
	}

	/** The string resource of the app's label, the key that getLabel reads; -1 when there is none. */
	public static int getLabelRes(Context context) {
		int labelRes = context.getApplicationInfo().labelRes;
		return labelRes != 0 ? labelRes : -1;
	}

	/** The text of the label key from getLabelRes; the package's label for -1. */
	public static String getLabel(Context context, int labelKey) {
		if (labelKey != -1) {
			return context.getString(labelKey);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
