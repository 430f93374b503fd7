/*
 * Keeps the auto-delete rules and two settings in a single lazily created instance, loaded from
 * preferences when it is built. isMatch enriches a call-log entry with the matching contact ids
 * and their group ids, then asks each rule whether it accepts the entry. saveRules replaces the
 * in-memory list and writes it back as a JSON array. The setters persist a flag only when its
 * value changes.
 */
package com.elvefen.calllog.autodelete;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.comm.BroadcastMessage;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleEngine {
	
	static RuleEngine sInstance;
	List<BaseRule> mRules = new ArrayList<BaseRule>();
	boolean mRuleProcessingEnabled = false;
	boolean mKeepAutoDeleteLogs = false;
	
	/**
	 * The method is synchronized, so concurrent first calls build only one engine, and the
	 * constructor's preference reads happen once.
	 */
	public synchronized static RuleEngine instance() {
		if (sInstance == null) {
			sInstance = new RuleEngine();
		}
		return sInstance;
	}
	
	protected RuleEngine() {
		loadRules();
	}
	
	/**
	 * The two flags are read before the rules, so they stay loaded even if the rule JSON fails to
	 * parse.
	 */
	protected void loadRules() {
		mRules.clear();
		try {
			mRuleProcessingEnabled = AppPrefereces.getBoolPref("elvefen.setting.rule.delete", false);
			mKeepAutoDeleteLogs = AppPrefereces.getBoolPref("elvefen.setting.rule.keeplogs", false);
			String rulesJSON = AppPrefereces.getStringPref("DeletionRules", "");	
			
			if (TextUtils.isEmpty(rulesJSON) == false) {
				JSONArray jsonArr = new JSONArray(rulesJSON);
				for (int i = 0; i < jsonArr.length(); ++i) {
					
					JSONObject obj = jsonArr.getJSONObject(i);
					String type = obj.getString("RuleType");
					BaseRule rule = null;
					// Entries with an unrecognised "RuleType" are silently skipped; any other
					// exception stops the loop, keeping the rules parsed so far.
					if (type.equals(ContactRule.RULE_TYPE)) {
						rule = new ContactRule();	
					} else if (type.equals(NumberRule.RULE_TYPE)) {
						rule = new NumberRule();	
					} else if (type.equals(GroupRule.RULE_TYPE)) {
						rule = new GroupRule();	
					}
					if (rule != null) {
						rule.fromJSON(obj);
						mRules.add(rule);
					}
				}
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	public void saveRules(List<BaseRule> newRules) {
		try {
			// The live list is replaced before serialising, so the in-memory rules change even if
			// writing the preference fails.
			mRules = newRules;
			
			JSONArray jsonArr = new JSONArray();
			
			for (BaseRule baseRule : newRules) {
				JSONObject  obj = new JSONObject(); 
				baseRule.toJSON(obj);
				jsonArr.put(obj);
			}
			
			// Serialised with an indent of 3 spaces per level; loadRules reads the same key and
			// format.
			AppPrefereces.setStringPref("DeletionRules", jsonArr.toString(3));
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	public boolean isRuleProcessingEnabled() {
		return mRuleProcessingEnabled;
	}
	
	public void setRuleProcessingEnabled(boolean bNewValue) {
		// A broadcast goes out only on an actual change, so setting the current value again is a
		// no-op.
		if (mRuleProcessingEnabled != bNewValue) {
			mRuleProcessingEnabled = bNewValue;
			AppPrefereces.setBoolPref("elvefen.setting.rule.delete", mRuleProcessingEnabled);
			BroadcastMessage.sendAutoDeleteStateChanged();
		}
	}
	
	public boolean isKeepAutoDeleteLogs() {
		return mKeepAutoDeleteLogs;
	}
	
	public void setKeepAutoDeleteLogs(boolean bNewValue) {
		if (mKeepAutoDeleteLogs != bNewValue) {
			mKeepAutoDeleteLogs = bNewValue;
			AppPrefereces.setBoolPref("elvefen.setting.rule.keeplogs", mKeepAutoDeleteLogs);
		}
	}
	
	public List<BaseRule> getRules() {
		return Collections.unmodifiableList(mRules);
	}
	
	public boolean isMatch(LogInfo logInfo) {
		// Returning early with no rules avoids the contacts queries entirely.
		if (mRules == null || mRules.size() == 0) {
			return false;
		}
		
		boolean isMatch = false;
		BaseRule.ExtLogInfo extLogInfo = BuildContactsInfo(logInfo);
		
		// Any single accepting rule is enough; evaluation stops at the first match.
		for (BaseRule rule : mRules) {
			if (rule.accept(extLogInfo)) {
				isMatch = true;
				break;
			}
		}
		
		return isMatch;
	}
	
	protected BaseRule.ExtLogInfo BuildContactsInfo(LogInfo logInfo) {
		BaseRule.ExtLogInfo extLogInfo = new BaseRule.ExtLogInfo();
		extLogInfo.mLogInfo = logInfo;
		extLogInfo.mContacts = GetContactForNumber(logInfo.mNumber);
		extLogInfo.mGroups = new ArrayList<Integer>();
		
		// With no matching contact, mGroups stays an empty list rather than null, so rules can
		// iterate it safely.
		if (extLogInfo.mContacts == null || extLogInfo.mContacts.size() == 0)
		{
			// no contact match this number -> no groups for this number -> ignore
			return extLogInfo;
		}
		
		final String CONTACT_ID = ContactsContract.CommonDataKinds.GroupMembership.CONTACT_ID;
		final String GROUP_ROW_ID = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID;
		
		Cursor cursor = null;
		try
		{
			StringBuilder inClauseBuilder = new StringBuilder();
			inClauseBuilder.append(CONTACT_ID);
			inClauseBuilder.append(" IN (");
			for (int contactId : extLogInfo.mContacts) {
				inClauseBuilder.append(contactId);
				inClauseBuilder.append(",");
			}
			// The trailing -1 closes the comma list without special-casing the last id; contacts 5
			// and 9 give "IN (5,9,-1)".
			inClauseBuilder.append(-1);
			inClauseBuilder.append(")");
			
			// The MIME type filter keeps only group-membership rows from the Data table, so
			// GROUP_ROW_ID holds a group id.
			String where =  inClauseBuilder.toString() + " AND " + ContactsContract.Data.MIMETYPE + 
							" = ?";
			String[] projection = new String[] {
					GROUP_ROW_ID
			};
			String[] values = new String[] { 
					ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
			};

			final Uri contactsUri = ContactsContract.Data.CONTENT_URI;
			cursor = AppContext.getAppContext().getContentResolver().query(contactsUri, projection, where, values, null);

			int groupColIdx = cursor.getColumnIndex(GROUP_ROW_ID);
			while (cursor.moveToNext()) {
				if (cursor.isNull(groupColIdx) == false) {
					int groupId =  cursor.getInt(groupColIdx);
					// A group shared by several contacts with this number is recorded once.
					if (extLogInfo.mGroups.contains(groupId) == false) {
						extLogInfo.mGroups.add(groupId);
					}
				}
			}
		} 
		catch (Exception ex) {
			// On failure, the groups gathered so far are kept and the entry is still returned.
			ExceptionHandling.handleException(ex);
		}
		finally {
			CloseableUtil.cursorClose(cursor);
		}
		
		return extLogInfo;
	}
	
	protected List<Integer> GetContactForNumber(String phoneNumber) {
		ArrayList<Integer> contactList = new ArrayList<Integer>();
		
		Cursor cursor = null;
		try {
			// Separators are stripped and the number is URI-encoded before lookup, so characters
			// like '+' or '#' survive in the path segment.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(PhoneNumberUtils.stripSeparators(phoneNumber)));
			cursor = AppContext.getAppContext().getContentResolver().query(uri, 
																			new String[] {ContactsContract.PhoneLookup._ID},
																			null,
																			null,
																			null);

			int colIdIdx = cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);

			while (cursor.moveToNext()) {
				if (cursor.isNull(colIdIdx) == false) {
					int contactId = cursor.getInt(colIdIdx);
					// The lookup can return the same contact more than once; ids are
					// de-duplicated.
					if (contactList.contains(contactId) == false) {
						contactList.add(contactId);
					}
				}
			}
		} catch ( Exception ex ) {
			ExceptionHandling.handleException(ex);
		} finally {
			CloseableUtil.cursorClose(cursor);
		}
		
		return contactList;
	}

}
