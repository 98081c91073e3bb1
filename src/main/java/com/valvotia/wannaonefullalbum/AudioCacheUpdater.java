/*
 * Updates one entry of a cache file on the IntentService worker thread and writes the file back.
 * It uses the map that AudioCacheService has registered under the file name, so the map in memory
 * and the file stay in step. With no map registered, it loads the file into a map used only for
 * this request, or starts from an empty map when the file does not exist.
 */
package com.valvotia.wannaonefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file itself) and saves that file. Broadcasts SAVED or ERROR with all
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	static final String	ACTION_SET_DOWNLOADED	= "com.valvotia.wannaonefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String	EXTRA_AUDIO_CACHE_FILENAME
												= "com.valvotia.wannaonefullalbum.extra.AUDIO_CACHE_FILENAME";
	static final String	EXTRA_KEY				= "com.valvotia.wannaonefullalbum.extra.KEY";
	static final String	EXTRA_PATH				= "com.valvotia.wannaonefullalbum.extra.PATH";
	static final String	BROADCAST_SAVED			= "com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.SAVED";
	static final String	BROADCAST_ERROR			= "com.valvotia.wannaonefullalbum.AudioCacheUpdater.broadcast.ERROR";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and nothing is broadcast for it.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_SAVED;
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				if (file.exists())
					AudioCacheLoader.load(file, map);
			}
			// The flag is set to true here, so setDownloaded never deletes a file on this path.
			// setState comes last, so statusListener hears DOWNLOADED only once the path is
			// recorded.
			map.setDownloaded(key, true);
			map.setPath(key, path);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Written through a temporary file, so a failed save leaves the previous file in
			// place.
			AudioCacheSaver.save(file, map);
		} catch (IOException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so the receiver gets back the key, the path and
		// anything else it sent.
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
