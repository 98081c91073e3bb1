package com.valvotia.wannaonefullalbum;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads the tags of a remote file: its ID3v2 tag from the start of the download, else the ID3v1
 * tag of its last 128 bytes (a range request). Reports onTrackInfo(item, info); info is null when
 * the file cannot be fetched, empty when it has no tags.
 */
public class HttpInfoTask extends TrackInfoTask<String> {
	private String url;
	private TrackInfo info;

	public HttpInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Void doInBackground(String... urls) {
		url = urls[0];
		try {
			HttpURLConnection connection = open(url, null);
			try (InputStream in = connection.getInputStream()) {
				info = TrackInfo.fromId3v2(in);
			} finally {
				connection.disconnect();
			}
			if (info == null) {
				connection = open(url, "bytes=-128");
				try (InputStream in = connection.getInputStream()) {
					if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
						info = TrackInfo.fromId3v1(readAll(in, 128));
					}
				} finally {
					connection.disconnect();
				}
			}
			if (info == null) {
				info = new TrackInfo();
			}
		} catch (IOException | RuntimeException e) {
			info = null;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (callback != null) {
			callback.onTrackInfo(TrackInfoTask.describe(url, AudioItem.Source.FILE, info), info);
		}
	}
}
