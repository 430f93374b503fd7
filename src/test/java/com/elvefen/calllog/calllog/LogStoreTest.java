/*
 * Tests for the app's own copy of the call log, kept apart from the phone's provider. The first
 * test runs the app once so its store takes in three calls, deletes two from the provider while
 * the app is closed, and checks all three are still listed. It then wipes the app's files
 * directory and checks that only the Settings refresh brings logs back, and only those still in
 * the provider. The second test drives FileChunkManager directly: save, remove, reload with a
 * fresh instance, append.
 */
package com.elvefen.calllog.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.FileChunkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
	}

	@After
	public void tearDown() throws Exception {
		Phone.stop();
	}

	@Test
	public void storeKeepsLogsThePhoneDroppedAcrossRestartAndRefreshRebuildsIt() throws Exception {
		long now = System.currentTimeMillis();
		Uri old1 = HostProviders.addCall("5550301", CallLog.Calls.INCOMING_TYPE, now - 9000000L, 10);
		Uri old2 = HostProviders.addCall("5550302", CallLog.Calls.OUTGOING_TYPE, now - 8000000L, 10);
		HostProviders.addCall("5550303", CallLog.Calls.MISSED_TYPE, now - 7000000L, 0);
		// One start and stop lets the store record all three calls before any are dropped from the
		// provider.
		Phone.start();
		Phone.stop();

		// the phone drops its oldest calls while the app is closed
		HostProviders.resolver().delete(old1, null, null);
		HostProviders.resolver().delete(old2, null, null);
		List<String> texts = HostProviders.texts(Phone.tab(Phone.start()));
		assertTrue(texts.contains("5550301") && texts.contains("5550302") && texts.contains("5550303"));

		// the store's files are lost: Settings' refresh rebuilds the store from the phone's log
		Phone.stop();
		for (File file : RuntimeEnvironment.getApplication().getFilesDir().listFiles())
			file.delete();
		MainActivityImpl main = Phone.start();
		// With the store's files gone, a plain start does not reread the phone's log, so even the
		// call still in the provider is absent.
		assertFalse(HostProviders.texts(Phone.tab(main)).contains("5550303"));
		Phone.clickBar(main, R.id.actionBarLog, 2);
		HostProviders.click(HostProviders.popup(), main.getString(R.string.title_settings));
		Intent settings = shadowOf(main).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		// Refresh is clicked on a separately built SettingsActivity, yet the main screen's tab
		// shows the rebuilt list without a restart.
		HostProviders.click(screen.getWindow().getDecorView(), main.getString(R.string.setting_refresh_name));
		texts = HostProviders.texts(Phone.tab(main));
		assertTrue(texts.contains("5550303") && !texts.contains("5550301"));
	}

	@Test
	public void chunkFilesKeepOrderAcrossChunksRemovalsAndRestart() {
		List<LogInfo> logs = new ArrayList<>();
		FileChunkManager chunks = new FileChunkManager();
		for (int i = 0; i < 1001; i++) {
			logs.add(new LogInfo(0, i, "555" + i, 1000000L + i, i, i % 4, 0));
			chunks.addLogInfo(i);
		}
		assertTrue(chunks.saveAll((ArrayList<LogInfo>) logs));
		// one log out of the first and one out of the last chunk
		logs.remove(1000);
		chunks.removeLogInfo(1000);
		logs.remove(10);
		chunks.removeLogInfo(10);
		chunks.saveAll((ArrayList<LogInfo>) logs);

		ArrayList<LogInfo> loaded = new ArrayList<>();
		FileChunkManager restarted = new FileChunkManager();
		restarted.loadAll(loaded);
		assertEquals(999, loaded.size());
		for (int i = 0; i < loaded.size(); i++)
			assertEquals(logs.get(i).mNumber, loaded.get(i).mNumber);
		// With 999 logs left, no file named logchunk_3.data remains in the files directory.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "logchunk_3.data").exists());

		// a new log goes after the last one, and its chunk is written again
		loaded.add(new LogInfo(0, 2000, "5552000", 2000000L, 1, 0, 0));
		// Index 999 is the new log's place after the 999 loaded ones.
		restarted.addLogInfo(999);
		restarted.saveAll(loaded);
		ArrayList<LogInfo> again = new ArrayList<>();
		new FileChunkManager().loadAll(again);
		assertEquals(1000, again.size());
		assertEquals("5552000", again.get(999).mNumber);
		assertEquals(2000000L, again.get(999).mDate);
		// Index 10 now holds 55511, since 55510 was removed.
		assertEquals("55511", again.get(10).mNumber);
	}
}
