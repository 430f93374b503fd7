package com.elvefen.calllog.calllog;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.service.MonitorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the call-log tests: the phone's providers, calls and contacts put in through
 * them, the main screen started with the monitor service it asks for, the app closed and started again.
 */
final class Phone {

	private static ActivityController<MainActivityImpl> sMain;
	private static ServiceController<MonitorService> sService;

	/** A fresh phone: the providers, and none of the app's singletons a former test left. */
	static void reset() throws Exception {
		HostProviders.register();
		dropSingletons();
	}

	private static void dropSingletons() throws Exception {
		for (String cls : new String[] { "ContactManager", "DBMonitor", "LogManager", "CallLogManager", "SMSManager" }) {
			java.lang.reflect.Field field = Class.forName("com.elvefen.calllog.manager." + cls).getDeclaredField("sInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** A call in the phone's log; type is CallLog.Calls.INCOMING_TYPE etc. */
	static Uri addCall(String number, int type, long date, int duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		return HostProviders.resolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	static void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		long rawId = ContentUris.parseId(HostProviders.resolver().insert(RawContacts.CONTENT_URI, values));
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		HostProviders.resolver().insert(Data.CONTENT_URI, values);
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawId);
		values.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		values.put(CommonDataKinds.Phone.NUMBER, number);
		HostProviders.resolver().insert(Data.CONTENT_URI, values);
	}

	static int phoneLogCount() {
		try (Cursor cursor = HostProviders.resolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	/** The main screen (the call-log tab on a first start) and the monitor service it starts. */
	static MainActivityImpl start() {
		sMain = Robolectric.buildActivity(MainActivityImpl.class).setup();
		sService = Robolectric.buildService(MonitorService.class, shadowOf(sMain.get().getApplication()).getNextStartedService()).create();
		HostProviders.finishBackgroundWork();
		return sMain.get();
	}

	/** Closes the app: screen, service and process (tests end with it, so no state outlives them). */
	static void stop() throws Exception {
		if (sMain != null) {
			sMain.pause().stop().destroy();
			sService.destroy();
			sMain = null;
		}
		dropSingletons();
	}

	static MainActivityImpl restart() throws Exception {
		stop();
		return start();
	}

	static View tab(Activity main) {
		return main.findViewById(R.id.containerFragment);
	}

	/** Clicks an item of one of the tab's bars (CallLogFragment's ids: 2 menu, 10 search ... 14 delete). */
	static void clickBar(Activity main, int barId, int itemId) {
		tab(main).findViewById(barId).findViewWithTag(itemId).performClick();
		HostProviders.finishBackgroundWork();
	}

	static View popup(Activity main) {
		return shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** The dialog shown last. */
	static View dialog(Activity activity) {
		HostProviders.finishBackgroundWork();
		View last = null;
		for (Fragment fragment : activity.getFragmentManager().getFragments())
			if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
					&& ((DialogFragment) fragment).getDialog().isShowing())
				last = fragment.getView();
		return last;
	}

	/** The visible texts under a view, in layout order. */
	static List<String> texts(View view) {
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

	/** The views showing text, in layout order. */
	static List<View> find(View view, String text) {
		List<View> out = new ArrayList<>();
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			out.add(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(find(((ViewGroup) view).getChildAt(i), text));
		return out;
	}

	/** Clicks the last view showing text (or its clickable parent). */
	static void click(View root, String text) {
		List<View> found = find(root, text);
		assertFalse("no '" + text + "' in " + texts(root), found.isEmpty());
		View view = found.get(found.size() - 1);
		while (!view.hasOnClickListeners())
			view = (View) view.getParent();
		view.performClick();
		HostProviders.finishBackgroundWork();
	}
}
