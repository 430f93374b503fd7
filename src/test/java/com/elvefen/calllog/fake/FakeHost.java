package com.elvefen.calllog.fake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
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
import com.elvefen.calllog.activity.MainActivityLauncher;
import com.elvefen.calllog.activity.WelcomeActivity;
import com.elvefen.calllog.service.MonitorService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The host's part for the tests of issue 8: a fresh phone, a seeded contact, the start, the picker. */
final class FakeHost {

	/** Registers the providers and drops the app's singletons, which outlive a test in one JVM. */
	static void reset() throws Exception {
		HostProviders.register();
		for (String cls : new String[] { "manager.DBMonitor", "manager.LogManager", "manager.CallLogManager",
				"manager.ContactManager", "manager.ContactImageManager", "manager.SMSManager", "util.ModulesUtil" }) {
			java.lang.reflect.Field f = Class.forName("com.elvefen.calllog." + cls).getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	static void addContact(String name, String number) {
		long rawId = ContentUris.parseId(HostProviders.resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, rawId);
		row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		row.put(StructuredName.DISPLAY_NAME, name);
		HostProviders.resolver().insert(Data.CONTENT_URI, row);
		row.clear();
		row.put(Data.RAW_CONTACT_ID, rawId);
		row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, number);
		row.put(Phone.TYPE, Phone.TYPE_MOBILE);
		HostProviders.resolver().insert(Data.CONTENT_URI, row);
	}

	/** The first run as the launcher starts it: welcome, Continue, the main screen and its service. */
	static MainActivityImpl startMain() {
		MainActivityLauncher launcher = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		Intent welcomeIntent = shadowOf(launcher).getNextStartedActivity();
		Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get().findViewById(R.id.welcomeContinue).performClick();
		shadowOf(launcher).receiveResult(welcomeIntent, Activity.RESULT_OK, null);
		MainActivityImpl main = Robolectric.buildActivity(MainActivityImpl.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		Robolectric.buildService(MonitorService.class, shadowOf(main.getApplication()).getNextStartedService()).create();
		HostProviders.finishBackgroundWork();
		return main;
	}

	/** Builds the contact picker the screen started, taps its first contact and hands the result back. */
	static void pickFirstContact(Activity screen) {
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, pick).setup().get();
		HostProviders.finishBackgroundWork();
		shadowOf((ListView) picker.findViewById(R.id.listContactResult)).performItemClick(0);
		ShadowActivity result = shadowOf(picker);
		shadowOf(screen).receiveResult(pick, result.getResultCode(), result.getResultIntent());
	}

	/** The one row of a provider table, as column -> text. */
	static ContentValues onlyRow(Uri uri) {
		Cursor c = HostProviders.resolver().query(uri, null, null, null, null);
		ContentValues row = new ContentValues();
		if (c.getCount() == 1 && c.moveToFirst())
			for (int i = 0; i < c.getColumnCount(); i++)
				row.put(c.getColumnName(i), c.getString(i));
		c.close();
		return row;
	}

	static int count(Uri uri) {
		Cursor c = HostProviders.resolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
