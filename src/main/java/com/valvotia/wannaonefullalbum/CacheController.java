package com.valvotia.wannaonefullalbum;

/**
 * The cache API the screens reach through binding AudioCacheService. Keys are the items' URLs.
 */
public interface CacheController {
	void selectFile(String filename);

	void prefetchCache(String filename);

	boolean download(String url);

	boolean deleteCache(String key);

	void setItemFlag(String key, boolean value);

	void setItemState(String key, CacheItem.CacheState state);

	void setItemProgress(String key, int progress);

	CacheItem getCacheItem(String key);

	boolean isInCache(String key);

	boolean isCached(String key);

	String getCachePath(String key);
}
