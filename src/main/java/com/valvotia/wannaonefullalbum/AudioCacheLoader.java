/*
 * Each request runs on the IntentService worker thread, one at a time. The whole file is read into
 * a fresh map before registerCache, so a read that fails registers nothing and the broadcast says
 * ERROR. MERGE_AND_DELETE is not acted on here; it is only handed back to the receiver.
 */
package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads cache file FILENAME from app storage into a new map, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	static final String	EXTRA_FILENAME			= "com.valvotia.wannaonefullalbum.extra.FILENAME";
	static final String	EXTRA_MERGE_AND_DELETE	= "com.valvotia.wannaonefullalbum.extra.MERGE_AND_DELETE";
	static final String	BROADCAST_LOADED		= "com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.LOADED";
	static final String	BROADCAST_FILE_NOT_FOUND= "com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	static final String	BROADCAST_ERROR			= "com.valvotia.wannaonefullalbum.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action = BROADCAST_FILE_NOT_FOUND;
		// A null or empty name gives no file, so the result is FILE_NOT_FOUND, the same as for a
		// name whose file does not exist.
		File file = filename != null && filename.length() > 0 ? getFileStreamPath(filename) : null;
		if (file != null && file.exists()) {
			try {
				// The loaded map starts without an event listener.
				AudioCacheMap map = new AudioCacheMap(null);
				load(file, map);
				AudioCacheService.registerCache(filename, map);
				action = BROADCAST_LOADED;
			} catch (IOException e) {
				e.printStackTrace();
				action = BROADCAST_ERROR;
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		// Handed back as false when the request had no flag.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Also used by AudioCacheUpdater. The stream is closed even when read throws, and a bad file,
	 * such as one with an unknown state name or one cut short, surfaces as IOException.
	 */
	static void load(File file, AudioCacheMap map) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			map.read(in);
		}
	}
}
