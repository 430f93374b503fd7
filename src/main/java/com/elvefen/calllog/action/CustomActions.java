/*
 * Static helpers that turn a user action on a call log entry or contact into an Android intent, a
 * dialog, or a delete call, with each method wrapped in its own try/catch so a failure ends in a
 * long toast through showError instead of an exception. Calls, messages, contact screens, shares
 * and web links start other activities directly. Deletions run at once or after a DialogBase
 * confirmation whose result 1 triggers them, while export and the autodelete rule go through
 * OptionsDlg and PasswordAskDlg callbacks that run after the calling method has already returned.
 * No state is kept between calls; every method receives the source activity it acts on.
 */
package com.elvefen.calllog.action;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.AutoDeleteActivity;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.activity.FakeCallActivity;
import com.elvefen.calllog.autodelete.DBManager;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.OptionsDlg;
import com.elvefen.calllog.dialog.PasswordAskDlg;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.util.CSVExporter;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.PasswordUtil;
import com.elvefen.calllog.util.XMLExporter;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;

/**
 * Holds only static methods and no fields, so calls share nothing and can be made in any order.
 */
public final class CustomActions {

	/**
	 * Open voice mail
	 * 
	 * @param activity
	 *            Source activity
	 */
	public static void actionVoiceMail(BaseActivity activity) {
		// ACTION_CALL dials immediately instead of showing the dialer, and the platform throws a
		// SecurityException when the call permission is missing; the catch below turns that into a
		// toast.
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// The voicemail scheme with an empty scheme-specific part asks the phone app to dial
			// the configured voicemail number.
			Uri uri = Uri.fromParts("voicemail", "", null);
			intent.setData(uri);
			// NEW_TASK starts the call screen in its own task rather than on top of the source
			// activity's stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Start dial activity for number
	 * 
	 * @param activity
	 *            Source activity
	 * @param number
	 *            Number to dial
	 */
	public static void actionCall(BaseActivity activity, String number) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			// Uri.fromParts encodes the number, so a code such as *123# keeps its # as part of the
			// number instead of it being read as a URI fragment.
			Uri uriCall = Uri.fromParts("tel", number, null);
			intent.setData(uriCall);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Start messaging activity for number
	 * 
	 * @param activity
	 *            Source activity
	 * @param number
	 *            Number to message
	 */
	public static void actionMessage(BaseActivity activity, String number) {
		try {
			// SENDTO with an sms: URI only matches messaging apps; the default category restricts
			// matching to activities that declare it.
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("sms:" + number));
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Share contact info via sms
	 * 
	 * @param activity
	 *            Source activity
	 * @param contactId
	 *            ContactId to lookup in dictionary
	 * @param number
	 *            Number if not contact is available
	 */
	public static void actionShareContactMessage(BaseActivity activity, int contactId, String number) {
		try {

			// The body is built line by line: for a contact named Ann with primary Mobile 555 and
			// one other Work 777, the text is Ann, then Mobile: 555, then Work: 777, each
			// separated by GUIWrapperUtil.newLine().
			String message = "";

			ContactInfo info = ContactManager.instance().findContactInfo(contactId);
			// When no contact matches the id, the body is only the raw number passed in.
			if (info != null) {
				message += info.mContactName;
				message += GUIWrapperUtil.newLine();
				message += info.mPrimaryNumber.getTypeLabel() + ": ";
				message += info.mPrimaryNumber.mNumber;
				// Other numbers are appended only when the contact reports more than one, each
				// with its own type label.
				if (info.hasMultipleNumbers()) {
					for (ContactInfo.NumberInfo additionalNumberInfo : info.mOtherNumbers) {
						message += GUIWrapperUtil.newLine();
						message += additionalNumberInfo.getTypeLabel() + ": ";
						message += additionalNumberInfo.mNumber;
					}
				}
			} else {
				// fallback if no contact is available use number
				message += number;
			}

			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The text travels in the sms_body extra and the URI has no recipient, so the user
			// picks who receives the shared details.
			intent.putExtra("sms_body", message);
			intent.setData(Uri.parse("sms:"));
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * View contact in contacts
	 * 
	 * @param activity
	 *            Source activity
	 * @param contactId
	 *            ContactId to view
	 */
	public static void actionViewContact(BaseActivity activity, int contactId) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The contact URI is the contacts content URI with the id appended as the last path
			// segment.
			intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Add new contact to contacts
	 * 
	 * @param activity
	 *            Source activity
	 * @param number
	 *            Phone to add
	 */
	public static void actionAddContact(BaseActivity activity, String number) {
		try {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			// ACTION_INSERT with the contacts content type opens the new-contact editor, prefilled
			// with the number through the PHONE extra.
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Copy text to clipboard
	 * 
	 * @param activity
	 *            Source activity
	 * @param number
	 *            Text to copy
	 */
	@SuppressLint("NewApi")
	public static void actionCopyClipboard(BaseActivity activity, String number) {
		try {

			// Below API 11 only the older text ClipboardManager exists; newer versions use
			// ClipData with a label. The NewApi lint warning is suppressed because this check
			// guards the newer branch.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(number);
			} else {
				// Gets a handle to the clipboard service.
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// Creates a new text clip to put on the clipboard
				ClipData clip = ClipData.newPlainText(AppContext.getResString(R.string.clipboard_label), number);
				// Set the clipboard's primary clip.
				clipboard.setPrimaryClip(clip);
			}

			// The confirmation toast is reached only when setting the clipboard did not throw.
			Toast.makeText(activity, R.string.clipboard_copied, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Delete logs
	 * 
	 * @param activity
	 *            Source activity
	 * @param ids
	 *            Ids to delete
	 * @param askForDelete
	 *            should confirmation dlg be shown
	 */
	public static void actionDeleteLogs(BaseActivity activity, final HashSet<Integer> ids, boolean askForDelete) {
		try {
			// A null or empty id set, or a null activity, makes the call do nothing without any
			// message.
			if (ids != null && ids.size() != 0 && activity != null) {
				if (!askForDelete) {
					AsyncAction.deleteLogs(ids);
				} else {
					DialogBase dlg = new DialogBase();
					dlg.setTitle(R.string.delete_title);
					// The confirmation text is formatted with the number of selected ids, so three
					// selected logs insert 3 into the resource string.
					dlg.setContentText(String.format(activity.getString(R.string.dialog_delete_items), ids.size()));
					dlg.setPositiveText(R.string.dialog_ok);
					dlg.setNegativeText(R.string.dialog_no);
					dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
						@Override
						public boolean onDialogResult(int result) {
							// Only result 1, the positive button, deletes; any other result
							// returns false and leaves the logs. The set read here is the same
							// object the caller passed in, not a copy.
							if (result != 1) {
								return false;
							}

							AsyncAction.deleteLogs(ids);
							return true;
						}
					});
					// The method returns as soon as the dialog is shown; deletion happens later
					// inside the listener.
					dlg.show(activity.getFragmentManager(), "");
				}
			}
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Export calllogs to csv or xml
	 * 
	 * @param activity
	 *            Source activity
	 * @param logs
	 *            List of logs to export
	 */
	public static void actionExportCallLog(final BaseActivity activity, final Collection<LogInfo> logs) {
		try {
			// Export needs mounted external storage; otherwise an error toast is shown and no
			// format dialog appears.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				showError(activity, R.string.errmessage_noexternalstorage);
				return;
			}

			OptionsDlg dlg = OptionsDlg.newExportDlg();
			dlg.setOnOptionsDlgResultListener(new OptionsDlg.OnOptionsDlgResultListener() {
				@Override
				public void onOptionSelected(int resultCode) {
					boolean success = false;
					File filePath = null;
					try {
						// Result code 1 writes CSV and any other code writes XML, both under fixed
						// file names in the app's external files directory, so each export reuses
						// the same path.
						if (resultCode == 1) {
							filePath = new File(activity.getExternalFilesDir(null), "LogExport.csv");
							success = CSVExporter.exportCallLog(filePath, logs);
						} else {
							filePath = new File(activity.getExternalFilesDir(null), "LogExport.xml");
							success = XMLExporter.exportCallLog(filePath, logs);
						}
						// The share intent is sent only when the exporter reports success, with
						// the MIME type chosen by the same result code as the file.
						if (success && filePath != null) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType(resultCode == 1 ? "text/csv" : "text/xml");
							intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.export_subject));
							intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(activity.getString(R.string.export_body), activity.getString(R.string.app_name)));
							// The file is attached as a file URI together with a read-grant flag
							// for the receiving app.
							intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							activity.startActivity(intent);
						}
					} catch (Exception ex) {
						// This callback runs after the outer try has already exited, so it needs
						// its own catch to turn failures into a toast.
						showError(activity, R.string.errmessage_failedstartactivity);
						return;
					}

				}
			});
			dlg.show(activity.getFragmentManager(), "");
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Open autodelete rule activity, asking for the password if one is set
	 * 
	 * @param activity
	 *            Source activity
	 * @param contactId
	 *            Contact id
	 * @param number
	 *            If contact not available set number
	 */
	public static void actionDeleteRule(final BaseActivity activity, final int contactId, final String number) {
		try {

			// check for password for autodelete
			String password = PasswordUtil.getPassword();
			// With no password set, the rule screen opens at once; otherwise it opens only from
			// onPasswordOK, and nothing here reacts to a wrong or cancelled entry.
			if (TextUtils.isEmpty(password)) {
				actionStartDeleteRule(activity, contactId, number);
			} else {

				PasswordAskDlg dlg = PasswordAskDlg.newInstance();
				dlg.setOnPasswordAskDlgResultListener(new PasswordAskDlg.OnPasswordAskDlgResultListener() {
					@Override
					public void onPasswordOK() {
						actionStartDeleteRule(activity, contactId, number);
					}
				});
				dlg.show(activity.getFragmentManager(), "");
			}

		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Extras are added only when present: with contactId 0 and number 555, only the number extra
	 * is set, and with an empty number and id 7, only the contact extra is set.
	 */
	protected static void actionStartDeleteRule(final BaseActivity activity, final int contactId, final String number) {
		try {
			Intent actionIntent = new Intent(activity, AutoDeleteActivity.class);
			if (!TextUtils.isEmpty(number)) {
				actionIntent.putExtra("elvefen.AUTODELETE_NUMBER", number);

			}
			if (contactId != 0) {
				actionIntent.putExtra("elvefen.AUTODELETE_CONTACT", contactId);
			}
			activity.startActivity(actionIntent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Fake call to phone
	 * 
	 * @param activity
	 *            Source activity
	 * @param contactId
	 *            Contact id
	 * @param number
	 *            If contact not available set number
	 */
	public static void actionFakeCall(BaseActivity activity, int contactId, String number) {
		try {
			// Follows the same optional-extra pattern as the autodelete rule screen, using the
			// fake call keys.
			Intent actionIntent = new Intent(activity, FakeCallActivity.class);
			if (!TextUtils.isEmpty(number)) {
				actionIntent.putExtra("elvefen.FAKECALL_NUMBER", number);

			}
			if (contactId != 0) {
				actionIntent.putExtra("elvefen.FAKECALL_CONTACT", contactId);
			}
			activity.startActivity(actionIntent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Share backup file
	 * 
	 * @param activity
	 *            Source activity
	 * @param subject
	 *            Subject and text of the share
	 * @param filePath
	 *            Path of the file to share
	 */
	public static void actionExportBackup(BaseActivity activity, String subject, String filePath) {
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			// The MIME type is fixed whatever the file is, and the subject string is reused as the
			// body text.
			intent.setType("text/htm");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Delete autodeletelogs
	 * 
	 * @param activity
	 *            Source activity
	 * @param ids
	 *            Ids to delete
	 * @param askForDelete
	 *            should confirmation dlg be shown
	 */
	public static void actionAutoDelete_DeleteLogs(BaseActivity activity, final HashSet<Integer> ids, boolean askForDelete) {
		try {
			// Mirrors actionDeleteLogs, including the silent return on empty input and the
			// result-1 confirmation, but deletes through DBManager's autodelete log call.
			if (ids != null && ids.size() != 0 && activity != null) {
				if (!askForDelete) {
					DBManager.instance().deleteAutoDeleteLog(ids);
				} else {
					DialogBase dlg = new DialogBase();
					dlg.setTitle(R.string.delete_title);
					dlg.setContentText(String.format(activity.getString(R.string.dialog_delete_items), ids.size()));
					dlg.setPositiveText(R.string.dialog_ok);
					dlg.setNegativeText(R.string.dialog_no);
					dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
						@Override
						public boolean onDialogResult(int result) {
							if (result != 1) {
								return false;
							}

							DBManager.instance().deleteAutoDeleteLog(ids);
							return true;
						}
					});
					dlg.show(activity.getFragmentManager(), "");
				}
			}
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Email feedback
	 * 
	 * @param activity
	 *            Source activity
	 */
	public static void actionSendFeedBack(BaseActivity activity) {
		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			// getPackageInfo throws if the package name is not found; the generic catch reports
			// that as the usual error toast.
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The body holds three lines: package and version name, manufacturer and model, then
			// Android codename and release.
			String message = pInfo.packageName + " " + activity.getResources().getString(R.string.about_version_title) + ": " + pInfo.versionName;
			message += "\n" + activity.getResources().getString(R.string.feedback_phone) + " " + Build.MANUFACTURER + " " + Build.MODEL;
			message += "\n" + activity.getResources().getString(R.string.feedback_androidversion) + " " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(activity.getString(R.string.feedback_emailsubject), activity.getString(R.string.app_name)));
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { AppContext.getResString(R.string.about_emailto) });
			// createChooser makes the system show an app picker each time instead of reusing a
			// default email app.
			activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.feedback_sendemail)));
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Open support Website
	 * 
	 * @param activity
	 *            Source activity
	 */
	public static void actionViewSupportPage(BaseActivity activity) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The support address comes from a string resource, so it can change without code
			// edits.
			intent.setData(Uri.parse(AppContext.getResString(R.string.about_http)));
			activity.startActivity(intent);
		} catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Error handling
	 * 
	 * @param activity
	 *            Source activity
	 * @param resString
	 *            Resource id to show
	 */
	public static void showError(BaseActivity activity, int resString) {
		try {
			// Every catch in this class ends here; a null activity means no toast is shown.
			if (activity != null) {
				Toast.makeText(activity, resString, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			// A failure while showing the toast is passed to ExceptionHandling rather than thrown
			// back to the action that already failed.
			ExceptionHandling.handleException(ex);
		}
	}
}
