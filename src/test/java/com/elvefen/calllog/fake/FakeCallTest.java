/*
 * Tests the fake call screen, which writes a made-up row into the call log provider. The tests
 * reach FakeCallActivity through the call log menu or build it directly. They fill its number,
 * direction and duration controls, press the insert action and read the single provider row
 * through FakeHost. The dialogs are DialogFragments, so the main looper runs before they are
 * looked up, and recreate() checks that their state survives a rebuilt screen.
 */
package com.elvefen.calllog.fake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.provider.CallLog.Calls;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectActivity;
import com.elvefen.calllog.activity.FakeCallActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ModulesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FakeCallTest {

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
	}

	@Test
	public void fakeCallFromLogMenuGoesIntoPhoneLogAndCallLogTab() {
		// The main activity is kept so its call log list can be checked for the new row
		// afterwards.
		MainActivityImpl main = HostProviders.startMain(HostProviders.runLauncher()).get();
		String fakeCallItem = main.getString(R.string.title_fakecall);
		View menu = openLogMenu(main);
		((View) HostProviders.find(menu, fakeCallItem).getParent()).performClick(); // menu item 20
		// The fake call screen is built from the intent the menu item recorded on the main
		// activity.
		FakeCallActivity fake = Robolectric.buildActivity(FakeCallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		((TextView) fake.findViewById(R.id.fakeCallNumber)).setText("5557777");
		fake.findViewById(R.id.fakeCallDirectionOutgoing).performClick();
		fake.findViewById(R.id.fakeCallDuration).performClick();
		// Runs the main looper so the duration dialog fragment is added before it is looked up by
		// its empty tag.
		ShadowLooper.idleMainLooper();
		View duration = ((DialogFragment) fake.getFragmentManager().findFragmentByTag("")).getView();
		// The minute picker's first child is its edit field; typing 2 and sending the done action
		// commits the value as input on the picker would.
		EditText minutes = (EditText) ((ViewGroup) duration.findViewById(R.id.numberPickerMinute)).getChildAt(0);
		minutes.requestFocus();
		minutes.setText("2");
		minutes.onEditorAction(EditorInfo.IME_ACTION_DONE);
		((View) HostProviders.find(duration, fake.getString(R.string.dialog_set)).getParent()).performClick();
		fake.findViewById(R.id.actionBar).findViewWithTag(21).performClick(); // Insert
		// Insert finishes the screen after writing the row.
		assertTrue(fake.isFinishing());

		ContentValues row = FakeHost.onlyRow(Calls.CONTENT_URI);
		assertEquals("5557777", row.getAsString(Calls.NUMBER));
		assertEquals(Calls.OUTGOING_TYPE, (int) row.getAsInteger(Calls.TYPE));
		// Two minutes are stored as 2 * 60 = 120 seconds.
		assertEquals(120, (int) row.getAsInteger(Calls.DURATION));
		// Once background work is done, the call log tab lists the new number.
		HostProviders.finishBackgroundWork();
		assertNotNull(HostProviders.find(main.findViewById(R.id.containerFragment), "5557777"));

		// the feature switch, as Settings sets it, takes the item out of the menu
		AppPrefereces.setBoolPref(AppPrefereces.PrefKey.FEATURE_FAKECALL, false);
		// Reinitializing ModulesUtil applies the changed preference, after which the reopened menu
		// lacks the item.
		ModulesUtil.instance().initialize();
		assertNull(HostProviders.find(openLogMenu(main), fakeCallItem));
	}

	@Test
	public void numberIsRequiredAndPickedContactNamesTheRow() {
		HostProviders.addContact("Ann Lee", false, 0, "5553333");
		FakeCallActivity fake = Robolectric.buildActivity(FakeCallActivity.class).setup().get();
		View insert = fake.findViewById(R.id.actionBar).findViewWithTag(21);

		// Pressing insert with an empty number shows the invalid-number toast, keeps the screen
		// open and writes nothing.
		insert.performClick();
		assertEquals(fake.getString(R.string.errmessage_invalidphonenumber), ShadowToast.getTextOfLatestToast());
		assertFalse(fake.isFinishing());
		assertEquals(0, HostProviders.count(Calls.CONTENT_URI));

		fake.findViewById(R.id.fakeCallNumberAdd).performClick();
		FakeHost.pickFirstContact(fake);
		// The number field shows the picked contact as name <number>, but the row stores the bare
		// number and puts the name in CACHED_NAME.
		assertEquals("Ann Lee <5553333>", ((TextView) fake.findViewById(R.id.fakeCallNumber)).getText().toString());
		fake.findViewById(R.id.fakeCallDirectionMissed).performClick();
		insert.performClick();
		assertTrue(fake.isFinishing());
		ContentValues row = FakeHost.onlyRow(Calls.CONTENT_URI);
		assertEquals("5553333", row.getAsString(Calls.NUMBER));
		assertEquals("Ann Lee", row.getAsString(Calls.CACHED_NAME));
		assertEquals(Calls.MISSED_TYPE, (int) row.getAsInteger(Calls.TYPE));
		// A missed call is stored with duration 0.
		assertEquals(0, (int) row.getAsInteger(Calls.DURATION));
	}

	@Test
	public void durationAndNumberDialogsComeBackWhenTheScreenIsRebuilt() {
		HostProviders.addContact("Ann Lee", false, 0, "5553333", "5554444");
		// The controller is kept so recreate() can rebuild the activity, as on a configuration
		// change.
		ActivityController<FakeCallActivity> fake = Robolectric.buildActivity(FakeCallActivity.class).setup();
		fake.get().findViewById(R.id.fakeCallDuration).performClick();
		EditText minutes = (EditText) ((ViewGroup) HostProviders.dialog(fake.get()).getView().findViewById(R.id.numberPickerMinute)).getChildAt(0);
		minutes.requestFocus();
		minutes.setText("2");
		minutes.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Rebuilding must keep the dialog and its unsaved value: 2 minutes shows as
		// DateTimeUtil.getDuration(120).
		fake.recreate();
		View duration = HostProviders.dialog(fake.get()).getView();
		assertNotNull(HostProviders.find(duration, DateTimeUtil.getDuration(120)));
		assertNotNull(HostProviders.find(duration, fake.get().getString(R.string.dialog_set)));

		fake.get().findViewById(R.id.fakeCallNumberAdd).performClick();
		// The picker is built from the request the screen started for a result; its first contact
		// has two numbers, so tapping it opens a dialog to choose one.
		ActivityController<ContactSelectActivity> picker = Robolectric.buildActivity(ContactSelectActivity.class,
				shadowOf(fake.get()).getNextStartedActivityForResult().intent).setup();
		HostProviders.finishBackgroundWork();
		shadowOf((ListView) picker.get().findViewById(R.id.listContactResult)).performItemClick(0);
		// That choice dialog must survive the picker being recreated and still list the second
		// number.
		picker.recreate();
		assertNotNull(HostProviders.find(HostProviders.dialog(picker.get()).getView(), "5554444"));
	}

	private static View openLogMenu(MainActivityImpl main) {
		// The log action bar's button tagged 2 opens the menu, and the popup view is returned so
		// its items can be looked up.
		main.findViewById(R.id.actionBarLog).findViewWithTag(2).performClick();
		return HostProviders.popup();
	}
}
