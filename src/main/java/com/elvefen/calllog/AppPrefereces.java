/*
 * Wraps one private SharedPreferences file, reached through AppContext, in static typed getters
 * and setters, and names the keys and integer codes stored in it. Each getter returns the caller's
 * default if anything throws, such as a null context before the application starts or a
 * ClassCastException when the key holds another type; each error goes to ExceptionHandling.
 * Setters commit synchronously and report success as a boolean, while removePref reports nothing.
 * Speed-dial numbers live under one key per digit, built from a shared prefix.
 */
package com.elvefen.calllog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.elvefen.calllog.util.ExceptionHandling;

public final class AppPrefereces {

	/**
	 * Stored data is looked up by these exact strings, so renaming a value leaves earlier saved
	 * settings unreachable under the new key.
	 */
	public final static class PrefKey {

		public static final String AUTODELETE_RULES_KEY = "DeletionRules";

		public static final String AUTODELETE_LAST_PROCESS_ID = "elvefen.setting.logmanager.last.id";

		public static final String AUTODELETE_KEEP_AUTODELETE = "elvefen.setting.rule.keeplogs";
		public static final String AUTODELETE_ENABLED_DELETE = "elvefen.setting.rule.delete";

		// General
		public static final String SECURITY_PASSWORD = "elvefen.setting.security.password";
		public static final String TAB_OPEN_LAST = "pref.view.tablast";
		public static final String TAB_OPEN_SETTING = "pref.view.tabsetting";
		public static final String SORT_BY = "pref.view.sortby";
		public static final String GROUP_BY = "pref.view.groupby";
		public static final String FILTER_DIRECTION_CRITERIA = "pref.view.filter.direction_criteria";
		public static final String FILTER_DATE_CRITERIA = "pref.view.filter.date_criteria";
		public static final String FILTER_DATE_START = "pref.view.filter.date_start";
		public static final String FILTER_DATE_END = "pref.view.filter.date_end";
		public static final String FILTER_TYPE_CRITERIA = "pref.view.filter.type_criteria";
		public static final String DATEFORMAT = "pref.view.dateformat";
		public static final String USE_EFFECTS = "pref.view.use_effects";
		public static final String THEME = "pref.view.theme";

		public static final String DIALER_KEYPADTONE = "pref.dialer.keypadtone";

		/**
		 * This is a prefix only: a digit is appended, so speed-dial key 5 becomes
		 * "pref.speeddial.number.5".
		 */
		public static final String SPEED_DIAL_NUMBER = "pref.speeddial.number.";

		// Backup
		public static final String BACKUP_LAST_LOCATION = "pref.backup.last.location";
		public static final String BACKUP_LAST_FILE = "pref.backup.last.file";
		public static final String BACKUP_LAST_TIME = "pref.backup.last.time";

		public static final String BACKUP_DEFAULT_STORAGE_TYPE = "pref.backup.default.storage.type";
		public static final String BACKUP_DEFAULT_STORAGE_PATH = "pref.backup.default.storage.path";
		public static final String BACKUP_DROPBOX_ACESS_TOKEN = "pref.backup.dropbox.accesstoken";
		public static final String BACKUP_DROPBOX_ACCOUNT_NAME = "pref.backup.dropbox.accountname";

		public static final String BACKUP_GOOGLEDRIVE_ACCOUNT_NAME = "pref.backup.googledrive.accountname";
		/**
		 * The Drive service's address, Google's by default.
		 */
		public static final String BACKUP_GOOGLEDRIVE_ROOT_URL = "pref.backup.googledrive.rooturl";

		// PRO features
		public static final String VERSION_TYPE = "pref.feature.versiontype";
		public static final String LITE_SHOW_PRO_COUNT = "pref.lite.showpro.count";
		public static final String LITE_MORE_LOGS = "pref.lite.morelogs";

		public static final String CHECK_VERSION_COUNT = "pref.feature.checkversioncount";

		public static final String FEATURE_FAKECALL = "pref.feature.fakecall";
		public static final String FEATURE_AUTODELETE = "pref.feature.autodelete";
		public static final String WELCOME_VERSION = "pref.feature.welcomeversion";
		public static final String EVALUATION_COUNT = "pref.evaluation.count";
	}

	/**
	 * Each sort field has an even descending code with its ascending code one above it, so DATE is
	 * 0 and 1 and DURATION is 6 and 7.
	 */
	public final static class SortBy {

		public static final int DATE_DESC = 0;
		public static final int DATE_ASC = 1;
		public static final int CONTACT_DESC = 2;
		public static final int CONTACT_ASC = 3;
		public static final int DIRECTION_DESC = 4;
		public static final int DIRECTION_ASC = 5;
		public static final int DURATION_DESC = 6;
		public static final int DURATION_ASC = 7;
	}

	public static final class GroupBy {
		public static final int DATE = 0;
		public static final int CONTACT = 1;
		public static final int DIRECTION = 2;

		/**
		 * NONE takes code 3, after the three grouping fields.
		 */
		public static final int NONE = 3;
	}

	public final static class VersionType {

		/**
		 * UNKNOWN is -1, outside the 0 and 1 used for the two known versions.
		 */
		public static final int UNKNOWN = -1;
		public static final int LITE = 0;
		public static final int PRO = 1;
	}

	/**
	 * Opens the file named by ProdConstants.PREF_FILE_NAME in MODE_PRIVATE; it fails with a
	 * NullPointerException if AppContext has no context yet, which the callers below catch.
	 */
	public static SharedPreferences getSharedPref() {
		Context ctx = AppContext.getAppContext();
		return ctx.getSharedPreferences(ProdConstants.PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	public static int getIntPref(String key, int defaultValue) {
		try {
			SharedPreferences pref = getSharedPref();

			// If the key was saved with another type, getInt throws ClassCastException and the
			// catch below hands back defaultValue instead.
			return pref.getInt(key, defaultValue);
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return defaultValue;
	}

	public static boolean setIntPref(String key, int value) {
		boolean saved = false;

		try {
			SharedPreferences pref = getSharedPref();

			Editor editor = pref.edit();
			editor.putInt(key, value);
			// commit writes to disk before returning, so this blocks the calling thread; saved
			// turns true only when every step here returned without throwing.
			editor.commit();
			saved = true;

		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return saved;
	}

	public static long getLongPref(String key, long defaultValue) {
		try {
			SharedPreferences pref = getSharedPref();

			return pref.getLong(key, defaultValue);
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return defaultValue;
	}

	public static boolean setLongPref(String key, long value) {
		boolean saved = false;

		try {
			SharedPreferences pref = getSharedPref();

			Editor editor = pref.edit();
			editor.putLong(key, value);
			editor.commit();
			saved = true;
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return saved;
	}

	public static String getStringPref(String key, String defaultValue) {
		try {
			SharedPreferences pref = getSharedPref();

			// With defaultValue null, as getSpeedDialNumber passes, a missing key yields null.
			return pref.getString(key, defaultValue);
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return defaultValue;
	}

	public static boolean setStringPref(String key, String value) {
		boolean saved = false;

		try {
			SharedPreferences pref = getSharedPref();

			Editor editor = pref.edit();
			editor.putString(key, value);
			editor.commit();
			saved = true;
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return saved;
	}

	public static boolean getBoolPref(String key, boolean defaultValue) {
		try {
			SharedPreferences pref = getSharedPref();

			return pref.getBoolean(key, defaultValue);
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return defaultValue;
	}

	public static boolean setBoolPref(String key, boolean value) {
		boolean saved = false;

		try {
			SharedPreferences pref = getSharedPref();

			Editor editor = pref.edit();
			editor.putBoolean(key, value);
			editor.commit();
			saved = true;
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return saved;
	}

	/**
	 * Removing a key that does not exist still commits and changes nothing.
	 */
	public static void removePref(String key) {
		try {
			SharedPreferences pref = getSharedPref();

			Editor editor = pref.edit();
			editor.remove(key);
			editor.commit();
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}

		return;
	}

	/**
	 * Builds the key from SPEED_DIAL_NUMBER and the digit and returns null when none is stored;
	 * unlike the setter it does not check the range, so key 1 is simply looked up as
	 * "pref.speeddial.number.1".
	 */
	public static String getSpeedDialNumber(int key) {

		String keyStr = AppPrefereces.PrefKey.SPEED_DIAL_NUMBER + String.valueOf(key);
		String speedDialNumber = AppPrefereces.getStringPref(keyStr, null);
		return speedDialNumber;
	}

	public static void setSpeedDialNumber(int key, String number) {

		// Only digits 2 to 9 can be assigned; any other key is ignored without a write.
		if (key < 2 || key > 9) {
			return;
		}

		// A null or empty number clears the slot by removing its key rather than storing an empty
		// string, so a later get returns null.
		if (TextUtils.isEmpty(number)) {
			String keyStr = AppPrefereces.PrefKey.SPEED_DIAL_NUMBER + String.valueOf(key);
			AppPrefereces.removePref(keyStr);
		} else {
			String keyStr = AppPrefereces.PrefKey.SPEED_DIAL_NUMBER + String.valueOf(key);
			AppPrefereces.setStringPref(keyStr, number);
		}

	}

}
