package com.valvotia.wannaonefullalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache conditions. It keeps the application context that AudioCacheService hands it
 * in onCreate; before that there is no network and no cache.
 */
public final class NetworkUtils {
	static Context	context;

	private NetworkUtils() {
	}

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	public static boolean isConnected() {
		ConnectivityManager cm = getConnectivityManager();
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/** Cached files can be used once the cache has its storage. */
	public static boolean isCacheEnabled() {
		return context != null;
	}

	/** Queued downloads resume on a connection that is not metered. */
	public static boolean isAutoDownloadEnabled() {
		ConnectivityManager cm = getConnectivityManager();
		return isConnected() && !cm.isActiveNetworkMetered();
	}

	private static ConnectivityManager getConnectivityManager() {
		return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
