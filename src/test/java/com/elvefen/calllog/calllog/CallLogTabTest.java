/*
 * Drives the call log tab of the main screen over calls seeded in the host providers, reading
 * results from the tab's expandable list adapter and its visible texts. Phone.start opens the
 * screen and tearDown calls Phone.stop after each test. The private helpers read group titles, add
 * up the child rows across all groups, and set filter dates through the platform date picker.
 */
package com.elvefen.calllog.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.data.GroupInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogTabTest {

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void tabGroupsSortsFiltersAndSearches() {
		Calendar noon = Calendar.getInstance();
		// The three calls are placed at noon on 10, 11 and 12 March 2024, 86400000 ms (one day)
		// apart.
		noon.set(2024, Calendar.MARCH, 10, 12, 0, 0);
		// Anna owns 5550111, so that call shows her name instead of the number.
		HostProviders.addContact("Anna", false, 0, "5550111");
		HostProviders.addCall("5550110", CallLog.Calls.INCOMING_TYPE, noon.getTimeInMillis(), 10);
		HostProviders.addCall("5550111", CallLog.Calls.OUTGOING_TYPE, noon.getTimeInMillis() + 86400000L, 20);
		HostProviders.addCall("5550112", CallLog.Calls.MISSED_TYPE, noon.getTimeInMillis() + 2 * 86400000L, 0);
		MainActivityImpl main = Phone.start();
		View tab = Phone.tab(main);
		// In the default layout the first group is 12 March, holding one call, 5550112.
		assertEquals(List.of("MAR 12, 2024", "(1)", "5550112"), HostProviders.texts(tab).subList(5, 8));

		// View: group by direction, then sort by date ascending
		Phone.clickBar(main, R.id.actionBarLog, 13);
		HostProviders.click(HostProviders.popup(), "Group by: Date");
		HostProviders.click(HostProviders.dialog(main).getView(), "Direction");
		// Grouped by direction, the groups follow the default newest-first order (missed on the
		// 12th, outgoing on the 11th, incoming on the 10th); sorting ascending reverses them.
		assertEquals(List.of("Missed", "Outgoing", "Incoming"), List.of(group(tab, 0), group(tab, 1), group(tab, 2)));
		Phone.clickBar(main, R.id.actionBarLog, 13);
		HostProviders.click(HostProviders.popup(), "Sort by: Date (Desc)");
		View sort = HostProviders.dialog(main).getView();
		HostProviders.click(sort, "Date");
		HostProviders.click(sort, "Ascending");
		assertEquals(List.of("Incoming", "Outgoing", "Missed"), List.of(group(tab, 0), group(tab, 1), group(tab, 2)));

		// Filter: between 10 and 11 March, both days included
		Phone.clickBar(main, R.id.actionBarLog, 12);
		View filter = HostProviders.dialog(main).getView();
		filter.findViewById(R.id.filterDateBetween).performClick();
		pickDate(filter, R.id.filterDateStartSelect, 10);
		// The 10th and 11th are kept and the call on the 12th is dropped, so both picked days are
		// inclusive.
		pickDate(filter, R.id.filterDateEndSelect, 11);
		HostProviders.click(filter, "Filter");
		List<String> texts = HostProviders.texts(tab);
		assertTrue(texts.contains("5550110") && texts.contains("Anna"));
		assertFalse(texts.contains("5550112"));

		// Search by name, then by number
		Phone.clickBar(main, R.id.actionBarLog, 10);
		EditText search = tab.findViewById(R.id.actionBarItemSearch);
		search.setText("ann");
		// The lowercase "ann" finds Anna's call, and "0110" finds a number by a part of it.
		assertEquals(1, children(tab));
		assertTrue(HostProviders.texts(tab).contains("5550111"));
		search.setText("0110");
		assertEquals(1, children(tab));
		assertTrue(HostProviders.texts(tab).contains("5550110"));
	}

	@Test
	public void freeVersionListsTheRestrictedCountThenTheUnlimitedRow() {
		// 49 calls, one second apart, all within the last hour.
		long start = System.currentTimeMillis() - 3600000L;
		for (int i = 0; i < 49; i++)
			HostProviders.addCall("55502" + (10 + i), CallLog.Calls.INCOMING_TYPE, start + i * 1000L, 5);
		MainActivityImpl main = Phone.start();
		View tab = Phone.tab(main);
		assertEquals(49, children(tab));
		// Below the limit every call is listed and no unlimited row closes the list.
		assertFalse(list(tab).getGroup(list(tab).getGroupCount() - 1) instanceof GroupInfo.GroupUnlimitedInfo);

		// Two newer calls make 51; the free version lists 50 and adds the unlimited row, and the
		// oldest call, 5550210, is the one left out.
		HostProviders.addCall("5550259", CallLog.Calls.INCOMING_TYPE, start + 60000L, 5);
		HostProviders.addCall("5550260", CallLog.Calls.INCOMING_TYPE, start + 61000L, 5);
		HostProviders.finishBackgroundWork();
		assertEquals(50, children(tab));
		assertTrue(list(tab).getGroup(list(tab).getGroupCount() - 1) instanceof GroupInfo.GroupUnlimitedInfo);
		assertFalse(HostProviders.texts(tab).contains("5550210"));
	}

	private static void pickDate(View filter, int field, int day) {
		filter.findViewById(field).performClick();
		// Clicking the date field opens a DatePickerDialog, which is then the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2024, Calendar.MARCH, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Background work is run so the filter dialog shows the picked date before the next step.
		HostProviders.finishBackgroundWork();
	}

	private static String group(View tab, int position) {
		return ((GroupInfo) list(tab).getGroup(position)).getTitle();
	}

	/**
	 * Rows are split across groups, so the count adds up the children of every group.
	 */
	private static int children(View tab) {
		ExpandableListAdapter list = list(tab);
		int count = 0;
		for (int i = 0; i < list.getGroupCount(); i++)
			count += list.getChildrenCount(i);
		return count;
	}

	private static ExpandableListAdapter list(View tab) {
		return ((ExpandableListView) tab.findViewById(R.id.groupListViewLog)).getExpandableListAdapter();
	}
}
