package com.elvefen.calllog;

/**
 * Gathers fixed values for the app: the preferences file name, log count limits, Dropbox app
 * credentials, and backup folder and file names.
 */
public final class ProdConstants {

	public final static boolean IS_MONITOR = true;

	/**
	 * AppPrefereces opens this file, so changing the name starts from an empty preference set.
	 */
	public final static String PREF_FILE_NAME = "elvefen.calllogmanager.settings";
	public final static String SHOW_NUMBER = "#9999";

	public final static int PHONE_LOG_COUNT = 500;

	public final static int EXTRA_LOG_COUNT = 50;

	public final static int CHECK_INAPP_COUNT = 30;

	public static final String DB_APP_KEY = "YOUR_DROPBOX_APP_KEY";
	public static final String DB_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	public static final String BACKUP_FOLDER = "CallLogMonitor/";

	public static final String BACKUP_XMLFILE = "CallLogBackup.xml";

	public static final String BACKUP_XMLFILE_ALTERNATIVE = "UnlimitedCallLogBackup.xml";
}
