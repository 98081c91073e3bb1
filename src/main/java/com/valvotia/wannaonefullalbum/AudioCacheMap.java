package com.valvotia.wannaonefullalbum;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file: a map from URL key to CacheItem. Each item's file lives in
 * getDirectory() under its fileName. The loader, saver and updater reach it from their worker
 * threads, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface CacheEventListener {
		void onFileDeleted(String url, String path, boolean bSuccess);
	}

	/** Shared empty map; it never gets listeners. */
	public static final AudioCacheMap	EMPTY	= new AudioCacheMap(null);

	public CacheListener				statusListener;
	public CacheEventListener			eventListener;
	private final Map<String, CacheItem>
										items	= new LinkedHashMap<>();

	public AudioCacheMap(CacheEventListener listener) {
		eventListener = listener;
	}

	/** Takes in other's items; they replace items under the same key. */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> taken = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, CacheItem> e : other.items.entrySet())
				taken.put(e.getKey(), e.getValue().copy());
		}
		synchronized (this) {
			items.putAll(taken);
		}
	}

	public synchronized boolean contains(String key) {
		return key != null && items.containsKey(key);
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Tells statusListener when the state really changes. */
	public void setState(String key, CacheItem.CacheState state) {
		if (key == null)
			return;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.state == state)
				return;
			item.state = state;
		}
		CacheListener listener = statusListener;
		if (listener != null)
			listener.onStateChanged(key, state);
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	/** Clearing the flag of a downloaded item deletes its file and tells eventListener. */
	public void setDownloaded(String key, boolean downloaded) {
		if (key == null)
			return;
		String path = null;
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.cached && !downloaded)
				path = getPath(key);
			item.cached = downloaded;
		}
		if (path != null && path.length() > 0 && new File(path).exists()) {
			boolean success = new File(path).delete();
			CacheEventListener listener = eventListener;
			if (listener != null)
				listener.onFileDeleted(key, path, success);
		}
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * The path of key's file, or "" when it has none. A plain file name that is not a key (no '/')
	 * gives its path in the cache directory.
	 */
	public synchronized String getPath(String key) {
		if (key == null)
			return "";
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0))
			return "";
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized void setPath(String key, String path) {
		if (key != null)
			obtain(key).fileName = path != null ? new File(path).getName() : "";
	}

	/** The same key always gives the same path. */
	public String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public String getDirectory() {
		return new File(NetworkUtils.context.getFilesDir(), "audio_cache").getAbsolutePath();
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized void setProgress(String key, int progress) {
		if (key != null)
			obtain(key).progress = progress;
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.fileName != null ? item.fileName : "");
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.progress);
		}
	}

	synchronized void read(DataInputStream in) throws IOException {
		for (int n = in.readInt(); n > 0; --n) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			try {
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.cached = in.readBoolean();
			item.progress = in.readInt();
			items.put(key, item);
		}
	}
}
