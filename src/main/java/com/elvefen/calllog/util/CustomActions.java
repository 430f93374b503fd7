/*
 * Static helpers that turn a phone number, contact id or contact key into an Intent or a log
 * operation for the given activity. Nearly every helper catches any exception and reports it
 * through showError as a long toast, so callers get no exception back. Two helpers go through a
 * dialog first. The delete-rule screen is behind a password prompt when a password is stored.
 * Export first checks external storage, then asks for a format, writes a file and offers it
 * through ACTION_SEND. Contact-wide delete and export pick entries from LogManager's aggregated
 * log by comparing contact keys without regard to case.
 */
package com.elvefen.calllog.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.AutoDeleteActivity;
import com.elvefen.calllog.activity.FakeCallActivity;
import com.elvefen.calllog.activity.FakeSmsActivity;
import com.elvefen.calllog.core.ContactManager;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.core.LogManager.CallLogInfo;
import com.elvefen.calllog.dialog.AskPasswordDlg;
import com.elvefen.calllog.dialog.ExportFormatDlg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public final class CustomActions {
	// ***********************************************************************************
	// * CONST
	// ***********************************************************************************
	public static final class ExportFormat {
		/**
		 * These are the format codes handed to ExportFormatDlg. In onChooseFormat, every value
		 * other than CSV takes the XML branch.
		 */
		public static final int CSV = 0;
		public static final int XML = 1;
	}
	
	// ***********************************************************************************
	// * PUBLIC(+STATIC) METHODS
	// ***********************************************************************************
	/**
	 * Execute action on a swipe
	 */
	public static final void actionSwipe(FragmentActivity activity,
										 int swipeState,
										 String number,
										 ContactManager.ContactInfo contactInfo) {
		try {
			// When no contact info is given, the contact id stays 0, and that 0 is what the
			// fake-call, fake-sms and delete-rule screens receive.
			int contactId = 0;
			if (contactInfo != null)
				contactId = contactInfo.mContactId;
			
			// 1 = call, 2 = message, 3 = fake call, 4 = fake sms, 5 = delete rule
			switch (swipeState) {
		        case 1:
		        	actionCall(activity, number);
		            break;
		        case 2:
		        	actionMessage(activity, number);
		            break;
		        case 3:
		        	actionInsertFakeCall(activity, contactId, number);
		            break;
		        case 4:
		        	// The name defaults to an empty string rather than null when there is no
		        	// contact info, so the extra put for the fake sms screen is never null from
		        	// this path.
		        	String contactName = "";
		        	if (contactInfo != null)
		        		contactName = contactInfo.mContactName;

		        	actionInsertFakeSms(activity, contactId, number, contactName);
		            break;
		        case 5:
	        		actionAddToDeleteRule(activity, contactId, number);
		            break;
			}
		}
		catch (Exception ex) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	/**
	 * Start a call action
	 */
	public static final void actionCall(Activity activity, String number) {
		try {
			// ACTION_CALL places the call directly, while actionDial below only opens the dialer
			// with the number filled in. If the platform refuses, the exception from startActivity
			// ends in the error toast.
			Intent intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse("tel:" + Uri.parse(number)));
		    
		    activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	/**
	 * Start a dial action.
	 */
	public static final void actionDial(Activity activity, String number) {
		try {
			final Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + Uri.parse(number)));
			
			activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	/**
	 * Start a message action.
	 */
	public static final void actionMessage(Activity activity, String number) {
		try {
			final Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// SENDTO with an sms: URI opens a messaging app already addressed to the number.
			intent.setData(Uri.parse("sms:" + number));
			
			activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	/**
	 * Show the contact in the system contacts application
	 */
	public static final void actionViewContact(Activity activity, int contactId) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The contact is addressed by appending its id to the Contacts content URI; for
            // example, id 42 becomes that URI followed by /42.
            final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
            intent.setData(uri);
            
            activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Add contact by phone number
	 */
	public static final void actionAddContact(Activity activity, String number) {
		try {
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);

			// The insert action combined with the contacts content type opens a new-contact editor
			// with the phone field prefilled from the PHONE extra.
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
			
			activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	/**
	 * Opens the view for inserting a fake call
	 */
	public static final void actionInsertFakeCall(Activity activity, int contactId, String number) {
		try {
			final Intent intent = new Intent(activity, FakeCallActivity.class);
			// The receiving activity can only find these values under exactly these key strings,
			// so any key change must be made on both sides.
			intent.putExtra("elvefen.calllogmanager.FAKECALL_NUMBER", number);
			intent.putExtra("elvefen.calllogmanager.FAKECALL_CONTACTID", contactId);
			
			activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	/**
	 * Opens the view for inserting a fake sms
	 */
	public static final void actionInsertFakeSms(Activity activity, int contactId, String number, String contactName) {
		try {
			final Intent intent = new Intent(activity, FakeSmsActivity.class);
			intent.putExtra("elvefen.calllogmanager.FAKESMS_NUMBER", number);
			intent.putExtra("elvefen.calllogmanager.FAKESMS_CONTACTNAME", contactName);
			intent.putExtra("elvefen.calllogmanager.FAKESMS_CONTACTID", contactId);
			
			activity.startActivity(intent);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	/**
	 * Start an auto delete rule that is not bound to a number/contact
	 */
	public static final void actionStartDeleteRule(FragmentActivity activity) {
		actionAddToDeleteRule(activity, 0, "");
	}

	public static final void actionAddToDeleteRule(final FragmentActivity activity, final int contactId, final String number) {
		try {
			/* ** ASK THE PASSWORD FIRST ***/
			final String currentPassword = PasswordUtil.getPassword();
			// A non-empty stored password means the delete-rule screen opens only from the
			// dialog's onPasswordOK callback. An empty password opens it at once with the same two
			// extras.
			if (currentPassword.length() > 0) {
				/* ** OPEN THE ASK PASSWORD SCREEN ***/
				AskPasswordDlg dlg = AskPasswordDlg.newInstance(currentPassword);
				
				/* ** SET THE CONFIRMATION LISTENER ** */
				dlg.setOnPasswordListener(new AskPasswordDlg.OnPasswordListener() {
					@Override
					public void onPasswordOK() {
						final Intent intent = new Intent(activity, AutoDeleteActivity.class);
						intent.putExtra("elvefen.calllogmanager.AUTODELETE_NUMBER", number);
						intent.putExtra("elvefen.calllogmanager.AUTODELETE_CONTACTID", contactId);
						
						activity.startActivity(intent);
					}
				});
				
				// Showing the dialog only schedules it. This method returns before the password is
				// entered, so the try/catch here does not cover the activity start inside the
				// listener.
				dlg.show(activity.getSupportFragmentManager(), "askPasswordFragment");
			}
			else {
				/* ** CALL THE AUTO DELETE ACTIVITY ***/
				final Intent intent = new Intent(activity, AutoDeleteActivity.class);
				intent.putExtra("elvefen.calllogmanager.AUTODELETE_NUMBER", number);
				intent.putExtra("elvefen.calllogmanager.AUTODELETE_CONTACTID", contactId);
				
				activity.startActivity(intent);
			}
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}

	public static final void actionDeleteAllLogsForContact(Activity activity, String contactKey) {
		try {
			// A HashSet keeps each log id once. Keys are compared ignoring case, so keys that
			// differ only in letter case match. If nothing matches, an empty set is still passed
			// to actionDeleteLogs.
			final HashSet<Integer> logIds = new HashSet<Integer>();
			
			for (CallLogInfo logInfo : LogManager.instance().getAggregatedLog()) {
				if (logInfo.getContactInfo().getKey().equalsIgnoreCase(contactKey)) {
					logIds.add(logInfo.mId);
				}
			}
			
			LogManager.instance().actionDeleteLogs(logIds);
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	public static final void actionExportCallLog(FragmentActivity activity, String contactKey) {
		// This overload has no try/catch of its own, so an exception while filtering the
		// aggregated log reaches the caller. Only the delegated overload guards its steps.
		final ArrayList<CallLogInfo> logInfoList = new ArrayList<CallLogInfo>();
		
		for (CallLogInfo logInfo : LogManager.instance().getAggregatedLog()) {
			if (logInfo.getContactInfo().getKey().equalsIgnoreCase(contactKey)) {
				logInfoList.add(logInfo);
			}
		}
		
		actionExportCallLog(activity, logInfoList);
	}
	
	@SuppressWarnings("deprecation")
	public static final void actionExportCallLog(final FragmentActivity activity, final Collection<CallLogInfo> callLog) {
		try {
			// Export only proceeds when the external storage state is exactly MEDIA_MOUNTED; any
			// other state ends with a toast and no dialog.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				showError(activity, R.string.toast_no_external_storage);
			else {
				ExportFormatDlg dlg = ExportFormatDlg.newInstance(ExportFormat.CSV);
				dlg.setOnChooseFormatListener(new ExportFormatDlg.OnChooseFormatListener() {
					@Override
					public void onChooseFormat(int format) {
						File f = null;
						// Each branch below either sets the file or returns after a toast. If the
						// exporter returns false, nothing is shared and no message is shown.
						boolean exported = false;
						
						if (format == ExportFormat.CSV) {
							try {
								// The file goes into the app-specific external files directory
								// under a fixed name, so each export overwrites the previous
								// export of the same format.
								f = new File(activity.getExternalFilesDir(null), "CallLogExport.csv");
								exported = CSVExporter.exportCallLog(f, callLog);
							}
							catch (Exception e) {
								showError(activity, R.string.errmessage_failedstartactivity);
								return;
							}
						}
						else {
							try {
								f = new File(activity.getExternalFilesDir(null), "CallLogExport.xml");
								exported = XMLExporter.exportCallLog(f, callLog);
							}
							catch (Exception e) {
								showError(activity, R.string.errmessage_failedstartactivity);
								return;
							}
						}
						
						try {
							if (exported && f != null) {
								Intent i = new Intent(Intent.ACTION_SEND);
								// The MIME type follows the chosen format, so a CSV export is sent
								// as text/csv and anything else as text/xml.
								i.setType(format == ExportFormat.CSV ? "text/csv" : "text/xml");
								i.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.export_subject));
								i.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.export_body));
								// The file is attached as a URI built from its path, and the flag
								// grants the receiving app read access to that URI.
								i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
								i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								
								activity.startActivity(i);
							}
						}
						catch (Exception e) {
							showError(activity, R.string.errmessage_failedstartactivity);
						}
					}
				});

				dlg.show(activity.getSupportFragmentManager(), "exportFormatFragment");
			}
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	public static final void actionSendFeedBack(Activity activity, String emailAddress) {
		try {
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			
			/* ** ADD SOME INFOS ***/
	        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
	        // The body text holds three lines: package name with version name, device manufacturer
	        // with model, and the Android codename with release, each line led by a localized
	        // label.
	        String emailText = pInfo.packageName + " " + activity.getResources().getString(R.string.about_version) + " " + pInfo.versionName;
	        emailText += "\n" + activity.getResources().getString(R.string.feedback_phone) + " " + Build.MANUFACTURER + " " + Build.MODEL;
	        emailText += "\n" + activity.getResources().getString(R.string.feedback_androidversion) + " " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;

	        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);		
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.feedback_emailsubject));
		    // EXTRA_EMAIL takes a String array, so the single recipient is wrapped in a
		    // one-element array.
		    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ emailAddress });

		    // Send it off to the Activity-Chooser
		    activity.startActivity(Intent.createChooser(emailIntent, activity.getResources().getString(R.string.feedback_sendemail)));
		}
		catch (Exception e) {
			showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	// ***********************************************************************************
	// * HELPER METHODS
	// ***********************************************************************************
	public static final void showError(Activity activity, int resMessage) {
		// A null activity is skipped silently. A failure while creating or showing the toast goes
		// to ExceptionHandling instead of back to the many catch blocks that call this method.
		if (activity != null) {
			try {
				Toast toast = Toast.makeText(activity, resMessage, Toast.LENGTH_LONG);
				toast.show();
			}
			catch (Exception ex) {
				ExceptionHandling.handleException(ex);
			}
		}
	}
}
