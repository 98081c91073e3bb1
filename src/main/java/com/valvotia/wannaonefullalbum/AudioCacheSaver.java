package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCache) to that file in app
 * storage and broadcasts SAVED, CANCELLED (nothing registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String	EXTRA_FILENAME			= "com.valvotia.wannaonefullalbum.extra.FILENAME";
	static final String	BROADCAST_SAVED			= "com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.SAVED";
	static final String	BROADCAST_CANCELLED		= "com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.CANCELLED";
	static final String	BROADCAST_ERROR			= "com.valvotia.wannaonefullalbum.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so it goes to the foreground at once. */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	static void startForeground(android.app.Service service) {
		service.startForeground(R.id.audio_cache_notification,
		        new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
		                .setContentTitle(service.getString(R.string.status_saving_cache))
		                .setSmallIcon(android.R.drawable.stat_notify_sync)
		                .setShowWhen(false)
		                .build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String action = BROADCAST_CANCELLED;
		if (map != null) {
			try {
				save(getFileStreamPath(filename), map);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** Writes to a temporary file first, so a failed save leaves the old file whole. */
	static void save(File file, AudioCacheMap map) throws IOException {
		File tmp = new File(file.getPath() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
			map.write(out);
		}
		if (!tmp.renameTo(file))
			throw new IOException("Unable to write " + file);
	}
}
