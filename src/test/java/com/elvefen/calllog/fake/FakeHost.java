package com.elvefen.calllog.fake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The host's part for the fake call and SMS tests: the contact picker, the rows the screens wrote. */
final class FakeHost {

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
}
