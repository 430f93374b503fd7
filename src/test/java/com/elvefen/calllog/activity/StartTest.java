/*
 * Tests the app's start. On a first run the launcher goes through the welcome screen to the main
 * screen, which asks for the monitor service and shows its four tabs. A later run goes straight to
 * the main screen, and the next run's opening tab depends on the start-tab setting. Robolectric
 * only records the intents an activity starts, so the tests build each next screen from that
 * intent and send results back by hand.
 */
package com.elvefen.calllog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.fragment.CallLogFragment;
import com.elvefen.calllog.fragment.ContactsFragment;
import com.elvefen.calllog.service.MonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void firstRunGoesThroughWelcomeThenNextRunStraightToMain() {
		ActivityController<MainActivityLauncher> launcher = Robolectric.buildActivity(MainActivityLauncher.class).setup();
		// The launcher's first screen is read from the intent it asked to start; nothing is built
		// until the test builds it.
		Intent welcomeIntent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.welcomeContinue).performClick();
		// Continue must finish the welcome screen. The launcher moves on only after it gets
		// RESULT_OK back, and the next line delivers that by hand.
		assertEquals(true, welcome.isFinishing());
		shadowOf(launcher.get()).receiveResult(welcomeIntent, Activity.RESULT_OK, null);

		Intent mainIntent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(MainActivityImpl.class.getName(), mainIntent.getComponent().getClassName());
		MainActivityImpl main = Robolectric.buildActivity(MainActivityImpl.class, mainIntent).setup().get();
		// Only the request to start MonitorService is checked; the service itself is never created
		// in this test.
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());

		View tabs = main.findViewById(R.id.tabHeaderMain);
		assertNotNull(tabs);
		// Each title must appear exactly once, so a doubled tab header fails as well as a missing
		// one.
		for (String title : new String[] { "Dialer", "Contacts", "Favorites", "Call log" })
			assertEquals(1, HostProviders.countText(tabs, title));

		// the next run skips the welcome screen
		MainActivityLauncher second = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		// register is not called again here, so whatever the first run recorded is still in place
		// and the welcome screen is skipped.
		assertEquals(MainActivityImpl.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void nextRunOpensTheCallLogTabOrTheLastOpenedOneWhenTheSettingSaysSo() {
		// With the start-tab setting left alone, the next run opens the call log even though
		// Contacts was open last.
		assertTrue(tabOfNextRunAfterOpening("Contacts") instanceof CallLogFragment);
		// the start-tab setting's "Last opened" choice, as SettingsActivity stores it
		AppPrefereces.setIntPref(AppPrefereces.PrefKey.TAB_OPEN_SETTING, -1);
		assertTrue(tabOfNextRunAfterOpening("Contacts") instanceof ContactsFragment);
	}

	/**
	 * Runs a main screen through pause, stop and destroy, so whatever it stores on the way out is
	 * in place before a second main screen is built. Returns the fragment that screen's tab
	 * container holds.
	 */
	private static Fragment tabOfNextRunAfterOpening(String tab) {
		ActivityController<MainActivityImpl> main = Robolectric.buildActivity(MainActivityImpl.class).setup();
		HostProviders.click(main.get().findViewById(R.id.tabHeaderMain), tab);
		main.pause().stop().destroy();
		MainActivityImpl next = Robolectric.buildActivity(MainActivityImpl.class).setup().get();
		return next.getFragmentManager().findFragmentById(R.id.containerFragment);
	}
}
