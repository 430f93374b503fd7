/*
 * Walks several kinds of settings rows in one test: rows that start another screen, rows that
 * store a choice in AppPrefereces, rows that open a dialog, and the Refresh row that rereads the
 * phone's call log into LogManager. Rows and dialog answers are matched by their visible text
 * through Ui. Each stored choice is read back with a default that differs from the expected value,
 * so a missing write fails.
 */
package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.AboutActivity;
import com.elvefen.calllog.activity.ExtStorageAuthActivity;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.activity.SpeedDialActivity;
import com.elvefen.calllog.activity.ThemeActivity;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.dialog.PasswordSetDlg;
import com.elvefen.calllog.manager.LogManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void eachRowDoesWhatItsHandlerSays() {
		SettingsActivity settings = Ui.openSettings().get();

		// rows that open a screen
		Object[][] screens = { { "Theme", ThemeActivity.class }, { "Speed dial", SpeedDialActivity.class },
				{ "Dropbox", ExtStorageAuthActivity.class }, { "Google Drive", ExtStorageAuthActivity.class },
				{ "About", AboutActivity.class } };
		// Each pair is a title and its expected activity; Dropbox and Google Drive both open
		// ExtStorageAuthActivity.
		for (Object[] screen : screens)
			assertEquals(((Class<?>) screen[1]).getName(), Ui.row(settings, (String) screen[0]).getComponent().getClassName());

		// rows that store a choice
		Ui.row(settings, "Start tab");
		Ui.answer(settings, "Dialer");
		// Dialer is stored as 10; the default of 13 would show that nothing was written.
		assertEquals(10, AppPrefereces.getIntPref(AppPrefereces.PrefKey.TAB_OPEN_SETTING, 13));
		Ui.row(settings, "Date format");
		Ui.answer(settings, settings.getString(R.string.dateformat_ddmmyyyy_minus));
		// The dd-mm-yyyy choice is stored as 6, and the row then shows that format as its value.
		assertEquals(6, AppPrefereces.getIntPref(AppPrefereces.PrefKey.DATEFORMAT, 0));
		assertTrue(Ui.shows(settings.getWindow().getDecorView(), settings.getString(R.string.dateformat_ddmmyyyy_minus)));
		Ui.row(settings, "Keypad tones");
		// Keypad tones toggles on a single click with no dialog, so one click leaves it at 0.
		assertEquals(0, AppPrefereces.getIntPref(AppPrefereces.PrefKey.DIALER_KEYPADTONE, 1));
		Ui.row(settings, "Default backup storage");
		Ui.answer(settings, "Dropbox");
		// Dropbox is stored as backup storage type 1.
		assertEquals(1, AppPrefereces.getIntPref(AppPrefereces.PrefKey.BACKUP_DEFAULT_STORAGE_TYPE, -1));

		// rows that open a dialog
		Ui.row(settings, "Password (off)");
		assertTrue(HostProviders.dialog(settings) instanceof PasswordSetDlg);
		// Cancel closes the password dialog without setting anything.
		Ui.answer(settings, "Cancel");
		Ui.row(settings, "Disclaimer");
		assertTrue(Ui.shows(HostProviders.dialog(settings).getView(), settings.getString(R.string.settings_disclaimer_message)));
		Ui.answer(settings, "OK");

		// refresh rereads the phone's call log
		HostProviders.addCall("5550199", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 0);
		// Refresh works in the background, so finishBackgroundWork must run before the logs are
		// searched.
		Ui.row(settings, "Refresh");
		HostProviders.finishBackgroundWork();
		// Searches a copy of the logs for the added number, in any position.
		boolean found = false;
		for (LogInfo log : LogManager.instance().getCopyOfLogs())
			found |= "5550199".equals(log.mNumber);
		assertTrue(found);
	}
}
