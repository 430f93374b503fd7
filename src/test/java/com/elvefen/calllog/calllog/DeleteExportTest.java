/*
 * Robolectric tests that delete and export call logs through the call-log tab's bars, dialogs and
 * popups. setUp seeds the phone's call log through HostProviders with three calls for two numbers.
 * Each test then starts the main screen and its monitor service with Phone.start, and tearDown's
 * Phone.stop closes them and drops the singletons so no state carries into the next test.
 * Deletions are checked against the provider's row count and against the texts the tab shows.
 * Exports are checked by reading the file behind the share intent the app starts.
 */
package com.elvefen.calllog.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeleteExportTest {

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		long now = System.currentTimeMillis();
		// 5550402 is inserted first, and the XML export below expects OriginalId="1" for it.
		// 5550401 gets two calls, so deleting one of its logs still leaves its number listed once.
		HostProviders.addCall("5550402", CallLog.Calls.OUTGOING_TYPE, now - 8000000L, 10);
		// 75 seconds, which the CSV export writes as "1m 15s".
		HostProviders.addCall("5550401", CallLog.Calls.INCOMING_TYPE, now - 9000000L, 75);
		HostProviders.addCall("5550401", CallLog.Calls.MISSED_TYPE, now - 7000000L, 0);
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void deleteFromEditModeAndFromTheLogActions() throws Exception {
		MainActivityImpl main = Phone.start();
		// Item 11 of the log bar brings up the rows' callCheck boxes; checking one makes the bar
		// show "1" joined to the delete-selected label.
		Phone.clickBar(main, R.id.actionBarLog, 11);
		row(main, "5550402").findViewById(R.id.callCheck).performClick();
		assertTrue(HostProviders.texts(Phone.tab(main)).contains("1" + main.getString(R.string.actionbar_delete_selected)));
		// Item 14 (delete) asks first: "no" leaves all three provider rows, "ok" removes the
		// checked call from both the tab and the provider.
		Phone.clickBar(main, R.id.actionBarEdit, 14);
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.dialog_no));
		assertEquals(3, HostProviders.count(CallLog.Calls.CONTENT_URI));
		Phone.clickBar(main, R.id.actionBarEdit, 14);
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.dialog_ok));
		assertFalse(HostProviders.texts(Phone.tab(main)).contains("5550402"));
		assertEquals(2, HostProviders.count(CallLog.Calls.CONTENT_URI));
		Phone.clickBar(main, R.id.actionBarEdit, 1);

		// a log's actions (long press): delete log
		row(main, "5550401").findViewById(R.id.itemFront).performLongClick();
		// The long-press dialog lists the log's actions; delete asks again and removes only that
		// call, so the count drops from 2 to 1 while the number's other call stays listed.
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.action_deletelog_title));
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.dialog_ok));
		assertEquals(1, HostProviders.count(CallLog.Calls.CONTENT_URI));
		assertEquals(1, HostProviders.texts(Phone.tab(main)).stream().filter("5550401"::equals).count());

		// gone from the app's store too
		assertEquals(1, HostProviders.texts(Phone.tab(Phone.restart())).stream().filter(t -> t.startsWith("555")).count());
	}

	@Test
	public void exportAsCsvFromTheMenuAndAsXmlFromALogsActions() throws Exception {
		MainActivityImpl main = Phone.start();
		// With storage unmounted the export stops at a toast instead of asking for a format.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Phone.clickBar(main, R.id.actionBarLog, 2);
		HostProviders.click(HostProviders.popup(), main.getString(R.string.title_export_log));
		assertEquals(main.getString(R.string.errmessage_noexternalstorage), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Phone.clickBar(main, R.id.actionBarLog, 2);
		HostProviders.click(HostProviders.popup(), main.getString(R.string.title_export_log));
		HostProviders.click(HostProviders.dialog(main).getView(), "CSV");
		String csv = shared(main, "text/csv");
		assertTrue(csv.startsWith("\"Name\",\"Phone\",\"Direction\",\"Type\",\"Date\",\"Duration\""));
		assertTrue(csv.contains("\"\",=\"5550401\",\"Incoming\",\"Call\","));
		assertTrue(csv.contains("\"1m 15s\""));

		// a log's quick actions: export the logs of its number
		row(main, "5550402").findViewById(R.id.contactImage).performClick();
		HostProviders.click(HostProviders.popup(), main.getString(R.string.action_exportlogs_2title));
		HostProviders.click(HostProviders.dialog(main).getView(), "XML");
		String xml = shared(main, "text/xml");
		assertTrue(xml.contains("ItemCount=\"1\""));
		assertTrue(xml.contains("Number=\"5550402\"") && xml.contains("Direction=\"OUTGOING\""));
		assertTrue(xml.contains("OriginalId=\"1\""));
		assertFalse(xml.contains("5550401"));
	}

	private static String shared(MainActivityImpl main, String type) throws Exception {
		// Takes the next started activity, so each export must be followed by one call here. The
		// intent must be a send with the given MIME type, and the path of its stream Uri is read
		// back as UTF-8.
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(type, share.getType());
		Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
		return new String(Files.readAllBytes(new File(file.getPath()).toPath()), "UTF-8");
	}

	/** The list row showing the number. */
	private static View row(MainActivityImpl main, String number) {
		// Climbs from the view showing the number up to the row that holds itemFront, the view the
		// tests click or long-press.
		View view = HostProviders.find(Phone.tab(main), number);
		while (view.findViewById(R.id.itemFront) == null)
			view = (View) view.getParent();
		return view;
	}
}
