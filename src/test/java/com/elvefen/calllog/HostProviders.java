package com.elvefen.calllog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.MainActivityLauncher;
import com.elvefen.calllog.activity.WelcomeActivity;
import com.elvefen.calllog.inapputil.PaidBilling;
import com.elvefen.calllog.service.MonitorService;
import com.elvefen.calllog.stubs.CallLogProviderStub;
import com.elvefen.calllog.stubs.ContactsProviderStub;
import com.elvefen.calllog.stubs.SmsProviderStub;
import com.elvefen.calllog.util.AppTheme;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part for the start example and the tests: registers the phone's providers (the
 * stand-ins in stubs/) and runs the app's AsyncTasks on the calling thread, so their work is done
 * when the main looper is idled. Also what the tests of all areas share: phone data put in through
 * the providers, the main screen started with its monitor service, and finding, reading and
 * clicking what a screen shows.
 */
public final class HostProviders {

	/** The app's singletons (under com.elvefen.calllog): they hold a test's context, files, monitor and rules. */
	private static final String[] SINGLETONS = { "manager.ContactManager", "manager.ContactImageManager",
			"manager.DBMonitor", "manager.LogManager", "manager.CallLogManager", "manager.SMSManager", "util.ModulesUtil",
			"autodelete.RuleEngine", "autodelete.DBManager", "backup.StoragePhone", "backup.StorageDropBox",
			"backup.StorageGoogleDrive" };

	/**
	 * A fresh phone, called first by every test: none of the app's singletons a former test left
	 * (they outlive a test in one JVM), an unpaid billing stand-in, the light theme, the providers.
	 */
	public static void register() {
		dropSingletons();
		PaidBilling.setPaid(false);
		AppTheme.instance().setThemeId(AppTheme.LIGHT);
		Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(SmsProviderStub.class, "sms");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Drops the app's singletons, as a new process starts without them. */
	public static void dropSingletons() {
		for (String name : SINGLETONS) {
			try {
				drop(Class.forName("com.elvefen.calllog." + name));
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Drops one singleton: its instance, and the Drive client StorageGoogleDrive keeps beside it. */
	public static void drop(Class<?> singleton) {
		try {
			for (Field field : singleton.getDeclaredFields())
				if (Modifier.isStatic(field.getModifiers()) && (field.getType() == singleton || field.getName().equals("mService"))) {
					field.setAccessible(true);
					field.set(null, null);
				}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Runs what the main looper holds, including AsyncTask results and DBMonitor's delayed checks. */
	public static void finishBackgroundWork() {
		for (int i = 0; i < 5; i++)
			ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
	}

	// ---- phone data

	/** A call in the phone's log; type is CallLog.Calls.INCOMING_TYPE etc. */
	public static Uri addCall(String number, int type, long date, int duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		return resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/** A raw contact with its name and mobile numbers; returns the contact id (the stand-in makes one per raw contact). */
	public static int addContact(String name, boolean starred, int timesContacted, String... numbers) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.STARRED, starred ? 1 : 0);
		values.put(RawContacts.TIMES_CONTACTED, timesContacted);
		Uri raw = resolver().insert(RawContacts.CONTENT_URI, values);
		addData(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		for (String number : numbers)
			addData(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, number);
		Cursor c = resolver().query(raw, new String[] { RawContacts.CONTACT_ID }, null, null, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	private static void addData(Uri raw, String mimeType, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, Long.parseLong(raw.getLastPathSegment()));
		values.put(Data.MIMETYPE, mimeType);
		values.put(column, value);
		if (column.equals(CommonDataKinds.Phone.NUMBER))
			values.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
		resolver().insert(Data.CONTENT_URI, values);
	}

	/** The rows of a provider table. */
	public static int count(Uri uri) {
		Cursor c = resolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// ---- the start

	/** Runs the launcher (through the welcome screen and its Continue on a first run); returns the intent it starts the main screen with. */
	public static Intent runLauncher() {
		MainActivityLauncher launcher = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		if (WelcomeActivity.class.getName().equals(next.getComponent().getClassName())) {
			Robolectric.buildActivity(WelcomeActivity.class, next).setup().get().findViewById(R.id.welcomeContinue).performClick();
			shadowOf(launcher).receiveResult(next, Activity.RESULT_OK, null);
			next = shadowOf(launcher).getNextStartedActivity();
		}
		return next;
	}

	/** The main screen (intent null: started without the launcher) and the monitor service it starts, with their first work done. */
	public static ActivityController<MainActivityImpl> startMain(Intent intent) {
		ActivityController<MainActivityImpl> main = Robolectric.buildActivity(MainActivityImpl.class, intent).setup();
		startService(main.get());
		finishBackgroundWork();
		return main;
	}

	/** Creates the monitor service the main screen asked for. */
	public static ServiceController<MonitorService> startService(Activity main) {
		return Robolectric.buildService(MonitorService.class, shadowOf(main.getApplication()).getNextStartedService()).create();
	}

	// ---- what a screen shows

	/** The visible texts under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** How many visible views under a view show exactly text. */
	public static int countText(View view, String text) {
		return Collections.frequency(texts(view), text);
	}

	/** The first view showing exactly text (visible or not), or null. */
	public static View find(View root, String text) {
		List<View> found = findAll(root, text);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The views showing exactly text (visible or not), in layout order. */
	private static List<View> findAll(View view, String text) {
		List<View> out = new ArrayList<>();
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(findAll(((ViewGroup) view).getChildAt(i), text));
		return out;
	}

	/** Clicks the last view showing text (or its clickable parent) and runs what that posts. */
	public static void click(View root, String text) {
		List<View> found = findAll(root, text);
		assertFalse("no '" + text + "' in " + texts(root), found.isEmpty());
		View view = found.get(found.size() - 1);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		finishBackgroundWork();
	}

	/** The dialog shown last and still open, or null. */
	public static DialogFragment dialog(Activity activity) {
		activity.getFragmentManager().executePendingTransactions();
		finishBackgroundWork();
		DialogFragment last = null;
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
					&& ((DialogFragment) fragment).getDialog().isShowing())
				last = (DialogFragment) fragment;
		return last;
	}

	/** The popup window shown last (a menu, a row's quick actions). */
	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Presses MENU and clicks the entry. */
	public static void menu(Activity activity, String entry) {
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		click(popup(), entry);
	}
}
