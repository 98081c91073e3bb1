package com.valvotia.wannaonefullalbum;

import java.util.Locale;

/**
 * Formats player times.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** "m:ss" for a time in milliseconds, e.g. 75000 gives "1:15"; a negative time gives "0:00". */
	public static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
