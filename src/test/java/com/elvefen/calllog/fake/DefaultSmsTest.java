/*
 * Checks that the app declares each component Android requires of a default SMS app, and how the
 * compose screen reacts to holding the role or not. The first half queries the package manager for
 * the send-to activity, the respond-via-message service and the SMS and MMS delivery receivers,
 * with the permissions that guard them. The second half sets the role holder through ShadowSms,
 * builds ComposeSMSActivity from a resolved send-to intent and looks for the notice fragment after
 * the main looper runs.
 */
package com.elvefen.calllog.fake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.defaultsms.ComposeSMSActivity;
import com.elvefen.calllog.defaultsms.HeadlessSmsSendService;
import com.elvefen.calllog.defaultsms.MMSBroadcastReceiver;
import com.elvefen.calllog.defaultsms.SMSBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

@RunWith(RobolectricTestRunner.class)
public class DefaultSmsTest {

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
	}

	@Test
	public void componentsMakeTheAppEligibleAndComposeOffersToHandTheRoleBack() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Each of the four schemes must resolve to the same activity and service, since a sender
		// may use any of them.
		for (String scheme : new String[] { "sms", "smsto", "mms", "mmsto" }) {
			Uri to = Uri.parse(scheme + ":5551234");
			ResolveInfo compose = pm.resolveActivity(new Intent(Intent.ACTION_SENDTO, to), 0);
			assertEquals(ComposeSMSActivity.class.getName(), compose.activityInfo.name);
			ResolveInfo service = pm.resolveService(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, to), 0);
			assertEquals(HeadlessSmsSendService.class.getName(), service.serviceInfo.name);
			// The service must require this permission so that only the system can ask it to send
			// a reply.
			assertEquals(Manifest.permission.SEND_RESPOND_VIA_MESSAGE, service.serviceInfo.permission);
		}
		ResolveInfo sms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).get(0);
		assertEquals(SMSBroadcastReceiver.class.getName(), sms.activityInfo.name);
		assertEquals(Manifest.permission.BROADCAST_SMS, sms.activityInfo.permission);
		// The MMS receiver is matched by the WAP push action together with the MMS mime type.
		ResolveInfo mms = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
				.setType("application/vnd.wap.mms-message"), 0).get(0);
		assertEquals(MMSBroadcastReceiver.class.getName(), mms.activityInfo.name);
		assertEquals(Manifest.permission.BROADCAST_WAP_PUSH, mms.activityInfo.permission);

		// opened by a "send to" while another app holds the role: the notice only
		ShadowSms.setDefaultSmsPackage("com.android.mms");
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"));
		// The intent is made explicit with the class that resolution chose, so the activity is
		// built the way the system would start it.
		sendTo.setClassName(RuntimeEnvironment.getApplication(), pm.resolveActivity(sendTo, 0).activityInfo.name);
		ActivityController<ComposeSMSActivity> controller = Robolectric.buildActivity(ComposeSMSActivity.class, sendTo).setup();
		ComposeSMSActivity compose = controller.get();
		assertEquals(String.format(compose.getString(R.string.fakesms_default), compose.getString(R.string.app_name)),
				((TextView) compose.findViewById(R.id.composeSmsTitle)).getText().toString());
		ShadowLooper.idleMainLooper();
		// While another app holds the role, the screen shows only its title text and adds no
		// dialog fragment.
		assertNull(compose.getFragmentManager().findFragmentByTag(""));

		// while this app holds the role, resuming offers to hand it back
		ShadowSms.setDefaultSmsPackage(compose.getPackageName());
		// Pausing and resuming checks the role again, and the looper must run before the fragment
		// appears.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		Fragment notice = compose.getFragmentManager().findFragmentByTag("");
		((View) HostProviders.find(notice.getView(), compose.getString(R.string.dialog_ok)).getParent()).performClick();
		// Pressing OK starts the system's change-default request for a result, naming the package
		// that held the role before, so the role goes back to it.
		Intent change = shadowOf(compose).getNextStartedActivityForResult().intent;
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		assertEquals("com.android.mms", change.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}
}
