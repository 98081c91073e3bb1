package com.valvotia.wannaonefullalbum;

/**
 * What a track-info task reports. Every method has a default, so a listener overrides the forms it
 * needs; the defaults hand each result on to the plainer form:
 * onTrackInfo(item, info) → onTrackInfo(info) → onMetadata (ListenerStats.empty() for tags, null
 * when none could be read) → onResult; handleError(e) → handleError() → onMetadata(null).
 * <p>
 * The stats task reports onMetadata(stats) or, on failure, handleError(e); the tag tasks report
 * onTrackInfo(item, info), where info is null when the file's tags could not be read. All calls
 * come on the main thread.
 */
public interface TrackInfoCallback {
	/** The task is about to start. */
	default void onPreExecute() {
	}

	/** A station's stats; null when there are none. */
	default void onMetadata(ListenerStats stats) {
		onResult(stats);
	}

	/** The task's result in its plainest form (ListenerStats or null). */
	default void onResult(Object result) {
	}

	/** A file's tags; null when they could not be read. */
	default void onTrackInfo(TrackInfo info) {
		onMetadata(info != null ? ListenerStats.empty() : null);
	}

	/** A file's tags with the item they describe (its url, title, artist, album and year). */
	default void onTrackInfo(AudioItem item, TrackInfo info) {
		onTrackInfo(info);
	}

	/** The lookup failed; e tells why. */
	default void handleError(Exception e) {
		handleError();
	}

	default void handleError() {
		onMetadata(null);
	}
}
