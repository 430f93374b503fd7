/*
 * Declares a broadcast receiver for incoming MMS that handles nothing: each broadcast it is given
 * ends in an exception.
 */
package com.elvefen.calllog.defaultsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for new MMS messages (not implemented).
 */
@SuppressWarnings("deprecation")
public final class MMSBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context _context, final Intent _intent) {
		// Any matching broadcast fails here with UnsupportedOperationException instead of being
		// quietly ignored.
		throw new UnsupportedOperationException("Not implemented");
	}
}
