package com.valvotia.wannaonefullalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started. The screens use it to blink the
 * current-time text while playback is paused.
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			if (running) {
				tick.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public Blinker(Runnable tick) {
		this.tick = tick;
	}

	/** Starts ticking; a start while already running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
