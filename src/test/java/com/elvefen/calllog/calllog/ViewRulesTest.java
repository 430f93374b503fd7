/*
 * Unit-level checks on GroupDataSet and FilterData with hand-built LogInfo values and no screen.
 * Dates sit relative to a fixed local noon, so an hour either side stays on the same calendar day.
 * groups flattens a built GroupDataSet into "Title:number number ..." so each grouping or sort
 * order is compared as one string. kept applies a filter's isSkip in list order.
 */
package com.elvefen.calllog.calllog;

import static org.junit.Assert.assertEquals;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.data.FilterData;
import com.elvefen.calllog.data.GroupDataSet;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.DateTimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules the call-log tab rests on: grouping, the eight sort orders, each filter. */
@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

	private static final long DAY = 86400000L;
	private long mNoon;

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		Calendar noon = Calendar.getInstance();
		noon.set(2024, Calendar.MARCH, 10, 12, 0, 0);
		mNoon = noon.getTimeInMillis();
	}

	/**
	 * Takes direction before duration, while the LogInfo constructor takes duration before
	 * direction; the first two constructor arguments are fixed to 0 and 1.
	 */
	private static LogInfo log(String number, long date, int direction, int duration, int type) {
		return new LogInfo(0, 1, number, date, duration, direction, type);
	}

	private static String groups(GroupDataSet data) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < data.getGroupCount(); i++) {
			out.append(data.getGroup(i).getTitle()).append(':');
			for (int j = 0; j < data.getGroup(i).getChildCount(); j++)
				out.append(data.getGroup(i).getChild(j).mNumber).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void groupsByDateContactDirectionAndNone() {
		// Direction codes 0 to 3 show up as Incoming, Outgoing, Missed and Rejected in the
		// grouping by direction below. Two logs share 111, so grouping by number makes one group
		// of two.
		List<LogInfo> logs = Arrays.asList(log("111", mNoon - 3600000L, 0, 5, 0), log("222", mNoon, 1, 5, 0),
				log("111", mNoon + DAY - 3600000L, 2, 5, 0), log("333", mNoon + DAY, 3, 5, 0));
		GroupDataSet data = new GroupDataSet();
		data.build(logs);
		// The default grouping is by date: the day after mNoon comes first with its newest log
		// (333) first, then mNoon's own day.
		assertEquals(DateTimeUtil.getDateFormat(mNoon + DAY).toUpperCase() + ":333 111 "
				+ DateTimeUtil.getDateFormat(mNoon).toUpperCase() + ":222 111", groups(data));
		data.setGroupBy(1);
		data.build(logs);
		// Groups, and logs within them, run from newest to oldest: 333's log is newest, then 111's
		// later call, then 222.
		assertEquals("333:333 111:111 111 222:222", groups(data));
		data.setGroupBy(2);
		data.build(logs);
		assertEquals("Rejected:333 Missed:111 Outgoing:222 Incoming:111", groups(data));
		data.setGroupBy(3);
		data.build(logs);
		assertEquals("All logs:333 111 222 111", groups(data));
		// the choice is kept for the next start
		assertEquals(3, new GroupDataSet().getGroupBy());
	}

	@Test
	public void sortsByTheEightOrders() {
		List<LogInfo> logs = Arrays.asList(log("300", mNoon, 0, 20, 0), log("100", mNoon + 1000, 2, 10, 0),
				log("200", mNoon + 2000, 1, 30, 0));
		// Orders 0 and 1 are by date, newest and oldest first (200 is the latest). Orders 6 and 7
		// are by duration, longest and shortest first (30, 20 and 10 for 200, 300 and 100). Orders
		// 2 to 5 each give 100 200 300 or its reverse.
		String[] expected = { "200 100 300", "300 100 200", "300 200 100", "100 200 300",
				"100 200 300", "300 200 100", "200 300 100", "100 300 200" };
		GroupDataSet data = new GroupDataSet();
		data.setGroupBy(3);
		for (int sortBy = 0; sortBy < 8; sortBy++) {
			data.setSortBy(sortBy);
			data.build(logs);
			assertEquals("sort " + sortBy, "All logs:" + expected[sortBy], groups(data));
		}
	}

	@Test
	public void filtersByDateDirectionAndType() {
		long now = System.currentTimeMillis();
		LogInfo today = log("1", now, 0, 1, 0);
		LogInfo lastMonth = log("2", DateTimeUtil.getStartLastMonth() + 3600000L, 1, 1, 1);
		LogInfo missed = log("3", mNoon, 2, 1, 0);
		LogInfo rejected = log("4", mNoon + DAY, 3, 1, 0);
		LogInfo sms = log("5", mNoon + 2 * DAY, 0, 0, 2);
		List<LogInfo> all = Arrays.asList(today, lastMonth, missed, rejected, sms);

		FilterData filter = new FilterData();
		assertEquals(all, kept(filter, all));
		filter.setDateCriteria(FilterData.DateCriteria.THIS_MONTH);
		assertEquals(Arrays.asList(today), kept(filter, all));
		filter.setDateCriteria(FilterData.DateCriteria.LAST_MONTH);
		assertEquals(Arrays.asList(lastMonth), kept(filter, all));
		filter.setDateCriteria(FilterData.DateCriteria.BETWEEN);
		filter.mDateStart = mNoon + DAY;
		// An end of 0 leaves the range open above, so only missed, dated a day before the start,
		// is dropped.
		filter.mDateEnd = 0;
		assertEquals(Arrays.asList(today, lastMonth, rejected, sms), kept(filter, all));

		filter = new FilterData();
		filter.mDirectionCriteria = FilterData.DirectionCriteria.INCOMING;
		assertEquals(Arrays.asList(today, sms), kept(filter, all));
		filter.mDirectionCriteria = FilterData.DirectionCriteria.OUTGOING;
		assertEquals(Arrays.asList(lastMonth), kept(filter, all));
		filter.mDirectionCriteria = FilterData.DirectionCriteria.MISSED;
		// MISSED keeps logs of both direction 2 and direction 3.
		assertEquals(Arrays.asList(missed, rejected), kept(filter, all));
		filter.mDirectionCriteria = FilterData.DirectionCriteria.NONE;
		filter.mTypeCriteria = FilterData.TypeCriteria.PHONE;
		// PHONE keeps types 0 and 1; SMS keeps only type 2.
		assertEquals(Arrays.asList(today, lastMonth, missed, rejected), kept(filter, all));
		filter.mTypeCriteria = FilterData.TypeCriteria.SMS;
		assertEquals(Arrays.asList(sms), kept(filter, all));

		// the filter dialog works on a copy: "between" without dates is dropped there only
		FilterData between = new FilterData();
		between.setDateCriteria(FilterData.DateCriteria.BETWEEN);
		// clone turns a BETWEEN that has no dates into NONE, while the original keeps BETWEEN.
		assertEquals(FilterData.DateCriteria.NONE, between.clone().mDateCriteria);
		assertEquals(FilterData.DateCriteria.BETWEEN, between.mDateCriteria);
	}

	private static List<LogInfo> kept(FilterData filter, List<LogInfo> logs) {
		List<LogInfo> out = new ArrayList<>();
		for (LogInfo log : logs)
			if (!filter.isSkip(log))
				out.add(log);
		return out;
	}
}
