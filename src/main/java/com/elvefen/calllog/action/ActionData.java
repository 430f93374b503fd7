/*
 * Bundles the details of one row the user can act on, whether a call-log entry, a contact, a bare
 * number or a backup file, into a single value handed to action code. Each static factory fills
 * the same six final fields from a different source. Only mDispalyOther can change after
 * construction.
 */
package com.elvefen.calllog.action;

import android.text.TextUtils;

import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.ContactManager;

public final class ActionData {
	
	public final int mLogId;
	public final String mNumber;
	public final int mContactId;
	public final String mContactName;
	public final boolean mContactFavorite;
	public final boolean mMultipleNumbers;
	
	public boolean mDispalyOther = false;
	
	public ActionData(int logId, String number, int contactId, String contactName, boolean contactFavorite, boolean multipleNumbers) {
		mLogId = logId;
		// A null number is stored as an empty string, so mNumber is never null.
		mNumber = number != null ? number : "";
		mContactId = contactId;
		mContactName = contactName;	
		mContactFavorite = contactFavorite;
		mMultipleNumbers = multipleNumbers;
	}	
		
	public static ActionData fromLogInfo(LogInfo logInfo) {
		if (logInfo == null)
			return null;
		
		// Log rows keep their log id and take the contact id, name and star flag from the linked
		// ContactInfo; multipleNumbers is always false here.
		ActionData actionData = new ActionData(logInfo.mId, logInfo.mNumber, logInfo.getContactInfo().mContactId, logInfo.getPrimaryName(), logInfo.getContactInfo().mIsStared, false);
		return actionData;
	}
	
	
	public static ActionData fromContactInfo(ContactInfo contactInfo) {
		if (contactInfo == null)
			return null;
		
		// There is no log row, so the log id is 0 and the number comes from the contact's primary
		// number.
		ActionData actionData = new ActionData(0, contactInfo.mPrimaryNumber.mNumber, contactInfo.mContactId, contactInfo.mContactName, contactInfo.mIsStared, contactInfo.hasMultipleNumbers());
		return actionData;
	}	
	
	public static ActionData fromNumber(String number) {
		if (TextUtils.isEmpty(number))
			return null;
		
		// Null or empty numbers return null before this ContactManager lookup runs.
		ContactInfo contactInfo = ContactManager.instance().getContactInfo(number);
		ActionData actionData = new ActionData(0, number, contactInfo.mContactId, contactInfo.mContactName, contactInfo.mIsStared, false);
		return actionData;
	}	
	
	public static ActionData fromBackupFile(String fileName) {
		
		// A backup file has no number or ids; its file name goes into the contact-name slot, and
		// mDispalyOther is set to true below.
		ActionData actionData = new ActionData(0, "", 0, fileName, false, false);
		actionData.mDispalyOther = true;
		return actionData;
	}
	
}
