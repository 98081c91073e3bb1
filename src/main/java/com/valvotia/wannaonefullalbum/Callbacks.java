package com.valvotia.wannaonefullalbum;

/**
 * Callback types bound to one item.
 */
public final class Callbacks {
	private Callbacks() {
	}

	/** A stats callback for one item that also hears about the stats page itself. */
	public interface ItemCallback extends TrackInfoCallback {
		/**
		 * The stats page of the stream at url gave no stats; code is one of the HtmlFetchTask.CODE_*
		 * values.
		 */
		default void onHtmlError(String url, int code) {
		}

		/** The stats page as fetched; null when it could not be fetched. */
		default void onHttpResponse(String page) {
		}
	}
}
