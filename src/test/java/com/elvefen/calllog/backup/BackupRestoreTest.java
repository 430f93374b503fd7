/*
 * Drives backup and restore through the running app under Robolectric, checking each storage by
 * its dialogs, its stored files and the phone's call log. Before each test setUp seeds three
 * calls, so every flow starts from a known count of three. After each test tearDown stops the
 * Drive server and clears the Dropbox folder property. The static helpers follow the screens in
 * the order the app needs: startApp, then a menu or Settings click, then authStorage to finish the
 * sign-in screen and hand its result back, then openBackupList and fileAction on the listed rows.
 * zipOf builds hand-made archives for the format and error tests.
 */
package com.elvefen.calllog.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;

import com.dropbox.client2.android.AuthActivity;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.activity.BackupFilesActivity;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.activity.ExtStorageAuthActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.inapputil.PaidBilling;
import com.elvefen.calllog.manager.LogManager;
import com.google.drivestub.DriveStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Backup and restore (Pro) from the program's start: backup, list, share, restore and delete for
 * phone storage, Dropbox (stand-in SDK on a local folder) and Google Drive (the real client against
 * the loopback DriveStubServer), then the zip/XML format and the errors the screens report. The Pro
 * prompt of the backup menus is covered by settings/ProTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	/**
	 * Holds the Dropbox root folder; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The length of this array is why the backup reports, restores and stores below all expect a
	 * count of three.
	 */
	static final String[] NUMBERS = { "5550101", "5550102", "5550103" };

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		// Call i gets type i + 1 (incoming, outgoing and missed in CallLog.Calls), a date 3600000
		// ms (one hour) after the previous call, and a duration of 60, 120 and 180.
		for (int i = 0; i < NUMBERS.length; i++)
			HostProviders.addCall(NUMBERS[i], i + 1, 1700000000000L + i * 3600000L, 60 * (i + 1));
	}

	@After
	public void tearDown() {
		// Stops any Drive server a test started, so a later test has to start its own.
		DriveStubServer.stop();
		// Clearing the Dropbox root keeps one test's folder from being seen by the next.
		System.clearProperty("dropbox.stub.root");
	}

	/** Launcher, welcome, main screen with the launcher's version check, and the monitor service. */
	static MainActivityImpl startApp(boolean paid) {
		// The billing state is set before launch, so the main screen starts as Pro or free; every
		// test here passes true.
		PaidBilling.setPaid(paid);
		return HostProviders.startMain(HostProviders.runLauncher()).get();
	}

	/** The visible texts under a view as one string, a line each. */
	static String texts(View view) {
		return String.join("\n", HostProviders.texts(view));
	}

	/** Runs the storage sign-in screen the activity started (with the storage's own sign-in page) and hands its result back. */
	static void authStorage(BaseActivity from) {
		// The next intent the activity started must be the sign-in screen; this fails if the
		// storage action started something else first.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(ExtStorageAuthActivity.class.getName(), started.getComponent().getClassName());
		// The sign-in work runs in the background, so it is finished before reading whatever
		// sign-in page the screen then opened.
		ActivityController<ExtStorageAuthActivity> auth = Robolectric.buildActivity(ExtStorageAuthActivity.class, started).setup();
		HostProviders.finishBackgroundWork();
		Intent signIn = shadowOf(auth.get()).getNextStartedActivity();
		// Three cases: the Dropbox AuthActivity, which finishes itself during setup, after which a
		// pause and resume brings the sign-in screen back; any other page, which is the account
		// chooser and gets an account name; or none, as for phone storage.
		if (signIn != null && signIn.getComponent().getClassName().equals(AuthActivity.class.getName())) {
			assertTrue(Robolectric.buildActivity(AuthActivity.class, signIn).setup().get().isFinishing());
			auth.pause().resume();
		} else if (signIn != null) {
			// the account chooser
			shadowOf(auth.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
		}
		HostProviders.finishBackgroundWork();
		// The sign-in screen must have finished; its result code and intent are then delivered to
		// the caller, and background work is run so the caller's follow-up, such as the backup
		// task or the Settings refresh, completes.
		assertTrue(auth.get().isFinishing());
		shadowOf(from).receiveResult(started, shadowOf(auth.get()).getResultCode(), shadowOf(auth.get()).getResultIntent());
		HostProviders.finishBackgroundWork();
	}

	static SettingsActivity openSettings(MainActivityImpl main) {
		HostProviders.menu(main, "Settings");
		// The Settings menu item starts Settings as the main screen's next activity, which is then
		// built and set up here.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** The backup list the main screen opened (Restore menu, after the sign-in), with its rows laid out. */
	static BackupFilesActivity openBackupList(MainActivityImpl main) {
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(BackupFilesActivity.class.getName(), started.getComponent().getClassName());
		BackupFilesActivity files = Robolectric.buildActivity(BackupFilesActivity.class, started).setup().get();
		HostProviders.finishBackgroundWork();
		// Rows are laid out so that fileAction can click them with getChildAt.
		shadowOf((ListView) files.findViewById(R.id.listViewBackupFiles)).populateItems();
		return files;
	}

	/** Clicks a backup row, then the action. */
	static void fileAction(BackupFilesActivity files, int row, int actionText) {
		ListView list = files.findViewById(R.id.listViewBackupFiles);
		// Laid out again because an earlier action may have changed the rows; the row click opens
		// the action dialog, and the action is then clicked by its string.
		shadowOf(list).populateItems();
		list.getChildAt(row).performClick();
		HostProviders.click(HostProviders.dialog(files).getView(), files.getString(actionText));
	}

	static void deleteAllLogsInApp(MainActivityImpl main) {
		// Deletes every log the app holds, so the app store and the phone's log are both empty and
		// a later restore count of three can only come from the backup.
		HashSet<Integer> ids = new HashSet<Integer>();
		for (LogInfo log : LogManager.instance().getCopyOfLogs())
			ids.add(log.mId);
		CustomActions.actionDeleteLogs(main, ids, false);
		HostProviders.finishBackgroundWork();
		assertEquals(0, LogManager.instance().getCopyOfLogs().size());
		assertEquals(0, HostProviders.count(CallLog.Calls.CONTENT_URI));
	}

	@Test
	public void phoneStorageBackupListShareRestoreDelete() {
		// Pro start; the three seeded calls are loaded into the app's store.
		MainActivityImpl main = startApp(true);
		assertEquals(3, LogManager.instance().getCopyOfLogs().size());

		// backup: menu, storage dialog (phone storage is the first row), sign-in screen, task
		HostProviders.menu(main, "Backup");
		// OK accepts the storage dialog with its first row, phone storage, selected.
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.dialog_ok));
		authStorage(main);
		String report = texts(HostProviders.dialog(main).getView());
		assertTrue(report, report.contains("Total: 3") && report.contains("Succeeded: 3"));
		// Phone backups land in CallLogMonitor on external storage; one backup gives exactly one
		// file, and it is the one recorded as the last backup.
		File folder = new File(Environment.getExternalStorageDirectory(), "CallLogMonitor");
		String[] names = folder.list();
		assertEquals(1, names.length);
		assertTrue(names[0], BackupStorageInfo.isBackupFile(names[0]));
		assertEquals(names[0], DataStorageUtil.getLastBackup().mFileName);

		deleteAllLogsInApp(main);

		// list
		HostProviders.menu(main, "Restore");
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.dialog_ok));
		authStorage(main);
		BackupFilesActivity files = openBackupList(main);
		String list = texts(files.getWindow().getDecorView());
		assertTrue(list, list.contains(names[0]));

		// share
		fileAction(files, 0, R.string.action_backup_export);
		Intent share = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share intent points at the backup file where it lies in the phone storage folder.
		assertEquals(new File(folder, names[0]).getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// restore: back into the app's store and the phone's log
		fileAction(files, 0, R.string.action_backup_restore);
		report = texts(HostProviders.dialog(files).getView());
		// The restore report counts three, and both the app's store and the phone's log are back
		// to three entries.
		assertTrue(report, report.contains("Restored: 3"));
		assertEquals(3, LogManager.instance().getCopyOfLogs().size());
		assertEquals(3, HostProviders.count(CallLog.Calls.CONTENT_URI));

		// delete
		fileAction(files, 0, R.string.action_backup_remove);
		// Removing the row deletes the file from the folder and takes it out of the list adapter.
		assertEquals(0, folder.list().length);
		assertEquals(0, ((ListView) files.findViewById(R.id.listViewBackupFiles)).getAdapter().getCount());
	}

	@Test
	public void dropboxLogInBackupListShareRestoreDeleteLogOut() throws Exception {
		File root = tmp.newFolder("dropbox");
		// The Dropbox storage takes this folder as its root, so backups can be checked as plain
		// files.
		System.setProperty("dropbox.stub.root", root.getPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivityImpl main = startApp(true);

		// log in from Settings, then make Dropbox the default storage
		SettingsActivity settings = openSettings(main);
		View screen = settings.getWindow().getDecorView();
		HostProviders.click(screen, "Tap to log in to 'Dropbox'");
		authStorage(settings);
		String loggedIn = "Logged in (Dropbox (local folder)).\nTap to log out of 'Dropbox'";
		assertTrue(texts(screen), texts(screen).contains(loggedIn));
		// With Dropbox as the default storage, the Backup menu below goes straight to sign-in with
		// no storage dialog.
		HostProviders.click(screen, settings.getString(R.string.setting_backup_default));
		HostProviders.click(HostProviders.dialog(settings).getView(), settings.getString(R.string.storagetype_dropbox));

		// backup to the default storage, no storage dialog
		HostProviders.menu(main, "Backup");
		authStorage(main);
		String report = texts(HostProviders.dialog(main).getView());
		assertTrue(report, report.contains("Succeeded: 3"));
		String[] names = root.list();
		assertEquals(1, names.length);
		assertTrue(names[0], BackupStorageInfo.isBackupFile(names[0]));

		deleteAllLogsInApp(main);
		HostProviders.menu(main, "Restore");
		authStorage(main);
		BackupFilesActivity files = openBackupList(main);
		assertTrue(texts(files.getWindow().getDecorView()).contains(names[0]));

		// share: the backup is downloaded to the app's external files folder
		fileAction(files, 0, R.string.action_backup_export);
		File shared = new File(((Uri) shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared copy must match the stored backup byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(root, names[0]).toPath()), Files.readAllBytes(shared.toPath()));

		fileAction(files, 0, R.string.action_backup_restore);
		assertTrue(texts(HostProviders.dialog(files).getView()).contains("Restored: 3"));
		assertEquals(3, LogManager.instance().getCopyOfLogs().size());
		assertEquals(3, HostProviders.count(CallLog.Calls.CONTENT_URI));

		fileAction(files, 0, R.string.action_backup_remove);
		assertEquals(0, root.list().length);
		assertEquals(0, ((ListView) files.findViewById(R.id.listViewBackupFiles)).getAdapter().getCount());

		// log out
		HostProviders.click(screen, loggedIn);
		HostProviders.click(HostProviders.dialog(settings).getView(), settings.getString(R.string.dialog_yes));
		assertFalse(StorageDropBox.instance().hasLogIn());
		assertTrue(texts(screen), texts(screen).contains("Tap to log in to 'Dropbox'"));
	}

	static String driveFiles(String server, String q) throws Exception {
		// Lists files on the Drive server through the v2 files endpoint, with the query
		// URL-encoded and a bearer token header, and returns the raw response body for a contains
		// check; an error status throws when the body is read.
		HttpURLConnection connection = (HttpURLConnection) new URL(server + "drive/v2/files?q=" + URLEncoder.encode(q, "UTF-8")).openConnection();
		connection.setRequestProperty("Authorization", "Bearer test");
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void googleDriveLogInBackupListShareRestoreDeleteLogOut() throws Exception {
		// Port 0 lets the server pick a free port; the returned base URL is then stored as the
		// Drive root URL, so the Drive client talks to this server.
		String server = DriveStubServer.start(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivityImpl main = startApp(true);
		AppPrefereces.setStringPref(AppPrefereces.PrefKey.BACKUP_GOOGLEDRIVE_ROOT_URL, server);

		SettingsActivity settings = openSettings(main);
		View screen = settings.getWindow().getDecorView();
		HostProviders.click(screen, "Tap to log in to 'Google Drive'");
		authStorage(settings);
		String loggedIn = "Logged in (user@example.com).\nTap to log out of 'Google Drive'";
		assertTrue(texts(screen), texts(screen).contains(loggedIn));

		// backup, Google Drive chosen in the storage dialog
		HostProviders.menu(main, "Backup");
		// The storage dialog is kept in a variable because it takes two clicks: the Google Drive
		// row, then OK.
		DialogFragment select = HostProviders.dialog(main);
		HostProviders.click(select.getView(), settings.getString(R.string.storagetype_googledrive));
		HostProviders.click(select.getView(), settings.getString(R.string.dialog_ok));
		authStorage(main);
		assertTrue(texts(HostProviders.dialog(main).getView()).contains("Succeeded: 3"));
		String name = DataStorageUtil.getLastBackup().mFileName;
		// Matches zip files that are not in the trash, so the check after remove passes whether
		// the file was trashed or deleted.
		String backups = "mimeType = 'application/zip' and trashed = false";
		assertTrue(driveFiles(server, backups).contains(name));

		deleteAllLogsInApp(main);
		HostProviders.menu(main, "Restore");
		HostProviders.click(HostProviders.dialog(main).getView(), settings.getString(R.string.storagetype_googledrive));
		HostProviders.click(HostProviders.dialog(main).getView(), settings.getString(R.string.dialog_ok));
		authStorage(main);
		BackupFilesActivity files = openBackupList(main);
		assertTrue(texts(files.getWindow().getDecorView()).contains(name));

		fileAction(files, 0, R.string.action_backup_export);
		File shared = new File(((Uri) shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file keeps the backup's name, and the phone storage's zip reader reads all
		// three logs from it, so Drive backups use the same format.
		assertEquals(name, shared.getName());
		ArrayList<LogInfo> read = new ArrayList<LogInfo>();
		try (FileInputStream in = new FileInputStream(shared)) {
			assertTrue(StoragePhone.instance().readZipArchive(in, read, null));
		}
		assertEquals(3, read.size());

		fileAction(files, 0, R.string.action_backup_restore);
		assertTrue(texts(HostProviders.dialog(files).getView()).contains("Restored: 3"));
		assertEquals(3, LogManager.instance().getCopyOfLogs().size());
		assertEquals(3, HostProviders.count(CallLog.Calls.CONTENT_URI));

		fileAction(files, 0, R.string.action_backup_remove);
		assertFalse(driveFiles(server, backups).contains(name));
		assertEquals(0, ((ListView) files.findViewById(R.id.listViewBackupFiles)).getAdapter().getCount());

		HostProviders.click(screen, loggedIn);
		HostProviders.click(HostProviders.dialog(settings).getView(), settings.getString(R.string.dialog_yes));
		assertFalse(StorageGoogleDrive.instance().hasLogIn());
		assertTrue(texts(screen), texts(screen).contains("Tap to log in to 'Google Drive'"));
	}

	static byte[] zipOf(String entry, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the end of the archive, which is why toByteArray
		// comes after the try block.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(content.getBytes("UTF-8"));
		}
		return bytes.toByteArray();
	}

	@Test
	public void zipAndXmlRoundTrip() throws Exception {
		ArrayList<LogInfo> logs = new ArrayList<LogInfo>();
		// The number holds the XML special characters <, >, & and ' to check that they survive the
		// round trip.
		logs.add(new LogInfo(0, 7, "+1 (555) <0101> & 'x'", 1700000000000L, 65, 1, LogInfo.LogType.PHONE));
		logs.add(new LogInfo(1, 8, "5550102", 1700000001000L, 0, 0, LogInfo.LogType.SMS));
		StorageBase storage = StoragePhone.instance();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		AtomicInteger written = new AtomicInteger();
		assertTrue(storage.writeZipArchive(zip, logs, written, null));
		// The counter receives the number of logs written, two here.
		assertEquals(2, written.get());
		String xml;
		try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			// The archive's first entry must be CallLogBackup.xml; its text is reused below for
			// the other entry names.
			assertEquals("CallLogBackup.xml", entries.getNextEntry().getName());
			xml = new String(entries.readAllBytes(), "UTF-8");
		}

		ArrayList<LogInfo> read = new ArrayList<LogInfo>();
		assertTrue(storage.readZipArchive(new ByteArrayInputStream(zip.toByteArray()), read, null));
		assertEquals(2, read.size());
		for (int i = 0; i < 2; i++) {
			LogInfo a = logs.get(i), b = read.get(i);
			assertEquals(a.mNumber, b.mNumber);
			assertEquals(a.mDate, b.mDate);
			assertEquals(a.mDuration, b.mDuration);
			assertEquals(a.mDirection, b.mDirection);
			assertEquals(a.mType, b.mType);
			assertEquals(a.mSource, b.mSource);
			// Logs read from a backup carry a negative original id.
			assertTrue(b.mOrigId < 0);	// not in the phone's log yet
		}

		// the older entry name is read as well; an archive without a backup entry holds no logs;
		// a broken XML fails
		assertTrue(storage.readZipArchive(new ByteArrayInputStream(zipOf("UnlimitedCallLogBackup.xml", xml)), read, null));
		assertEquals(2, read.size());
		ArrayList<LogInfo> none = new ArrayList<LogInfo>();
		assertTrue(storage.readZipArchive(new ByteArrayInputStream(zipOf("notes.txt", xml)), none, null));
		assertEquals(0, none.size());
		// Truncated XML makes the read return false.
		assertFalse(storage.readZipArchive(new ByteArrayInputStream(zipOf("CallLogBackup.xml", "<Logs ItemCount=")), read, null));
	}

	@Test
	public void errorsAreReported() throws Exception {
		MainActivityImpl main = startApp(true);

		// a backup that cannot be read: restore reports it, the logs stay as they were
		File folder = new File(Environment.getExternalStorageDirectory(), "CallLogMonitor");
		// The folder does not exist yet in a fresh test, so it must be created for the file below
		// to be listed.
		assertTrue(folder.mkdirs());
		// The name looks like a backup, so it is listed, but its content is not XML.
		Files.write(new File(folder, "Backup_20200101000000.zip").toPath(), zipOf("CallLogBackup.xml", "broken"));
		HostProviders.menu(main, "Restore");
		HostProviders.click(HostProviders.dialog(main).getView(), main.getString(R.string.dialog_ok));
		authStorage(main);
		BackupFilesActivity files = openBackupList(main);
		fileAction(files, 0, R.string.action_backup_restore);
		String report = texts(HostProviders.dialog(files).getView());
		assertTrue(report, report.contains("Error during 'Restore' !") && report.contains(main.getString(R.string.errmessage_failed_read_backup)));
		// The failed restore leaves the three seeded logs untouched.
		assertEquals(3, LogManager.instance().getCopyOfLogs().size());

		// the default backup folder cannot be made (its card is gone): reported before any sign-in
		DataStorageUtil.setDefaultStorage(0, new File(folder, "gone/CallLogMonitor/").getPath());
		HostProviders.menu(main, "Backup");
		assertTrue(texts(HostProviders.dialog(main).getView()).contains(main.getString(R.string.errmessage_dlg_access_path)));
		// The access-path error is shown and no activity was started, so this check runs before
		// any sign-in.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Google Drive cannot be reached: the sign-in reports a connection error
		String server = DriveStubServer.start(0);
		DriveStubServer.stop();
		AppPrefereces.setStringPref(AppPrefereces.PrefKey.BACKUP_GOOGLEDRIVE_ROOT_URL, server);
		SettingsActivity settings = openSettings(main);
		HostProviders.click(settings.getWindow().getDecorView(), "Tap to log in to 'Google Drive'");
		authStorage(settings);
		assertTrue(texts(HostProviders.dialog(settings).getView()).contains("Error connecting to 'Google Drive'!"));
	}
}
