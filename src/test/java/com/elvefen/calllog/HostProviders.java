package com.elvefen.calllog;

import android.content.ContentResolver;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.elvefen.calllog.stubs.CallLogProviderStub;
import com.elvefen.calllog.stubs.ContactsProviderStub;
import com.elvefen.calllog.stubs.SmsProviderStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part for the start example and the tests: registers the phone's providers (the
 * stand-ins in stubs/) and runs the app's AsyncTasks on the calling thread, so their work is done
 * when the main looper is idled.
 */
public final class HostProviders {

	public static void register() {
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Runs what the main looper holds, including AsyncTask results and DBMonitor's delayed checks. */
	public static void finishBackgroundWork() {
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
	}
}
