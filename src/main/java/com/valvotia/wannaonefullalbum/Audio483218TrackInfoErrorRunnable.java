/*
 * Dismisses dialog 3 and tells the user, with a long toast, that the track information could not
 * be retrieved.
 */
package com.valvotia.wannaonefullalbum;

import android.widget.Toast;

final class Audio483218TrackInfoErrorRunnable implements Runnable {
	private final Audio483218 audio;

	Audio483218TrackInfoErrorRunnable(Audio483218 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
