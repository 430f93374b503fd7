package com.elvefen.calllog.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectActivity;
import com.elvefen.calllog.activity.MainActivityImpl;

import org.robolectric.Robolectric;

/** Host part of the contacts tests: the main screen's tabs, laying screens out, the contact picker, searching. */
public final class Phone {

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
			HostProviders.click(HostProviders.dialog(picker).getView(), number);
		return shadowOf(picker).getResultIntent();
	}

	public static void search(Fragment tab, String text) {
		((TextView) tab.getView().findViewById(R.id.actionBarItemSearch)).setText(text);
		layout(tab.getActivity());
	}
}
