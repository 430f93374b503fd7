package com.elvefen.calllog.defaultsms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service called upon "respond via message" action (not implemented).
 */
@SuppressWarnings("deprecation")
public final class HeadlessSmsSendService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		// Any bind request throws, so no client can ever get a binder.
		throw new UnsupportedOperationException("Not implemented");
	}
}
