/*
 * Checks that the running app follows the phone's call log without a restart. After a call is
 * added or deleted in the provider, finishing the background work updates the call-log tab. A
 * newer call is listed above an older one, and a call the provider drops stays listed because the
 * app's store keeps it.
 */
package com.elvefen.calllog.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.CallLog;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.activity.MainActivityImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void callsAddedToOrRemovedFromThePhoneLogLaterShowWithoutRestart() {
		long now = System.currentTimeMillis();
		Uri first = HostProviders.addCall("5550101", CallLog.Calls.INCOMING_TYPE, now - 7200000L, 60);
		MainActivityImpl main = Phone.start();
		assertTrue(HostProviders.texts(Phone.tab(main)).contains("5550101"));

		HostProviders.addCall("5550102", CallLog.Calls.OUTGOING_TYPE, now - 3600000L, 60);
		HostProviders.finishBackgroundWork();
		List<String> texts = HostProviders.texts(Phone.tab(main));
		// The call from one hour ago must come before the one from two hours ago.
		assertTrue(texts.indexOf("5550102") >= 0 && texts.indexOf("5550102") < texts.indexOf("5550101"));
		assertTrue(texts.contains("(2)"));

		// the phone drops the first call; the app's store keeps it listed
		HostProviders.resolver().delete(first, null, null);
		HostProviders.finishBackgroundWork();
		assertEquals(1, HostProviders.count(CallLog.Calls.CONTENT_URI));
		texts = HostProviders.texts(Phone.tab(main));
		assertTrue(texts.contains("5550101") && texts.contains("5550102"));
	}
}
