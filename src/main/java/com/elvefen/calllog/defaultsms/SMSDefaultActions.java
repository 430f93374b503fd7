package com.elvefen.calllog.defaultsms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.List;

/**
 * SMS default actions.
 */
@SuppressWarnings("deprecation")
public final class SMSDefaultActions {
	
	/** The fall-back SMS app package. */
	private static final String DEFAULT_ANDROID_SMSAPP = "com.android.mms";

	/**
	 * Is this application the SMS default app?
	 * 
	 * @param _context
	 *            The context.
	 * @return True if this application is the default SMS app for this device.
	 */
	@SuppressLint("NewApi")
	public static boolean isDefaultSms(final Context _context) {
		// Init.
		boolean result = false;

		// Any failure, including a missing Telephony API, is logged and the method answers false.
		try {
			// Validate version.
			if (Build.VERSION_CODES.KITKAT > Build.VERSION.SDK_INT) {
				// Before KitKat there is no default SMS role to hold, so every app counts as
				// default.
				result = true;
			} else {
				// Check if this app package is default SMS app.
				final String pkgName = _context.getPackageName();
				// A null default package throws on equals; the catch logs it and the result stays
				// false.
				result = (Telephony.Sms.getDefaultSmsPackage(_context))
						.equals(pkgName);
			}
		} catch (final Exception ex) {
			// Error.
			ExceptionHandling.handleException(ex);
		}

		// Return result.
		return result;
	}

	/**
	 * Sets this app as default sms handler.
	 * 
	 * @param _activity
	 *            Base activity.
	 */
	@SuppressLint("NewApi")
	public static void setDefaultSms(final BaseActivity _activity) {
		try {
			// Validate version.
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
				// Start activity.
				final Intent intent = new Intent(
						Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
				intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
						_activity.getPackageName());
				// The user's answer to the system prompt comes back to the activity with request
				// code 1007.
				_activity.startActivityForResult(intent, 1007);
			}
		} catch (final Exception ex) {
			// Error.
			CustomActions.showError(_activity,
					R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Restores the default SMS app to others, if any.
	 * 
	 * @param _activity
	 *            Base activity.
	 */
	@SuppressLint("NewApi")
	public static void restoreDefaultSms(final BaseActivity _activity) {
		try {
			// Init.
			String smsApp = AppPrefereces.getStringPref(
					"elvefen.setting.smsapp.default", "");
			// The pref holds the app that was default before this one, as saved by
			// saveDefaultSmsApp; with nothing saved, a likely SMS app is guessed instead.
			if (TextUtils.isEmpty(smsApp)) {
				smsApp = getPossibleDefaultSmsApp(_activity);
			}

			// Start activity.
			final Intent intent = new Intent(
					Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, smsApp);
			// Request code 1008 keeps the restore prompt's result apart from the set prompt's
			// 1007.
			_activity.startActivityForResult(intent, 1008);
		} catch (final Exception ex) {
			// Error.
			CustomActions.showError(_activity,
					R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Saves the current default SMS app package, unless it is this app.
	 */
	@SuppressLint("NewApi")
	public static final void saveDefaultSmsApp(final Context _context) {
		try {
			// Validate version.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Get data.
				final String myPkgName = _context.getPackageName();
				final String smsPkgName = Telephony.Sms
						.getDefaultSmsPackage(_context);

				// Save.
				if (!TextUtils.isEmpty(smsPkgName)) {
					// This app's own package is never saved, so a restore can never hand the role
					// back to this app.
					if (!smsPkgName.equals(myPkgName)) {
						AppPrefereces
								.setStringPref("elvefen.setting.smsapp.default",
										smsPkgName);
					}
				}
			}
		} catch (final Exception ex) {
			// Error.
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * Gets the preferred SMS app package name (even if not default).
	 * 
	 * @param _context
	 *            The context.
	 */
	private static final String getPossibleDefaultSmsApp(final Context _context) {
		// Init vars.
		String smsApp = null;

		try {
			// Build SMS intent and get available "applications".
			final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
			sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendIntent.setData(Uri.parse("sms:"));
			// Lists the activities that handle "sms:" send intents, which can include this app
			// itself.
			final List<ResolveInfo> pkgAppsList = _context.getPackageManager()
					.queryIntentActivities(sendIntent, 0);

			// Validate.
			if (pkgAppsList == null) {
				// Nothing.
				smsApp = DEFAULT_ANDROID_SMSAPP;
			} else {
				// Find.
				final String myPkgName = _context.getPackageName();
				// Order of choice: the stock package if it is listed, else the first other listed
				// app, else the stock package even when it is not listed.
				String firstPreSMSApp = null;
				ResolveInfo resInfo;
				String packageName;
				for (int i = 0; i < pkgAppsList.size(); ++i) {
					resInfo = pkgAppsList.get(i);
					if (null != resInfo && null != resInfo.activityInfo) {
						// Check the package.
						packageName = pkgAppsList.get(i).activityInfo.packageName;
						if (!TextUtils.isEmpty(packageName)) {
							// Check package.
							if (!packageName.equals(myPkgName)) {
								// Could be a possible app in case no "prefered"
								// found.
								if (packageName.equals(DEFAULT_ANDROID_SMSAPP)) {
									// Found.
									smsApp = packageName;
									// The stock package wins wherever it sits in the list.
									break;
								} else if (TextUtils.isEmpty(firstPreSMSApp)) {
									// Store first found app.
									firstPreSMSApp = packageName;
								}
							}
						}
					}
				}

				// Check result.
				if (TextUtils.isEmpty(smsApp)) {
					// Use the fall-back.
					smsApp = firstPreSMSApp;
					if (TextUtils.isEmpty(smsApp)) {
						// Default application.
						smsApp = DEFAULT_ANDROID_SMSAPP;
					}
				}
			}
		} catch (final Exception ex) {
			// Default application.
			smsApp = DEFAULT_ANDROID_SMSAPP;

			// Error.
			ExceptionHandling.handleException(ex);
		}

		// Return result.
		return smsApp;
	}

	/**
	 * Check if the current app is default for the current device.
	 * 
	 * @param _activity
	 *            The base activity.
	 */
	public static void checkIsDefaultSmsApp(final BaseActivity _activity) {
		// Only on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				// Verify if the app is set as default.
				if (SMSDefaultActions.isDefaultSms(_activity)) {
					// Alert user that this application is set as default and
					// offer to restore the previous one.
					final DialogBase dlg = new DialogBase();
					dlg.setTitle(R.string.app_name);
					dlg.setContentText(String.format(
							_activity.getString(R.string.fakesms_default),
							_activity.getString(R.string.app_name)));
					dlg.setPositiveText(R.string.dialog_ok);
					dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
						@Override
						public boolean onDialogResult(final int _dialogResult) {
							// Init.
							boolean result = false;

							// Verify positive result.
							if (_dialogResult == 1) {
								// Restore default SMS settings to original.
								SMSDefaultActions.restoreDefaultSms(_activity);
								result = true;
							}

							return result;
						}
					});
					// Only shown while this app is default; a positive answer restores the
					// previous SMS app.
					dlg.show(_activity.getFragmentManager(), "");
				}
			} catch (final Exception ex) {
				// Error.
				ExceptionHandling.handleException(ex);
			}
		}
	}
}
