package com.valvotia.wannaonefullalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the services' onBind. It holds its service weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T>	serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
