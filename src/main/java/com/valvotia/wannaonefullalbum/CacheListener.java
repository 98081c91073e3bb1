package com.valvotia.wannaonefullalbum;

/**
 * Told about every state change of a cached item.
 */
public interface CacheListener {
	void onStateChanged(String key, CacheItem.CacheState state);
}
