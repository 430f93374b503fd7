/*
 * Tests the auto-delete feature from its screens down to its rules. These cover opening the rules
 * editor behind the password, adding numbers, contacts and groups, and saving and reading them
 * back. They also cover removing matching new calls from the phone log and keeping copies in
 * DBManager, the list of kept logs, and how each rule kind matches. Screens are real activities
 * built by Robolectric, with results passed between them by hand. setRules sets the rules directly
 * on RuleEngine. Dropping RuleEngine makes the next instance() load the rules again from what was
 * saved.
 */
package com.elvefen.calllog.autodelete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.activity.AutoDeleteActivity;
import com.elvefen.calllog.activity.AutoDeleteListActivity;
import com.elvefen.calllog.activity.ContactSelectActivity;
import com.elvefen.calllog.activity.GroupSelectionActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.PasswordUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoDeleteTest {

	/**
	 * Set by startMain. Tests that never call it leave it null.
	 */
	private MainActivityImpl mMain;

	@Before
	public void setUp() {
		HostProviders.register();
	}

	// ---- jobs, from the program's start

	@Test
	public void rulesEditorOpensFromMenuBehindPasswordAndKeepsWhatIsSaved() {
		long ann = contact("Ann", "5550001", -1);
		PasswordUtil.setPassword("pw");
		startMain();

		mMain.onMenuItemClick(19, null); // the menu's auto-delete item
		answerPassword(mMain, "wrong");
		// A wrong password must not open anything.
		assertNull(shadowOf(mMain).getNextStartedActivity());
		// A second try with the right password opens the rules editor.
		mMain.onMenuItemClick(19, null);
		answerPassword(mMain, "pw");
		Intent open = shadowOf(mMain).getNextStartedActivity();
		AutoDeleteActivity rules = Robolectric.buildActivity(AutoDeleteActivity.class, open).setup().get();

		header(rules, R.id.numbers_rule_fragment).performClick();
		DialogFragment numberDlg = HostProviders.dialog(rules);
		((EditText) numberDlg.getDialog().findViewById(R.id.editPhoneNumber)).setText("555 0002");
		HostProviders.click(numberDlg.getDialog().getWindow().getDecorView(), "OK");

		header(rules, R.id.contacts_rule_fragment).performClick();
		Intent pick = shadowOf(rules).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		// The test answers as ContactSelectActivity would, with the picked contact id as an int
		// extra.
		shadowOf(rules).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(ContactSelectActivity.RES_CONTACT_ID, (int) ann));

		// performClick toggles both switches. They are expected to be on after reading back, so
		// both must start off.
		rules.findViewById(R.id.enableRuleEngineCheck).performClick();
		rules.findViewById(R.id.checkKeepAutoDelete).performClick();
		rules.findViewById(R.id.actionBar).findViewWithTag(20).performClick(); // save
		assertTrue(rules.isFinishing());

		// Without this drop, the next editor could show rules still held in memory instead of what
		// saving stored.
		HostProviders.drop(RuleEngine.class); // as after a restart: read back from the settings
		AutoDeleteActivity again = Robolectric.buildActivity(AutoDeleteActivity.class).setup().get();
		View screen = again.getWindow().getDecorView();
		assertEquals(1, HostProviders.countText(fragmentView(again, R.id.numbers_rule_fragment), "555 0002"));
		assertEquals(1, HostProviders.countText(fragmentView(again, R.id.contacts_rule_fragment), "Ann"));
		assertTrue(((android.widget.Switch) screen.findViewById(R.id.enableRuleEngineCheck)).isChecked());
		assertTrue(((android.widget.Checkable) screen.findViewById(R.id.checkKeepAutoDelete)).isChecked());

		// a log's "auto delete" action opens the rules with its number added
		new IActionListener(mMain).performAction(60, ActionData.fromLogInfo(log("5550003")), false);
		// The log action is also behind the password, so it must be answered before the editor
		// opens.
		answerPassword(mMain, "pw");
		AutoDeleteActivity fromLog = Robolectric.buildActivity(AutoDeleteActivity.class,
				shadowOf(mMain).getNextStartedActivity()).setup().get();
		assertEquals(1, HostProviders.countText(fragmentView(fromLog, R.id.numbers_rule_fragment), "5550003"));
	}

	@Test
	public void groupPickerReturnsTheTappedGroupToTheGroupRule() {
		// Each group gets its own account, so the picker shows an account row above each one.
		long work = group("Work", "me@example.com");
		group("Family", "other@example.com");
		startMain();
		AutoDeleteActivity rules = Robolectric.buildActivity(AutoDeleteActivity.class).setup().get();

		header(rules, R.id.groups_rule_fragment).performClick();
		Intent pick = shadowOf(rules).getNextStartedActivity();
		GroupSelectionActivity picker = Robolectric.buildActivity(GroupSelectionActivity.class, pick).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listSelection);
		// The list needs a layout pass before getChildAt and indexOfText can see its rows.
		layout(list);
		// Two groups under two accounts give account, Work, account, Family, which is 4 rows.
		assertEquals(4, list.getCount()); // an account row above each group
		assertEquals(1, HostProviders.countText(picker.getWindow().getDecorView(), picker.getString(R.string.groupselection_title)));
		int row = indexOfText(list, "Work");
		list.performItemClick(list.getChildAt(row), row, row);
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are handed back to the rules editor, as the system
		// would on return.
		shadowOf(rules).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(1, HostProviders.countText(fragmentView(rules, R.id.groups_rule_fragment), "Work"));

		rules.findViewById(R.id.actionBar).findViewWithTag(20).performClick();
		GroupRule saved = null;
		for (BaseRule rule : RuleEngine.instance().getRules())
			if (rule instanceof GroupRule)
				saved = (GroupRule) rule;
		// The provider id is cast to int so the expected list holds an Integer; a Long element
		// would never equal the saved one.
		assertEquals(Arrays.asList((int) work), saved.mGroupIds);

		// the picker's title bar leads back without a choice
		GroupSelectionActivity second = Robolectric.buildActivity(GroupSelectionActivity.class, pick).setup().get();
		// Tapping the title bar acts as back, so the picker must end with RESULT_CANCELED and no
		// group.
		second.findViewById(R.id.actionBarTitle).performClick();
		assertTrue(second.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
	}

	@Test
	public void newCallMatchingAnEnabledRuleLeavesThePhoneLogAndIsKept() {
		// This call exists before the rules, so it must survive. The assertion below expects it to
		// have id 1.
		call("5559999"); // before the rules were switched on
		startMain();
		setRules(true, true, numberRule("5550002"));

		// The dashed form must still match the rule's plain "5550002".
		long matching = call("555-0002");
		long other = call("5550003");
		HostProviders.finishBackgroundWork();

		// The ids are newest first: the non-matching call, then the call from before the rules.
		// The matching call's id is gone from the phone log.
		assertEquals(Arrays.asList(other, 1L), phoneLogIdsDesc());
		List<LogInfo> kept = new ArrayList<LogInfo>(DBManager.instance().getAutoDeleteLogs());
		assertEquals(1, kept.size());
		assertEquals("555-0002", kept.get(0).mNumber);
		// The kept copy remembers the phone log id it was removed under.
		assertEquals((int) matching, kept.get(0).mOrigId);
	}

	@Test
	public void autoDeletedListShowsSearchesAndDeletesKeptLogs() {
		startMain();
		// The kept logs are put straight into DBManager without any call, so the list must show
		// exactly these two.
		DBManager.instance().addAutoDeleteLog(new LogInfo(0, 7, "5550002", 1000L, 30, 0, 0), true);
		DBManager.instance().addAutoDeleteLog(new LogInfo(0, 8, "5550003", 2000L, 40, 1, 0), true);
		AutoDeleteActivity rules = Robolectric.buildActivity(AutoDeleteActivity.class).setup().get();
		rules.findViewById(R.id.viewAutoDelete).performClick();
		Intent open = shadowOf(rules).getNextStartedActivity();
		AutoDeleteListActivity list = Robolectric.buildActivity(AutoDeleteListActivity.class, open).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listAutoDeleteResult);
		assertEquals(2, listView.getCount());

		list.findViewById(R.id.actionBarAutoDeleteLog).findViewWithTag(10).performClick(); // search
		((EditText) list.findViewById(R.id.actionBarItemSearch)).setText("0003");
		assertEquals(1, listView.getCount());
		list.onBackPressed();
		assertEquals(2, listView.getCount());

		list.findViewById(R.id.actionBarAutoDeleteLog).findViewWithTag(11).performClick(); // edit
		// Edit mode adds the row check boxes, and the layout pass gives each row a view to click.
		layout(listView);
		int row = indexOfText(listView, "5550002");
		listView.getChildAt(row).findViewById(R.id.callCheck).performClick();
		list.findViewById(R.id.actionBarAutoDeleteEdit).findViewWithTag(14).performClick(); // delete
		// The delete asks for confirmation, and only OK removes the checked log.
		HostProviders.click(HostProviders.dialog(list).getDialog().getWindow().getDecorView(), "OK");
		HostProviders.finishBackgroundWork();

		assertEquals(1, DBManager.instance().getAutoDeleteLogs().size());
		assertEquals(1, listView.getCount());
		// The remaining row must be 5550003. The null check turns a missing item into a failed
		// comparison instead of an exception.
		assertEquals("5550003", listView.getAdapter().getItem(0) == null ? null
				: ((LogInfo) listView.getAdapter().getItem(0)).mNumber);
	}

	// ---- the rules the jobs rest on

	@Test
	public void eachRuleKindMatchesItsCallsAfterBeingSavedAndReadBack() {
		long friends = group("Friends", "me@example.com");
		long bob = contact("Bob", "5550010", -1);
		contact("Cid", "5550020", friends);
		contact("Dan", "5550030", -1);
		startMain();

		// With no rules saved, nothing matches, not even a contact's number.
		assertFalse(RuleEngine.instance().isMatch(log("5550010"))); // no rules
		// The rule number carries a +1, brackets, spaces and a dash, and it must still match the
		// plain "15550004".
		NumberRule byNumber = numberRule("+1 (555) 000-4");
		ContactRule byContact = new ContactRule();
		byContact.mContacts.add((int) bob);
		GroupRule byGroup = new GroupRule();
		byGroup.mGroupIds.add((int) friends);
		setRules(true, false, byNumber, byContact, byGroup);
		// After the drop, all three rules must come back from storage with their kinds and ids.
		HostProviders.drop(RuleEngine.class);

		assertEquals(3, RuleEngine.instance().getRules().size());
		assertTrue(RuleEngine.instance().isMatch(log("15550004"))); // number, other format
		assertTrue(RuleEngine.instance().isMatch(log("555-0010"))); // contact
		// Cid is in no contact rule and matches only through membership of Friends.
		assertTrue(RuleEngine.instance().isMatch(log("5550020"))); // group member
		// Dan is a known contact but belongs to no rule, so he does not match.
		assertFalse(RuleEngine.instance().isMatch(log("5550030"))); // contact outside the rules
		assertFalse(RuleEngine.instance().isMatch(log("5550099"))); // unknown number
	}

	@Test
	public void rulesSwitchedOnWithAnEmptyPhoneLogCheckTheFirstCall() {
		startMain();
		setRules(true, false, numberRule("5550002"));
		long matching = call("5550002");
		HostProviders.finishBackgroundWork();
		// The phone log was empty when the rules came on, and the very first call must still be
		// removed.
		assertFalse(phoneLogIdsDesc().contains(matching));
	}

	@Test
	public void switchedOffOrNotKeptRulesActAsSet() {
		call("5559999");
		startMain();
		NumberRule rule = numberRule("5550002");

		// There are 2 rows: the call from before startMain and this one, which stays while the
		// rules are off.
		setRules(false, true, rule); // rules off: the call stays
		call("5550002");
		HostProviders.finishBackgroundWork();
		assertEquals(2, phoneLogIdsDesc().size());

		setRules(true, false, rule); // on, not kept: deleted, nothing stored
		long deleted = call("5550002");
		HostProviders.finishBackgroundWork();
		assertFalse(phoneLogIdsDesc().contains(deleted));
		// When the rules are on but logs are not kept, the call is removed and no copy is stored.
		assertEquals(0, DBManager.instance().getAutoDeleteLogs().size());

		AppPrefereces.setBoolPref(AppPrefereces.PrefKey.FEATURE_AUTODELETE, false); // feature off
		// ModulesUtil reads the feature switch only in initialize, so the setting takes effect
		// only after this reload.
		ModulesUtil.instance().initialize();
		long stays = call("5550002");
		HostProviders.finishBackgroundWork();
		assertTrue(phoneLogIdsDesc().contains(stays));
	}

	// ---- helpers

	private void startMain() {
		mMain = HostProviders.startMain(null).get();
	}

	/**
	 * The enable and keep flags are set before saveRules. The looper is then run so any work the
	 * saving posted is finished before the test goes on.
	 */
	private static void setRules(boolean enabled, boolean keep, BaseRule... rules) {
		RuleEngine.instance().setRuleProcessingEnabled(enabled);
		RuleEngine.instance().setKeepAutoDeleteLogs(keep);
		RuleEngine.instance().saveRules(new ArrayList<BaseRule>(Arrays.asList(rules)));
		HostProviders.finishBackgroundWork();
	}

	private static NumberRule numberRule(String number) {
		NumberRule rule = new NumberRule();
		rule.mNumbers.add(number);
		return rule;
	}

	/**
	 * Every field except the number is fixed, so a match can depend only on the number.
	 */
	private static LogInfo log(String number) {
		return new LogInfo(0, 1, number, 1000L, 10, 0, 0);
	}

	/**
	 * Types into the last open dialog's password field, confirms with OK, and runs the work that
	 * follows.
	 */
	private static void answerPassword(Activity activity, String password) {
		DialogFragment dlg = HostProviders.dialog(activity);
		((EditText) dlg.getDialog().findViewById(R.id.passwordValue)).setText(password);
		HostProviders.click(dlg.getDialog().getWindow().getDecorView(), "OK");
		HostProviders.finishBackgroundWork();
	}

	/**
	 * Tapping the section header image of a rule fragment is how each rule kind starts adding an
	 * entry.
	 */
	private static View header(Activity activity, int fragmentId) {
		return fragmentView(activity, fragmentId).findViewById(R.id.sectionHeaderImage);
	}

	private static View fragmentView(Activity activity, int fragmentId) {
		return activity.getFragmentManager().findFragmentById(fragmentId).getView();
	}

	private static long call(String number) {
		// Adds an incoming 10-second call dated now and returns its phone log id, read from the
		// URI the insert returns.
		return ContentUris.parseId(HostProviders.addCall(number, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 10));
	}

	private static List<Long> phoneLogIdsDesc() {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = HostProviders.resolver().query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls._ID },
				null, null, CallLog.Calls._ID + " DESC");
		while (c.moveToNext())
			ids.add(c.getLong(0));
		c.close();
		return ids;
	}

	private static long group(String title, String account) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Groups.TITLE, title);
		v.put(ContactsContract.Groups.ACCOUNT_NAME, account);
		v.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.google");
		return ContentUris.parseId(HostProviders.resolver().insert(ContactsContract.Groups.CONTENT_URI, v));
	}

	/** Returns the contact id; the contact joins the group unless groupId is -1. */
	private static long contact(String name, String number, long groupId) {
		long id = HostProviders.addContact(name, false, 0, number);
		if (groupId != -1) {
			// A group membership belongs to a raw contact, so the raw contact id is looked up from
			// the contact id addContact returned.
			Cursor c = HostProviders.resolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + " = ?",
					new String[] { String.valueOf(id) }, null);
			c.moveToFirst();
			ContentValues v = new ContentValues();
			v.put(ContactsContract.Data.RAW_CONTACT_ID, c.getLong(0));
			c.close();
			v.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			v.put(GroupMembership.GROUP_ROW_ID, String.valueOf(groupId));
			HostProviders.resolver().insert(ContactsContract.Data.CONTENT_URI, v);
		}
		return id;
	}

	private static void layout(View view) {
		// 480 by 1600 is tall enough for every row in these short lists to get a child view.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 1600);
	}

	/**
	 * Returns the index among the laid-out child views, or -1. Callers use it as the adapter
	 * position, which holds only while the list is unscrolled.
	 */
	private static int indexOfText(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (HostProviders.countText(list.getChildAt(i), text) > 0)
				return i;
		return -1;
	}
}
