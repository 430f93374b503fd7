package com.elvefen.calllog.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvefen.calllog.ProdConstants;
import com.elvefen.calllog.activity.MainActivityLauncher;

/**
 * The way back to a hidden app: dialling ProdConstants.SHOW_NUMBER opens the launcher instead of
 * placing the call.
 */
public final class OutgoingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (ProdConstants.SHOW_NUMBER.equals(number)) {
			setResultData(null);

			Intent launcher = new Intent(context, MainActivityLauncher.class);
			launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launcher);
		}
	}
}
