/*
 * Drives the settings screen as a user would, to check the whole hide-icon path. It opens settings
 * through the launcher and main screen and answers the hide confirmation. It then counts launcher
 * entries with a package-manager query for this app's MAIN/LAUNCHER activities. Finally it sends
 * ordered outgoing-call broadcasts and reads the result data that reaches the final receiver,
 * which tells a number passed on to the phone from one the app takes over by starting its launcher
 * screen.
 */
package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllog.ProdConstants;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityLauncher;
import com.elvefen.calllog.controls.CheckBoxButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HideAppTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void hiddenIconComesBackByDiallingTheShowNumber() {
		Activity settings = Ui.openSettings().get();
		// The row description is the formatted string with the show number filled in, so the test
		// fails if the number shown to the user differs from the one dialled below.
		assertTrue(Ui.shows(settings.getWindow().getDecorView(),
				settings.getString(R.string.setting_hideapp_descr, ProdConstants.SHOW_NUMBER)));

		// "No" keeps the icon, "Yes" hides it
		Ui.row(settings, "Hide app icon");
		// Answering No must leave the single launcher entry in place; the same row is then clicked
		// again to reach Yes.
		Ui.answer(settings, "No");
		assertEquals(1, launcherEntries());
		Ui.row(settings, "Hide app icon");
		Ui.answer(settings, "Yes");
		assertEquals(0, launcherEntries());
		assertTrue(hideBox(settings).isChecked());

		// another number is left to the phone; the show number opens the app instead of calling
		Application app = RuntimeEnvironment.getApplication();
		// An ordinary number comes back unchanged as result data and starts no activity.
		assertEquals("5550101", dial("5550101"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// For the show number the result data ends up null, so the call does not go on, and the
		// launcher screen is started instead.
		assertNull(dial(ProdConstants.SHOW_NUMBER));
		assertEquals(MainActivityLauncher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// unchecking shows the icon again
		Ui.row(settings, "Hide app icon");
		// A click on the checked row brings the icon back at once, with no dialog to answer.
		assertEquals(1, launcherEntries());
		assertFalse(hideBox(settings).isChecked());
	}

	/**
	 * Finds the row's title view, steps up to its parent and looks for settingCheck there, so
	 * title and checkbox must share a parent.
	 */
	private static CheckBoxButton hideBox(Activity settings) {
		return (CheckBoxButton) ((View) HostProviders.find(settings.getWindow().getDecorView(), "Hide app icon").getParent()).findViewById(R.id.settingCheck);
	}

	private static int launcherEntries() {
		// setPackage limits the query to this app, so the result is 1 while the icon shows and 0
		// while it is hidden.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.elvefen.calllog");
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).size();
	}

	/** Dials the number as the phone does (ordered NEW_OUTGOING_CALL) and returns the number the call goes on with. */
	private static String dial(String number) {
		// A one-element array lets the anonymous receiver hand its result back to this method.
		final String[] result = new String[1];
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// Sent ordered with the number as initial result data and this receiver last, so it sees
		// whatever earlier receivers left or cleared.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Delivery happens on the main looper, which must be idled before result[0] is read, or it
		// would still be null.
		ShadowLooper.idleMainLooper();
		return result[0];
	}
}
