package com.valvotia.wannaonefullalbum;

/**
 * One cached URL: its state, the name of its file in the cache directory, whether that file is
 * downloaded (cached) and the progress set for it.
 */
public class CacheItem {
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState	state		= CacheState.NONE;
	public String		fileName	= "";
	public boolean		cached;
	public int			progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.fileName = fileName;
		item.cached = cached;
		item.progress = progress;
		return item;
	}
}
