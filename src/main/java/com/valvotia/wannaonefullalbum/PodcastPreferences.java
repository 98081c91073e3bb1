package com.valvotia.wannaonefullalbum;

import android.content.Context;

/**
 * The player preferences of the album screens.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The player type; STREAM is the only one the player has. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
