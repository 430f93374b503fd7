/*
 * Reads contact groups from the Android contacts provider into PhoneGroupInfo records, looks up a
 * single group's title by id, and maps some account type strings to localized labels. Queries go
 * through the application context's ContentResolver. Exceptions go to ExceptionHandling and
 * cursors are closed in finally, so callers get partial results, an empty list, or null instead of
 * an exception.
 */
package com.elvefen.calllog.manager;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;

public class PhoneGroupManager {
	/**
	 * Null name and account strings become "", so callers can compare these fields without null
	 * checks.
	 */
	public static class PhoneGroupInfo {
		public static final int NO_PHONEGROUP_ID = -1;
		
	    public final int mId;
	    public final String mName;
	    public final String mAccountName;
	    public final String mAccountType;
	    public final int mNoPhones;
	    
	    public PhoneGroupInfo(int id, String name, String account_name, String account_type, int no_phonens) {
	    	mId = id;
	    	mName = name == null ? "" : name;
	    	mAccountName = account_name == null ? "" : account_name;
	    	mAccountType = account_type == null ? "" : account_type;
	    	mNoPhones = no_phonens;
	    }
	    
	    /**
	     * Account-only record with NO_PHONEGROUP_ID, an empty name, and no phones; getGroupName
	     * returns null for its id.
	     */
	    public PhoneGroupInfo(String account_name, String account_type) {
	    	mId = NO_PHONEGROUP_ID;
	    	mAccountName = account_name == null ? "" : account_name;
	    	mAccountType = account_type == null ? "" : account_type;
	    	mNoPhones = 0;
	    	mName = "";
	    }
	}
	
	/**
	 * Creates one record per row of the group summary URI, where summ_phones is the summary count
	 * of members with phone numbers. If the query fails, or fails partway through, the list holds
	 * the rows read so far.
	 */
	public static ArrayList<PhoneGroupInfo> GetAllPhoneGroupInfo() {
		ArrayList<PhoneGroupInfo> list = new ArrayList<PhoneGroupInfo>();
		
		Cursor cursor = null;
		
		try {
			cursor = AppContext.getAppContext().getContentResolver().query(
					ContactsContract.Groups.CONTENT_SUMMARY_URI,
					new String[] {"_id", "title", "account_name", "account_type", "summ_phones"},
					null,
					null,
					null);
			
			int indexName = cursor.getColumnIndex("title");
			int indexId = cursor.getColumnIndex("_id");
			int indexAccountName = cursor.getColumnIndex("account_name");
			int indexAccountType = cursor.getColumnIndex("account_type");
			int indexNoPhones = cursor.getColumnIndex("summ_phones");
			
			while(cursor.moveToNext()) {
				list.add(new PhoneGroupInfo(
						cursor.getInt(indexId),  
						cursor.getString(indexName), 
						cursor.getString(indexAccountName),
						cursor.getString(indexAccountType),
						cursor.getInt(indexNoPhones)));
			}
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		finally {
			CloseableUtil.cursorClose(cursor);
		}
		
		return list;
	}
	
	/**
	 * Returns the first non-null title among the rows for this group id. It returns null for
	 * NO_PHONEGROUP_ID, when no row has a title, or when the query fails.
	 */
	public static String getGroupName(int group_id) {
		if(group_id == PhoneGroupInfo.NO_PHONEGROUP_ID)
			return null;
		
		String str = null;
		Cursor cursor = null;
		
		try {
			Uri groupUri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, String.valueOf(group_id));
		
			cursor = AppContext.getAppContext().getContentResolver().query(
					groupUri, 
					null, 
					null, 
					null, 
					null);
			
			int column_index = cursor.getColumnIndex("title");
		
			while(str == null && cursor.moveToNext()) {		
				if(!cursor.isNull(column_index)){
					str = cursor.getString(column_index);
				}
			}
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		finally{
			CloseableUtil.cursorClose(cursor);
		}
		
		return str;
	}
	
	/**
	 * A null or empty type maps to "". The listed types map to localized labels, and any other
	 * type is returned unchanged.
	 */
	public static String resolveAccountType(String accountType) {
		String at = "";
		
		if (TextUtils.isEmpty(accountType)) {
			at = "";
		}
		else if (accountType.equals("vnd.sec.contact.phone")
				|| accountType.equals("DeviceOnly")) {
			at = AppContext.getResString(R.string.accounttype_phone);
		}
		else if (accountType.equals("com.google")) {
			at = AppContext.getResString(R.string.accounttype_google);
		}
		else if (accountType.equals("com.skype.contacts.sync")) {
			at = AppContext.getResString(R.string.accounttype_skype);
		}
		else {
			at = accountType;
		}
		
		return at;
	}
	
}
