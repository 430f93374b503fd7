package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.MainActivityLauncher;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.activity.WelcomeActivity;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.inapputil.PaidBilling;
import com.elvefen.calllog.util.AppTheme;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test side: drives the screens as a user does (launcher, MENU, rows, dialog buttons). */
final class Ui {

	/** Fresh state for each test: the phone's providers, an unpaid billing stand-in, the light theme. */
	static void reset() {
		HostProviders.register();
		PaidBilling.setPaid(false);
		AppTheme.instance().setThemeId(AppTheme.LIGHT);
	}

	/** Runs the launcher (through the welcome screen on a first run) and builds the screen it opens. */
	static MainActivityImpl openMain() {
		MainActivityLauncher launcher = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (WelcomeActivity.class.getName().equals(next.getComponent().getClassName())) {
			Robolectric.buildActivity(WelcomeActivity.class, next).setup().get().findViewById(R.id.welcomeContinue).performClick();
			shadowOf(launcher).receiveResult(next, Activity.RESULT_OK, null);
			next = shadowOf(launcher).getNextStartedActivity();
		}
		return start(MainActivityImpl.class, next).get();
	}

	/** Presses MENU, clicks the entry and returns what it started (null for none). */
	static Intent menu(BaseActivity activity, String entry) {
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), entry);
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
		click(settings.findViewById(R.id.settingsContainer), title);
		return shadowOf(settings).getNextStartedActivity();
	}

	static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the clickable view that holds the text. */
	static void click(View root, String text) {
		View view = find(root, text);
		assertNotNull("no '" + text + "' shown", view);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The dialog shown last and still open, or null. */
	static DialogBase dialog(Activity activity) {
		ShadowLooper.idleMainLooper();
		DialogBase shown = null;
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof DialogBase && ((DialogBase) fragment).getDialog() != null
					&& ((DialogBase) fragment).getDialog().isShowing())
				shown = (DialogBase) fragment;
		return shown;
	}

	/** Clicks a button or row of the open dialog. */
	static void answer(Activity activity, String text) {
		DialogBase dialog = dialog(activity);
		assertNotNull("no dialog open", dialog);
		click(dialog.getView(), text);
	}

	static boolean shows(View root, String text) {
		return find(root, text) != null;
	}
}
