package com.elvefen.calllog.fake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.FakeSmsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class FakeSmsTest {

	/**
	 * The SMS provider root the rows are read back from.
	 */
	private static final Uri SMS = Uri.parse("content://sms");
	private FakeSmsActivity sms;

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		HostProviders.addContact("Ann Lee", false, 0, "5553333");
		sms = Robolectric.buildActivity(FakeSmsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FakeSmsActivity.class)).setup().get();
	}

	@Test
	public void fakeSmsStartedByItsIntentGoesIntoSmsProvider() {
		TextView notice = (TextView) sms.findViewById(R.id.fakesms_feature_notavailable);
		assertEquals(View.VISIBLE, notice.getVisibility());
		// The screen still opens while showing its not-available notice, which must carry text.
		assertFalse(notice.getText().toString().isEmpty());

		// The contact icon has no id of its own, so it is reached as the third child of the
		// address field's parent.
		View contactEdit = sms.findViewById(R.id.fakesms_contact_edit);
		((ViewGroup) contactEdit.getParent()).getChildAt(2).performClick(); // the contact icon
		// FakeHost runs the picker and returns its result to this screen, which fills the address.
		FakeHost.pickFirstContact(sms);
		sms.findViewById(R.id.fakesms_date).performClick();
		// Each dialog fragment is added only when the main looper runs, so the looper is idled
		// before the dialog is read and after its button is pressed.
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) dialog("dateFragment");
		// Months are zero-based as in Calendar, so 2 is March; the same numbers build the expected
		// time below.
		date.updateDate(2020, 2, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		sms.findViewById(R.id.fakesms_time).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) dialog("timeFragment");
		time.updateTime(10, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		sms.findViewById(R.id.fakesms_sent).performClick();
		((TextView) sms.findViewById(R.id.fakesms_body)).setText("See you at ten");
		sms.findViewById(R.id.actionBarAcceptText).performClick(); // the action bar's Insert
		assertTrue(sms.isFinishing());

		ContentValues row = FakeHost.onlyRow(SMS);
		assertEquals("5553333", row.getAsString("address"));
		assertEquals("1", row.getAsString("person"));
		// In the SMS provider, type 2 is a sent message and type 1 an inbox message.
		assertEquals(2, (int) row.getAsInteger("type"));
		assertEquals("See you at ten", row.getAsString("body"));
		long expected = new GregorianCalendar(2020, 2, 4, 10, 30).getTimeInMillis();
		// Compared to the minute: dividing both values by 60000 drops any seconds and milliseconds
		// the stored time may carry.
		assertEquals(expected / 60000, row.getAsLong("date") / 60000);
	}

	@Test
	public void numberAndBodyAreCheckedAndInboxIsTheDefault() {
		TextView number = (TextView) sms.findViewById(R.id.fakesms_contact_edit);
		TextView body = (TextView) sms.findViewById(R.id.fakesms_body);
		View inbox = sms.findViewById(R.id.fakesms_inbox), sent = sms.findViewById(R.id.fakesms_sent);
		View accept = sms.findViewById(R.id.actionBarAcceptText);

		number.setText("call me");
		body.setText("hi");
		// A number containing letters is refused before the body is checked.
		accept.performClick();
		assertEquals(sms.getString(R.string.errmessage_invalidphonenumber), ShadowToast.getTextOfLatestToast());
		number.setText(" 5551234 ");
		body.setText("   ");
		accept.performClick();
		// Surrounding spaces do not spoil the number, so the blank body is what is refused here;
		// the stored address later shows the spaces were trimmed.
		assertEquals(sms.getString(R.string.errmessage_invalidsmsbody), ShadowToast.getTextOfLatestToast());
		assertFalse(sms.isFinishing());
		assertEquals(0, HostProviders.count(SMS));

		// Inbox is selected by default, and the two direction buttons exclude each other.
		assertTrue(inbox.isSelected() && !sent.isSelected());
		sent.performClick();
		assertTrue(sent.isSelected() && !inbox.isSelected());
		inbox.performClick();
		body.setText("hi");
		accept.performClick();
		assertTrue(sms.isFinishing());
		ContentValues row = FakeHost.onlyRow(SMS);
		assertEquals("5551234", row.getAsString("address"));
		assertEquals(1, (int) row.getAsInteger("type"));
		// A typed number links no contact, so person is empty.
		assertNull(row.getAsString("person"));
		assertEquals("hi", row.getAsString("body"));
	}

	@Test
	public void aNumberHandedInWithoutAContactIsTheOneInserted() {
		// The FAKESMS_NUMBER extra prefills the address, so only the body needs typing.
		sms = Robolectric.buildActivity(FakeSmsActivity.class, new Intent(RuntimeEnvironment.getApplication(), FakeSmsActivity.class)
				.putExtra(FakeSmsActivity.FAKESMS_NUMBER, "5557777")).setup().get();
		((TextView) sms.findViewById(R.id.fakesms_body)).setText("hello");
		sms.findViewById(R.id.actionBarAcceptText).performClick();
		assertEquals("5557777", FakeHost.onlyRow(SMS).getAsString("address"));
	}

	private android.app.Dialog dialog(String tag) {
		// The date and time dialogs are DialogFragments found by tag, and the Dialog inside holds
		// the buttons.
		return ((DialogFragment) sms.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}
}
