/*
 * Stand-in for the billing helper's receiver of the store's "purchases updated" broadcast: it
 * hands each one to its listener (see IabHelper).
 */
package com.elvefen.calllog.inapputil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mListener != null)
			mListener.receivedBroadcast();
	}
}
