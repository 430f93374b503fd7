/*
 * Exercises the dialer tab of the main activity: keypad typing, T9 contact search, placing calls,
 * long-press shortcuts, speed dial and the keypad tone setting. setUp seeds two contacts and two
 * calls, starts the main activity and keeps the dialer fragment's view. The private helpers use
 * that view to press keys by tag and to read back the typed number and the search results. Calls
 * and other launched screens are checked through the intents Robolectric records on the main
 * activity. Played tones are read from ShadowToneGenerator, which setUp resets so each test sees
 * only its own tones.
 */
package com.elvefen.calllog.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.ToneGenerator;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.activity.SpeedDialActivity;
import com.elvefen.calllog.contacts.Phone;
import com.elvefen.calllog.fragment.DialerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerTabTest {

	private ActivityController<MainActivityImpl> mController;
	private MainActivityImpl mMain;
	private View mDialer;

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		ShadowToneGenerator.reset();
		HostProviders.addContact("Anna Berg", false, 0, "555-0101", "555-0199");
		HostProviders.addContact("Bob Carter", false, 0, "5550202");
		// The outgoing call is the newer of the two log entries; pressing call with nothing typed
		// later fills in its number.
		HostProviders.addCall("5550777", Calls.OUTGOING_TYPE, System.currentTimeMillis() - 60000, 30);
		HostProviders.addCall("5550101", Calls.INCOMING_TYPE, System.currentTimeMillis() - 120000, 30);
		mController = HostProviders.startMain(null);
		mMain = mController.get();
		// The index passed to the Phone helper selects the dialer tab, as the cast shows.
		mDialer = ((DialerFragment) Phone.tab(mMain, 10)).getView();
	}

	@Test
	public void keypadSearchCallAndLongPresses() {
		type(2, 6);
		assertEquals("26", number());
		assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_6), tones());
		// T9: "26" begins Anna and Bob: the first with the count, which lists both
		assertEquals(Arrays.asList("Anna Berg", "5550199", "2"), search());
		// The count row opens a dialog of all matches; picking its second row copies that
		// contact's number into the dial field.
		mDialer.findViewById(R.id.dialerSearchContainerCount).performClick();
		ListView list = (ListView) HostProviders.dialog(mMain).getView().findViewById(R.id.listDialerResult);
		assertEquals(Arrays.asList("Anna Berg", "5550199", "Bob Carter", "5550202"), HostProviders.texts(list));
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("5550202", number());
		// Calling sends ACTION_CALL with a tel: URI of the typed number and then empties the
		// field.
		mDialer.findViewById(R.id.dialerCall).performClick();
		assertCall("tel:5550202");
		assertEquals("", number());

		// an empty call fills in the last number
		mDialer.findViewById(R.id.dialerCall).performClick();
		// 5550777 is the newest call from setUp, at one minute ago, ahead of the incoming call at
		// two minutes.
		assertEquals("5550777", number());
		clear();

		// long 1: voicemail; long 0: '+'; delete
		longPress(1);
		assertCall("voicemail:");
		// A long 0 puts a plus sign in front of what is typed next, so typing 9 gives +9, and one
		// tap on delete removes only the last character.
		longPress(0);
		type(9);
		assertEquals("+9", number());
		mDialer.findViewById(R.id.dialerNumberDel).performClick();
		assertEquals("+", number());

		// no contact matches: add one with the number
		type(9, 9);
		// With +99 no contact matches, so the search area offers only the add action, which starts
		// an insert intent carrying the typed number as the phone extra.
		HostProviders.click(mDialer.findViewById(R.id.dialerSearch), "Add to contacts");
		Intent add = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("+99", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void searchMatchesNameTokensByT9AndNumbersFromThreeDigits() {
		type(2, 3, 7, 4); // "Berg", a later name token
		// B-E-R-G falls on keys 2-3-7-4, so the second name token of the first contact matches
		// once.
		assertEquals(Arrays.asList("Anna Berg", "5550199", "1"), search());
		clear();
		type(5, 5); // two digits match no number
		assertEquals(Arrays.asList("Add to contacts"), search());
		type(5); // three match inside every number
		// Three fives occur in all three stored numbers, two of the first contact and one of the
		// second, hence the count 3.
		assertEquals(Arrays.asList("Anna Berg", "5550199", "3"), search());
		clear();
		type(0, 1, 0, 1); // Anna's other number
		// Matching ignores the dash stored in 555-0101, so 0101 finds it.
		assertEquals(Arrays.asList("Anna Berg", "5550101", "1"), search());
	}

	@Test
	public void speedDialOnLongPressAssignsThenCalls() {
		// With key 3 still unassigned, a long press asks first. OK starts the contact picker, and
		// its result, built by the Phone helper for row 1, assigns the second contact's number, as
		// the later call shows.
		longPress(3);
		HostProviders.click(HostProviders.dialog(mMain).getView(), "OK");
		Intent pick = shadowOf(mMain).getNextStartedActivity();
		shadowOf(mMain).receiveResult(pick, Activity.RESULT_OK, Phone.pick(pick, 1, null));
		// Flushes the background work the result starts before the key is used.
		HostProviders.finishBackgroundWork();

		longPress(3);
		// Now the same long press calls the assigned number directly.
		assertCall("tel:5550202");
		// with digits typed a long press is no speed dial
		type(1);
		longPress(3);
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	@Test
	public void keypadToneFollowsTheSetting() {
		// The main activity is paused and stopped while the settings screen toggles the
		// preference, then restarted and resumed so the dialer reads the new value.
		mController.pause().stop();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		HostProviders.click(settings.getWindow().getDecorView(), "Keypad tones");
		mController.restart().resume();
		type(4);
		assertEquals("4", number());
		// Tones played in the other tests show they are on by default; after the toggle, typing
		// still enters the digit but plays no tone.
		assertEquals(new ArrayList<Integer>(), tones());
	}

	@Test
	public void speedDialScreenAssignsReplacesAndRemovesAKey() {
		// The speed dial screen is reached from settings, through the intent the Speed dial row
		// starts.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		HostProviders.click(settings.getWindow().getDecorView(), "Speed dial");
		SpeedDialActivity screen = Robolectric.buildActivity(SpeedDialActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		Phone.layout(screen);
		assertEquals(Arrays.asList("4", "Tap to add a contact"), HostProviders.texts(screen.findViewById(R.id.speedDial4)));

		// assign: the picker asks which of Anna's numbers
		screen.findViewById(R.id.speedDial4).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		// The Phone helper builds the picker result for row 0 with the number 5550101, the choice
		// among the first contact's two numbers.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Phone.pick(pick, 0, "5550101"));
		Phone.layout(screen);
		assertEquals(Arrays.asList("4", "Anna Berg", "5550101"), HostProviders.texts(screen.findViewById(R.id.speedDial4)));
		// The assignment is persisted in AppPrefereces under key 4, not only drawn on screen.
		assertEquals("5550101", AppPrefereces.getSpeedDialNumber(4));

		// replace opens the picker for the same key, remove empties it
		screen.findViewById(R.id.speedDial4).performClick();
		// Replace reopens ContactSelectActivity with the key in REQ_EXTRA_INT, so its result lands
		// on the same key.
		HostProviders.click(HostProviders.dialog(screen).getView(), "Replace speed dial");
		Intent replace = shadowOf(screen).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), replace.getComponent().getClassName());
		assertEquals(4, replace.getIntExtra(ContactSelectActivity.REQ_EXTRA_INT, -1));
		screen.findViewById(R.id.speedDial4).performClick();
		// Remove clears both the key's row and the stored number, which then reads as null.
		HostProviders.click(HostProviders.dialog(screen).getView(), "Remove speed dial");
		Phone.layout(screen);
		assertEquals(Arrays.asList("4", "Tap to add a contact"), HostProviders.texts(screen.findViewById(R.id.speedDial4)));
		assertNull(AppPrefereces.getSpeedDialNumber(4));
	}

	/**
	 * Keys are found by tag: each digit key is tagged with its KeyEvent code, and KEYCODE_0 to
	 * KEYCODE_9 are consecutive, so digit 5 maps to KEYCODE_5.
	 */
	private void type(int... digits) {
		for (int digit : digits)
			mDialer.findViewById(R.id.dialerHost).findViewWithTag(KeyEvent.KEYCODE_0 + digit).performClick();
	}

	/**
	 * A long press may start background work, such as the speed dial lookup, so it is flushed
	 * before the caller asserts.
	 */
	private void longPress(int digit) {
		mDialer.findViewById(R.id.dialerHost).findViewWithTag(KeyEvent.KEYCODE_0 + digit).performLongClick();
		HostProviders.finishBackgroundWork();
	}

	private void clear() {
		// A long press on delete empties the whole number, whereas a tap removes one character.
		mDialer.findViewById(R.id.dialerNumberDel).performLongClick();
	}

	private String number() {
		return ((TextView) mDialer.findViewById(R.id.dialerNumber)).getText().toString();
	}

	/**
	 * Returns every text in the search area in layout order: name, number and match count, or the
	 * add action when nothing matches.
	 */
	private List<String> search() {
		return HostProviders.texts(mDialer.findViewById(R.id.dialerSearch));
	}

	private void assertCall(String data) {
		// Takes the next started intent, so each call is consumed once and a later assertion sees
		// the one after it.
		Intent call = shadowOf(mMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(data, call.getDataString());
	}

	/**
	 * Reduces the recorded tones to their types so they compare with ToneGenerator constants.
	 */
	private static List<Integer> tones() {
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
			tones.add(tone.type());
		return tones;
	}
}
