package com.valvotia.wannaonefullalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET.
 */
public final class DownloadUtils {
	public interface Listener {
		int getBufferSize();

		/** Returns true to stop the download. */
		boolean onProgress(long progress);

		void setTotalBytes(long bytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Sends the Accept header, fails on a status other than 2xx or a content type in
	 * unacceptableMimeTypes, and writes the body to toFile, reporting the bytes so far after each
	 * read. A download that fails or is stopped leaves no file behind.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader,
	                            Collection<String> unacceptableMimeTypes, Listener l) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				type = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(type))
					throw new IOException("Unacceptable content type " + type + ": " + fromUri);
			}
			l.setTotalBytes(connection.getContentLength());
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[l.getBufferSize()];
				long progress = 0;
				int n;
				while ((n = in.read(buffer)) >= 0) {
					out.write(buffer, 0, n);
					progress += n;
					if (l.onProgress(progress))
						return;
				}
				complete = true;
			} finally {
				if (!complete)
					toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
