package com.valvotia.wannaonefullalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that two of them never replace each other.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/** A request code that no earlier call in this process has returned. */
	public static int next() {
		return last.incrementAndGet();
	}
}
