package com.elvefen.calllog.calllog;

import android.app.Activity;
import android.view.View;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.service.MonitorService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for the call-log tests: the main screen started with the monitor service it asks
 * for, the app closed and started again, the call-log tab and its bars.
 */
final class Phone {

	private static ActivityController<MainActivityImpl> sMain;
	private static ServiceController<MonitorService> sService;

	/** The main screen (the call-log tab on a first start) and the monitor service it starts. */
	static MainActivityImpl start() {
		sMain = Robolectric.buildActivity(MainActivityImpl.class).setup();
		sService = HostProviders.startService(sMain.get());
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
		HostProviders.dropSingletons();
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
}
