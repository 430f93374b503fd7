/*
 * Drives the contact details screen and the statistics screen under Robolectric, and checks the
 * counts and durations they show against call rows seeded through HostProviders. Each test
 * registers the host data, adds contacts and calls, and starts the main activity. It then builds
 * each next activity from the intent the previous one started, because Robolectric records started
 * intents instead of launching them. After each step that loads data, background work is flushed
 * and the screen laid out before its texts are read, so the assertions see finished lists.
 */
package com.elvefen.calllog.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactDetailsActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.StatisticsActivity;
import com.elvefen.calllog.fragment.ContactsFragment;
import com.elvefen.calllog.util.DateTimeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	@Test
	public void detailsShowChartsHistoryAndStatisticsOfTheContact() throws Exception {
		HostProviders.register();
		// The first contact has two numbers written with a dash, while the calls use bare digits;
		// the five history rows asserted below show that calls to both numbers are matched to it.
		HostProviders.addContact("Anna Berg", false, 0, "555-0101", "555-0199");
		HostProviders.addContact("Bob Carter", false, 0, "5550202");
		// Calls are spaced an hour apart so their order is fixed. Of the seven, five belong to the
		// first contact (60 s incoming, 120 s and 30 s outgoing, one missed, one rejected), one to
		// the second contact and one to no contact.
		long hour = 3600000, now = System.currentTimeMillis();
		HostProviders.addCall("5550101", Calls.INCOMING_TYPE, now - hour, 60);
		HostProviders.addCall("5550199", Calls.OUTGOING_TYPE, now - 2 * hour, 120);
		HostProviders.addCall("5550199", Calls.OUTGOING_TYPE, now - 3 * hour, 30);
		HostProviders.addCall("5550199", Calls.MISSED_TYPE, now - 4 * hour, 0);
		HostProviders.addCall("5550101", Calls.REJECTED_TYPE, now - 5 * hour, 0);
		HostProviders.addCall("5550202", Calls.INCOMING_TYPE, now - 6 * hour, 600);
		HostProviders.addCall("5550999", Calls.MISSED_TYPE, now - 7 * hour, 0);
		// from the contacts tab: the row's actions, "View call history"
		MainActivityImpl main = HostProviders.startMain(null).get();
		// Opens the tab chosen by the index given to the Phone helper and taps the front of the
		// first row; the header assertion on the details screen confirms it is the first contact.
		ContactsFragment contacts = Phone.tab(main, 11);
		((ListView) contacts.getView().findViewById(R.id.listContactResult)).getChildAt(0).findViewById(R.id.itemFront).performClick();
		HostProviders.click(HostProviders.dialog(main).getView(), "View call history");
		// The details screen is built from the intent the main activity recorded when the menu
		// entry was tapped.
		ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		HostProviders.finishBackgroundWork();
		Phone.layout(details);

		// the charts: this contact's calls of all calls in each direction (missed with rejected)
		assertEquals(Arrays.asList("INCOMING", "1", "OUTGOING", "2", "MISSED", "2"),
				HostProviders.texts(details.findViewById(R.id.contact_info_fragment_container)));
		assertEquals("Anna Berg", HostProviders.texts(details.findViewById(R.id.actionBar)).get(0));
		ListView history = (ListView) details.findViewById(R.id.listViewCallLog);
		// Five rows: every call to either of the first contact's numbers, and none from the second
		// contact or the unknown number.
		assertEquals(5, history.getAdapter().getCount());

		// Switches the details screen to the tab tagged 21; executing pending fragment
		// transactions and flushing background work make its statistics fragment present and
		// filled before it is read.
		details.findViewById(R.id.tabHeaderContact).findViewWithTag(21).performClick();
		details.getFragmentManager().executePendingTransactions();
		HostProviders.finishBackgroundWork();
		Phone.layout(details);
		View stats = details.findViewById(R.id.containerTabFragment);
		// Worked sums: outgoing 120 + 30 = 150 s shows as 2m 30s, incoming 60 s as 1m 0s, and the
		// five calls total 60 + 150 = 210 s, or 3m 30s; unlike the charts, missed and rejected are
		// listed apart.
		assertEquals(Arrays.asList("VOICE CALLS", "Incoming", "1 calls", "1m 0s", "Outgoing", "2 calls", "2m 30s", "Missed",
				"1 calls", "0m 0s", "Rejected", "1 calls", "0m 0s", "TOTAL", "5 calls", "3m 30s"), HostProviders.texts(stats).subList(0, 16));
		List<String> longest = HostProviders.texts(stats.findViewById(R.id.stat_duration_outgoing));
		// The longest outgoing call is the 120 s one, and inside a single contact's statistics it
		// is shown without the contact's name.
		assertTrue(longest.toString(), longest.contains("2m 0s") && !longest.contains("Anna Berg"));
	}

	@Test
	public void statisticsOfAllCallsWithTheDateFilter() throws Exception {
		HostProviders.register();
		HostProviders.addContact("Anna Berg", false, 0, "5550101");
		// Calls are placed relative to the start of the current month: two fall in the previous
		// month and two a minute or two after it starts, so the date filter below keeps only the
		// latter pair.
		long month = DateTimeUtil.getStartThisMonth(), day = 24 * 3600000L;
		HostProviders.addCall("5550101", Calls.INCOMING_TYPE, month - 3 * day, 600);
		HostProviders.addCall("5550999", Calls.OUTGOING_TYPE, month - 2 * day, 90);
		HostProviders.addCall("5550101", Calls.INCOMING_TYPE, month + 60000, 60);
		HostProviders.addCall("5550888", Calls.INCOMING_TYPE, month + 120000, 30);

		// the menu of the call log tab, which the main screen opens first
		MainActivityImpl main = HostProviders.startMain(null).get();
		HostProviders.menu(main, "Statistics");
		StatisticsActivity screen = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		HostProviders.finishBackgroundWork();
		Phone.layout(screen);
		// Incoming sums to 600 + 60 + 30 = 690 s, or 11m 30s; adding the 90 s outgoing call gives
		// the total of four calls in 780 s, or 13m 0s.
		assertEquals(Arrays.asList("Incoming", "3 calls", "11m 30s"), HostProviders.texts(screen.findViewById(R.id.stat_log_incoming)));
		assertEquals(Arrays.asList("TOTAL", "4 calls", "13m 0s"), HostProviders.texts(screen.findViewById(R.id.stat_log_total)));
		// over all calls the longest call names its contact
		assertEquals("Anna Berg", HostProviders.texts(screen.findViewById(R.id.stat_duration_incoming)).get(1));

		// filter: this month
		HostProviders.click(screen.findViewById(R.id.actionBar), "Filter");
		// Picks the this-month range in the filter dialog, then confirms it with the dialog's own
		// Filter button.
		HostProviders.click(HostProviders.dialog(screen).getView(), "This month");
		HostProviders.click(HostProviders.dialog(screen).getView(), "Filter");
		Phone.layout(screen);
		// Only this month's two calls remain: 60 + 30 = 90 s, or 1m 30s.
		assertEquals(Arrays.asList("TOTAL", "2 calls", "1m 30s"), HostProviders.texts(screen.findViewById(R.id.stat_log_total)));
		// The filter label spans from the month's start to the end of today, both formatted by
		// DateTimeUtil.
		assertEquals("Filter: " + DateTimeUtil.getDateFormat(month, false) + " -> "
				+ DateTimeUtil.getDateFormat(DateTimeUtil.getEndDay(System.currentTimeMillis()), false),
				HostProviders.texts(screen.findViewById(R.id.statistics_filter)).get(0));

		// clear
		HostProviders.click(screen.findViewById(R.id.actionBar), "Filter");
		// Clearing restores all four calls and hides the filter label.
		HostProviders.click(HostProviders.dialog(screen).getView(), "Clear");
		Phone.layout(screen);
		assertEquals(Arrays.asList("TOTAL", "4 calls", "13m 0s"), HostProviders.texts(screen.findViewById(R.id.stat_log_total)));
		assertEquals(View.GONE, screen.findViewById(R.id.statistics_filter).getVisibility());
	}
}
