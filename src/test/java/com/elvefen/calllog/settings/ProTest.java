/*
 * Checks the paths that move the app between Lite and Pro: the settings upgrade row, the unlimited
 * row at the end of the Lite call log, the version check the launcher requests, and the Pro-marked
 * Backup and Restore entries. PaidBilling.setPaid decides whether a purchase or check succeeds;
 * while unpaid, a purchase fails with the errmessage_getpro text.
 * ModulesUtil.instance().isProVersion() is read after each step to see the stored outcome.
 * Launcher runs are simulated by building MainActivityLauncher and reading the REQ_CHECK_VERSION
 * extra of the intent it starts.
 */
package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.MainActivityLauncher;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.dialog.ProVersionDlg;
import com.elvefen.calllog.dialog.SelectBackupStorageDlg;
import com.elvefen.calllog.inapputil.PaidBilling;
import com.elvefen.calllog.util.ModulesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void upgradeRowBuysProThroughBillingAndGoesAway() {
		Activity settings = Ui.openSettings().get();
		View root = settings.getWindow().getDecorView();

		// unpaid: the purchase fails with the billing's message, nothing changes
		Ui.row(settings, "Upgrade to Pro");
		// Unpaid, the row opens a dialog with the billing failure text; OK closes it and Pro stays
		// off.
		assertTrue(Ui.shows(HostProviders.dialog(settings).getView(), settings.getString(R.string.errmessage_getpro)));
		Ui.answer(settings, "OK");
		assertFalse(ModulesUtil.instance().isProVersion());
		assertTrue(Ui.shows(root, "Upgrade to Pro"));

		// paid: Pro is stored and the row goes
		PaidBilling.setPaid(true);
		// Paid, the same row opens no dialog, stores Pro and removes itself from the screen.
		Ui.row(settings, "Upgrade to Pro");
		assertNull(HostProviders.dialog(settings));
		assertTrue(ModulesUtil.instance().isProVersion());
		assertFalse(Ui.shows(root, "Upgrade to Pro"));
	}

	@Test
	public void unlimitedRowOfTheLiteCallLogStartsThePurchase() {
		// Sixty calls one minute apart, numbered 5551000 to 5551059 with the newest first; the
		// count only needs to exceed the Lite limit.
		for (int i = 0; i < 60; i++)
			HostProviders.addCall("555" + (1000 + i), CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis() - i * 60000L, 0);
		// Settings' refresh reads them in; Lite lists 50 and ends the call log tab with the "unlimited" row
		MainActivityImpl main = Ui.openMain();
		// Settings is reached from main's menu so that its Refresh row loads the calls; the
		// background work must finish before the list is read.
		Ui.row(Ui.start(SettingsActivity.class, Ui.menu(main, "Settings")).get(), "Refresh");
		HostProviders.finishBackgroundWork();

		ListView list = (ListView) main.findViewById(R.id.groupListViewLog);
		// Selecting the last position and idling the looper lays out the final row, so its title
		// can be found and clicked.
		list.setSelection(list.getCount() - 1);
		ShadowLooper.idleMainLooper();
		PaidBilling.setPaid(true);
		HostProviders.click(main.getWindow().getDecorView(), main.getString(R.string.proversion_infinite_title));
		assertTrue(ModulesUtil.instance().isProVersion());
	}

	@Test
	public void launcherChecksEveryRunWhenProAndFromThe31stRunOnWhenLite() {
		// first run: checked, the unpaid billing makes it Lite
		Ui.openMain();
		// The first run stores LITE in VERSION_TYPE; the -1 default would expose a missing write.
		assertEquals(AppPrefereces.VersionType.LITE, AppPrefereces.getIntPref(AppPrefereces.PrefKey.VERSION_TYPE, -1));

		// After the first run, thirty launches in a row carry no check request, and the launch
		// after them does.
		for (int run = 1; run <= 30; run++)
			assertFalse("run " + run, checks(launch()));
		assertTrue(checks(launch()));
		// Paying alone does not make the app Pro; the check runs only when main is built with the
		// checked intent.
		PaidBilling.setPaid(true);
		Intent checked = launch();
		assertTrue(checks(checked));

		// the check of the 32nd run finds the purchase: Pro, checked on every run from then on
		Robolectric.buildActivity(MainActivityImpl.class, checked).setup();
		assertTrue(ModulesUtil.instance().isProVersion());
		// Once Pro, the very next launch requests a check again.
		assertTrue(checks(launch()));
		// Withdrawing the payment and building main from a checked launch turns Pro off, so the
		// check works in both directions.
		PaidBilling.setPaid(false);
		Robolectric.buildActivity(MainActivityImpl.class, launch()).setup();
		assertFalse(ModulesUtil.instance().isProVersion());
	}

	@Test
	public void backupAndRestoreAskForProUntilItIsBought() {
		MainActivityImpl main = Ui.openMain();
		// While Lite, each Pro-marked entry shows the Pro prompt, and Cancel closes it.
		for (String entry : new String[] { "Backup (Pro)", "Restore (Pro)" }) {
			Ui.menu(main, entry);
			assertTrue(HostProviders.dialog(main) instanceof ProVersionDlg);
			Ui.answer(main, "Cancel");
		}

		// bought from the prompt: the menu asks for the storage
		PaidBilling.setPaid(true);
		Ui.menu(main, "Backup (Pro)");
		// Upgrade buys Pro when paid; the entry then loses its Pro mark and asks for the backup
		// storage.
		Ui.answer(main, "Upgrade");
		assertTrue(ModulesUtil.instance().isProVersion());
		Ui.menu(main, "Backup");
		assertTrue(HostProviders.dialog(main) instanceof SelectBackupStorageDlg);
	}

	private static Intent launch() {
		// Builds a fresh launcher on each call, and each build counts as one run.
		MainActivityLauncher launcher = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		return shadowOf(launcher).getNextStartedActivity();
	}

	private static boolean checks(Intent main) {
		// Returns false when the extra is absent.
		return main.getBooleanExtra(BaseActivity.REQ_CHECK_VERSION, false);
	}
}
