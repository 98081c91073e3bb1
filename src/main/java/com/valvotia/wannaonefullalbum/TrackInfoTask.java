package com.valvotia.wannaonefullalbum;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A background lookup of what the track-info dialog shows; it reports to its TrackInfoCallback on
 * the main thread. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
	static final int TIMEOUT_MILLIS = 10000;

	protected final TrackInfoCallback callback;

	protected TrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (callback != null) {
			callback.onPreExecute();
		}
	}

	/** The item a file's tags describe: its url and source with the tags' title, artist, album, year. */
	static AudioItem describe(String url, AudioItem.Source source, TrackInfo info) {
		AudioItem item = new AudioItem(url, info != null ? info.title : null, null, source);
		if (info != null) {
			item.artist = info.artist;
			item.album = info.album;
			item.year = info.year;
		}
		return item;
	}

	/** Opens a GET request; an HTTP error status is an IOException. */
	static HttpURLConnection open(String url, String range) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// SHOUTcast serves its status page, not the stream, only to a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		int status = connection.getResponseCode();
		if (status >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + url);
		}
		return connection;
	}

	static byte[] readAll(InputStream in, int max) throws IOException {
		byte[] buffer = new byte[max];
		int length = 0;
		int n;
		while (length < max && (n = in.read(buffer, length, max - length)) > 0) {
			length += n;
		}
		byte[] out = new byte[length];
		System.arraycopy(buffer, 0, out, 0, length);
		return out;
	}
}
