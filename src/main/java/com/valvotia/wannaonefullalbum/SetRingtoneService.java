package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (the RINGTONE_TYPE extra, a
 * RingtoneManager.TYPE_* value): copies the AUDIO_ITEM (an asset under AUDIO_FOLDER, or a remote
 * file) to the shared Ringtones, Notifications or Alarms folder, registers the copy with the media
 * store and makes it the default sound. Broadcasts RINGTONE_SET (with URI) or ERROR (with
 * ERROR_MESSAGE) locally.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.valvotia.wannaonefullalbum.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String EXTRA_URI = PREFIX + "URI";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try {
			if (item == null || item.url == null || item.source.isLive()) {
				throw new IOException("No file to set as the sound");
			}
			File file = copy(item, folder, type);
			Uri uri = register(file, item, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			send(new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString()));
		} catch (IOException | RuntimeException e) {
			send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
		}
	}

	private File copy(AudioItem item, String folder, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		String name = Uri.parse(item.url).getLastPathSegment();
		File file = new File(dir, TextUtils.isEmpty(name) ? "track" : name.replaceAll("[^\\w.-]", "_"));
		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset()) {
			in = getAssets().open(!TextUtils.isEmpty(folder) ? folder + "/" + item.url : item.url);
		} else {
			connection = TrackInfoTask.open(item.url, null);
			in = connection.getInputStream();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
		return file;
	}

	/** Adds the file to the media store as a sound of the type, replacing an earlier entry for it. */
	private Uri register(File file, AudioItem item, int type) throws IOException {
		String path = file.getAbsolutePath();
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, !TextUtils.isEmpty(item.title) ? item.title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.Media.ARTIST, item.artist);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			throw new IOException("The media store did not take " + path);
		}
		return uri;
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
