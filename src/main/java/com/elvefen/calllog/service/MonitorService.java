package com.elvefen.calllog.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.elvefen.calllog.action.AsyncAction;
import com.elvefen.calllog.manager.CallLogManager;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.manager.DBMonitor;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.manager.SMSManager;

/**
 * Keeps the app's log store in step with the phone: creates the managers (each registers with
 * DBMonitor), starts DBMonitor listening to the providers and runs the first sync.
 */
public final class MonitorService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();

		ContactManager.instance();
		CallLogManager.instance();
		SMSManager.instance();
		LogManager.instance();

		DBMonitor.instance().startListening();
		AsyncAction.initLogs();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		DBMonitor.instance().stopListening();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
