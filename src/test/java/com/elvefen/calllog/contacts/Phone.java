package com.elvefen.calllog.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.service.MonitorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Host part of the issue 4 tests: phone data, the main screen, finding and clicking texts. */
public final class Phone {

	/** Registers the providers and drops the app's singletons, which outlive a test in one JVM. */
	public static void reset() throws Exception {
		HostProviders.register();
		for (String cls : new String[] { "ContactManager", "DBMonitor", "LogManager", "CallLogManager", "SMSManager",
				"ContactImageManager" }) {
			java.lang.reflect.Field f = Class.forName("com.elvefen.calllog.manager." + cls).getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** A raw contact with its name and mobile numbers; returns the contact id. */
	public static int addContact(String name, boolean starred, int timesContacted, String... numbers) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.STARRED, starred ? 1 : 0);
		values.put(RawContacts.TIMES_CONTACTED, timesContacted);
		Uri raw = HostProviders.resolver().insert(RawContacts.CONTENT_URI, values);
		addData(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.DISPLAY_NAME, name);
		for (String number : numbers)
			addData(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, number);
		Cursor c = HostProviders.resolver().query(raw, new String[] { RawContacts.CONTACT_ID }, null, null, null);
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
		HostProviders.resolver().insert(Data.CONTENT_URI, values);
	}

	public static void addCall(String number, int type, long date, int duration) {
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, number);
		values.put(Calls.TYPE, type);
		values.put(Calls.DATE, date);
		values.put(Calls.DURATION, duration);
		HostProviders.resolver().insert(Calls.CONTENT_URI, values);
	}

	/** The main screen and the monitor service it starts, as on a run after the first. */
	public static ActivityController<MainActivityImpl> startMain() {
		ActivityController<MainActivityImpl> main = Robolectric.buildActivity(MainActivityImpl.class).setup();
		Robolectric.buildService(MonitorService.class, shadowOf(main.get().getApplication()).getNextStartedService()).create();
		HostProviders.finishBackgroundWork();
		return main;
	}

	/** Clicks a tab of the main screen (10 dialer, 11 contacts, 12 favourites); returns its fragment. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T tab(MainActivityImpl main, int tabId) {
		main.findViewById(R.id.tabHeaderMain).findViewWithTag(tabId).performClick();
		main.getFragmentManager().executePendingTransactions();
		HostProviders.finishBackgroundWork();
		layout(main);
		return (T) main.getFragmentManager().findFragmentById(R.id.containerFragment);
	}

	public static void layout(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	/** Runs the contact picker a screen asked for: taps a row (and a number); returns its result. */
	public static Intent pick(Intent request, int row, String number) {
		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, request).setup().get();
		HostProviders.finishBackgroundWork();
		layout(picker);
		ListView contacts = (ListView) picker.findViewById(R.id.listContactResult);
		contacts.performItemClick(contacts.getChildAt(row), row, row);
		if (number != null)
			click(dialog(picker), number);
		return shadowOf(picker).getResultIntent();
	}

	public static void search(Fragment tab, String text) {
		((TextView) tab.getView().findViewById(R.id.actionBarItemSearch)).setText(text);
		layout(tab.getActivity());
	}

	public static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	public static View dialog(Activity activity) {
		activity.getFragmentManager().executePendingTransactions();
		HostProviders.finishBackgroundWork();
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag("")).getDialog().getWindow().getDecorView();
	}

	/** Visible texts, line breaks as spaces. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString().replace('\n', ' ').trim());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The last visible text view showing text. */
	public static View find(View view, String text) {
		View found = view instanceof TextView && texts(view).contains(text) ? view : null;
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View inChild = find(((ViewGroup) view).getChildAt(i), text);
			found = inChild != null ? inChild : found;
		}
		return found;
	}

	/** Clicks the last view showing text, or its clickable parent, and runs what that posts. */
	public static void click(View root, String text) {
		View view = find(root, text);
		if (view == null)
			throw new AssertionError("no \"" + text + "\" in " + texts(root));
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		HostProviders.finishBackgroundWork();
	}
}
