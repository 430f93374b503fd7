/*
 * Checks that each link on the about screen, opened from its settings row, starts the expected
 * intent.
 */
package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.AboutActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void linksOpenSupportPageFeedbackMailAndStorePages() {
		Activity about = Ui.start(AboutActivity.class, Ui.row(Ui.openSettings().get(), "About")).get();

		Intent support = click(about, R.id.aboutAppLink);
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals(about.getString(R.string.about_http), support.getDataString());

		// The mail link starts an intent that carries the ACTION_SEND in EXTRA_INTENT, and its
		// first recipient is about_emailto.
		Intent mail = click(about, R.id.aboutAppEmail).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(about.getString(R.string.about_emailto), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// The rate link and the first store link both open this app's own store page; the other
		// two open other apps' pages.
		int[] links = { R.id.aboutAppRate, R.id.aboutAppCLM, R.id.aboutAppUCL, R.id.aboutAppCLB };
		String[] apps = { "com.elvefen.calllog", "com.elvefen.calllog", "com.elvefen.unlimitedcalllog", "com.elvefen.calllogsmsbackup" };
		for (int i = 0; i < links.length; i++)
			assertEquals("market://details?id=" + apps[i], click(about, links[i]).getDataString());
	}

	/**
	 * Clicks the view and returns the intent it started, taking that intent off Robolectric's
	 * record.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}
}
