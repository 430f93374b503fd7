package com.elvefen.calllog.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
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
		Intent welcomeIntent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
		welcome.findViewById(R.id.welcomeContinue).performClick();
		assertEquals(true, welcome.isFinishing());
		shadowOf(launcher.get()).receiveResult(welcomeIntent, Activity.RESULT_OK, null);

		Intent mainIntent = shadowOf(launcher.get()).getNextStartedActivity();
		assertEquals(MainActivityImpl.class.getName(), mainIntent.getComponent().getClassName());
		MainActivityImpl main = Robolectric.buildActivity(MainActivityImpl.class, mainIntent).setup().get();
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		assertEquals(MonitorService.class.getName(), service.getComponent().getClassName());

		View tabs = main.findViewById(R.id.tabHeaderMain);
		assertNotNull(tabs);
		for (String title : new String[] { "Dialer", "Contacts", "Favorites", "Call log" })
			assertEquals(1, HostProviders.countText(tabs, title));

		// the next run skips the welcome screen
		MainActivityLauncher second = Robolectric.buildActivity(MainActivityLauncher.class).setup().get();
		assertEquals(MainActivityImpl.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}
}
