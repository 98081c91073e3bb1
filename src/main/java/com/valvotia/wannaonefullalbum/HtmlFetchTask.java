package com.valvotia.wannaonefullalbum;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Gets the listener stats of a live stream: fetches the 7.html status page of the stream's
 * SHOUTcast server and parses it. Reports onMetadata(stats), or handleError(e) on failure; an
 * ItemCallback also hears onHttpResponse(page) and, for a page without stats, onHtmlError(url, code).
 */
public class HtmlFetchTask extends TrackInfoTask<String> {
	/** the page could not be parsed */
	public static final int CODE_UNPARSEABLE = -1;
	/** the page could not be fetched (no connection, HTTP error) */
	public static final int CODE_FETCH_FAILED = -2;
	/** the page was empty */
	public static final int CODE_EMPTY = -3;

	private String url;
	private String page;
	private ListenerStats stats;
	private Exception error;
	private int code;

	public HtmlFetchTask(TrackInfoCallback callback) {
		super(callback);
	}

	/** The status page of the stream's server: its root's 7.html. */
	static String statsUrl(String streamUrl) throws IOException {
		URL u = new URL(streamUrl);
		return new URL(u.getProtocol(), u.getHost(), u.getPort(), "/7.html").toString();
	}

	@Override
	protected Void doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = open(statsUrl(url), null);
			try (InputStream in = connection.getInputStream()) {
				page = new String(readAll(in, 65536), StandardCharsets.UTF_8);
			} finally {
				connection.disconnect();
			}
			stats = ListenerStats.fromHttpResponse(page);
			if (stats == null) {
				code = page.trim().isEmpty() ? CODE_EMPTY : CODE_UNPARSEABLE;
				error = new IOException("No station status in " + statsUrl(url));
			}
		} catch (IOException | RuntimeException e) {
			code = CODE_FETCH_FAILED;
			error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (callback == null) {
			return;
		}
		if (callback instanceof Callbacks.ItemCallback) {
			Callbacks.ItemCallback itemCallback = (Callbacks.ItemCallback) callback;
			itemCallback.onHttpResponse(page);
			if (stats == null) {
				itemCallback.onHtmlError(url, code);
			}
		}
		if (stats != null) {
			callback.onMetadata(stats);
		} else {
			callback.handleError(error);
		}
	}
}
