package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.SettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test side: drives the screens as a user does (launcher, MENU, rows, dialog buttons). */
final class Ui {

	/** Runs the launcher (through the welcome screen on a first run) and builds the screen it opens. */
	static MainActivityImpl openMain() {
		return start(MainActivityImpl.class, HostProviders.runLauncher()).get();
	}

	/** Presses MENU, clicks the entry and returns what it started (null for none). */
	static Intent menu(BaseActivity activity, String entry) {
		HostProviders.menu(activity, entry);
		return shadowOf(activity).getNextStartedActivity();
	}

	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		assertNotNull(cls.getSimpleName() + " not started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	static ActivityController<SettingsActivity> openSettings() {
		return start(SettingsActivity.class, menu(openMain(), "Settings"));
	}

	/** Clicks a settings row by its title and returns what it started (null for none). */
	static Intent row(Activity settings, String title) {
		HostProviders.click(settings.findViewById(R.id.settingsContainer), title);
		return shadowOf(settings).getNextStartedActivity();
	}

	/** Clicks a button or row of the open dialog. */
	static void answer(Activity activity, String text) {
		DialogFragment dialog = HostProviders.dialog(activity);
		assertNotNull("no dialog open", dialog);
		HostProviders.click(dialog.getView(), text);
	}

	static boolean shows(View root, String text) {
		return HostProviders.texts(root).contains(text);
	}
}
