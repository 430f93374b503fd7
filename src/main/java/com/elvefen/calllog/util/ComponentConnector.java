/*
 * Counts registered activities in one shared atomic counter, so isGUIRegistered reports whether at
 * least one is registered; each register needs a matching unregister.
 */
package com.elvefen.calllog.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ComponentConnector {

	// number of activities that are currently registered
	static AtomicInteger mActivityCount = new AtomicInteger(0);
	
	public static void registerActivity() {
		mActivityCount.incrementAndGet();
	}
	
	public static void unregisterActivity() {
		mActivityCount.decrementAndGet();
	}
	
	public static boolean isGUIRegistered() {
		return mActivityCount.get() > 0;
	}
}
