/*
 * Groups, filters and tracks call logs for an expandable list, keeping check and selection state
 * by log id. build sorts the logs by the current sort mode unless it is DATE_DESC, drops logs that
 * fail the text filter, and adds each remaining log to the group for its key. Groups are created
 * in order of first appearance. The group and sort modes are read from SharedPreferences at
 * construction and written back when they change. Changing a mode or mFilterText does not regroup
 * anything until build runs again, and checks and the selection survive a rebuild only for logs
 * that are still shown.
 */
package com.elvefen.calllog.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.core.LogManager.CallLogComparator;
import com.elvefen.calllog.core.LogManager.CallLogInfo;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public final class GroupDataSetAdapter {

	/**
	 * Groups in display order as produced by the last build; a group's position here is the index
	 * that getGroup, getGroupCheck and toggleGroupCheck take.
	 */
	private ArrayList<GroupBaseAdapter> mGroups;
	/**
	 * Ids of checked logs; as a set, adding an id twice has no effect.
	 */
	private HashSet<Integer> mCheckIds;
	public static final int NO_SELECTION = -1;
	private int mSelectedId = NO_SELECTION;
	private int mGroupBy = GroupBy.DATE;
	/**
	 * A null or empty filter shows every log; otherwise it must appear as a substring of the
	 * lowercased number or contact name.
	 */
	public String mFilterText = "";
	private int mSortBy = SortBy.DATE_DESC;
	public static final class GroupBy {
		public static final int DATE = 0;
		public static final int CONTACT = 1;
		public static final int DIRECTION = 2;
		public static final int ALL = 3;
	}
	public static final class SortBy {
		public static final int DATE_DESC = 0;
		public static final int DATE_ASC = 1;
		public static final int CONTACT_DESC = 2;
		public static final int CONTACT_ASC = 3;
		public static final int DIRECTION_DESC = 4;
		public static final int DIRECTION_ASC = 5;
		public static final int DURATION_DESC = 6;
		public static final int DURATION_ASC = 7;
	}
	public static final class GroupCheck {
		public static final int UNCHECKED = 0;
		public static final int CHECKED = 1;
		public static final int MIXED = 2;
	}
	
	/**
	 * If anything here throws, the exception is reported and the field defaults stay in effect,
	 * namely DATE grouping and DATE_DESC sorting.
	 */
	public GroupDataSetAdapter() {
		try {
			mGroups = new ArrayList<GroupBaseAdapter>();
			mCheckIds = new HashSet<Integer>();
			mSelectedId = NO_SELECTION;
			mFilterText = "";
			
			Context ctx = CallLogApplication.getAppContext();
			// Same preferences file that setGroupBy and setSortBy write to; mode 0 is
			// Context.MODE_PRIVATE.
			SharedPreferences settings = ctx.getSharedPreferences("elvefen.calllogmanager.settings", 0);
			mGroupBy = settings.getInt(ctx.getString(R.string.settings_group_mode_key), GroupBy.DATE);
			mSortBy = settings.getInt(ctx.getString(R.string.settings_sort_mode_key), SortBy.DATE_DESC);
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
	}
	
	/**
	 * Returns null for an out-of-range index, which getGroupCheck and toggleGroupCheck test for.
	 */
	public final GroupBaseAdapter getGroup(int index) {
		if (index >= 0 && index < mGroups.size()) {
			return mGroups.get(index);
		}
		return null;
	}
	
    public final int getGroupCount() {
        return mGroups.size();
    }
    
    /**
     * Writes to preferences only when the value changes, but the field is set even if that write
     * throws; existing groups keep their old layout until build is called.
     */
    public final void setGroupBy(int value) {
    	if (mGroupBy != value) {
        	try {
        		Context ctx = CallLogApplication.getAppContext();
        		SharedPreferences settings = ctx.getSharedPreferences("elvefen.calllogmanager.settings", 0);
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putInt(ctx.getString(R.string.settings_group_mode_key), value);
        		editor.commit();
        	} catch (Exception e) {
        		ExceptionHandling.handleException(e);
        	}
    	}
    	mGroupBy = value;
    }
    
    public final int getGroupBy() {
    	return mGroupBy;
    }
    
    public final void setSortBy(int value) {
    	if (mSortBy != value) {
    		try {
	    		Context ctx = CallLogApplication.getAppContext();
	    		SharedPreferences settings = ctx.getSharedPreferences("elvefen.calllogmanager.settings", 0);
	    		SharedPreferences.Editor editor = settings.edit();
	    		editor.putInt(ctx.getString(R.string.settings_sort_mode_key), value);
	    		editor.commit();
    		} catch (Exception e) {
    			ExceptionHandling.handleException(e);
    		}
    	}
    	mSortBy = value;
    }

    public final int getSortBy() {
    	return mSortBy;
    }
	
    /**
     * A single Time instance is reused by every date-keyed call of getGroupKey and overwritten
     * each time.
     */
    private Time mCallTime = new Time();
	
    protected String getGroupKey(CallLogInfo log) {
    	switch (mGroupBy) {
	    	case GroupBy.DATE:
	    		mCallTime.set(log.mDateLong);
	    		// Time.month is zero-based, so day 3 of month index 0 in year Y gives Y*10000 +
	    		// 0*100 + 3; month and day both stay below 100, so each calendar day gets its own
	    		// key.
	    		return String.valueOf(mCallTime.year * 10000 + mCallTime.month * 100 + mCallTime.monthDay);
	    	case GroupBy.CONTACT:
	    		return log.getContactInfo().getKey();
	    	case GroupBy.DIRECTION:
	    		return GUIWrapperUtil.getCallDirectionName(log.mDirection);
	    	case GroupBy.ALL:
	    		return "AllLogs";
    	}
    	return "";
    }
    
    /**
     * Must switch on the same mode as getGroupKey, so that every key built in one pass gets a
     * group of the matching type.
     */
    protected GroupBaseAdapter newGroup(String key) {
    	switch (mGroupBy) {
	    	case GroupBy.DATE:
	    		return new GroupDateAdapter(key);
	    	case GroupBy.CONTACT:
	    		return new GroupContactAdapter(key);
	    	case GroupBy.DIRECTION:
	    		return new GroupDirectionAdapter(key);
	    	case GroupBy.ALL:
	    		return new GroupAllAdapter(key);
    	}
    	return null;
    }
    
    /**
     * Rebuilds every group from scratch; any earlier group objects are discarded.
     */
    public void build(Collection<CallLogInfo> logs) {
    	
    	mGroups.clear();
    	final HashMap<String, Integer> keyToIndex = new HashMap<String, Integer>();
    	// Keeps a snapshot of the checks and then empties the live set, so that only ids of logs
    	// shown after this build are checked again.
    	final HashSet<Integer> tempCheckIds = (HashSet<Integer>) mCheckIds.clone();
    	mCheckIds.clear();
    	
    	Collection<CallLogInfo> sortLogs;
    	// DATE_DESC keeps the caller's collection and its order as given; every other mode sorts a
    	// copy, leaving the input untouched.
    	if (mSortBy == SortBy.DATE_DESC) {
    		
    		sortLogs = logs;
    	} else {
    		
    		sortLogs = new ArrayList<CallLogInfo>(logs);
    		Collections.sort((ArrayList<CallLogInfo>)sortLogs, new CallLogComparator(mSortBy));
    	}
    	
    	// The selection is restored only if the selected log passes the filter; otherwise it ends
    	// as NO_SELECTION.
    	final int oldSelectedId = mSelectedId;
    	mSelectedId = NO_SELECTION;
		for (CallLogInfo log : sortLogs) {
			if (isFilterCall(log)) {
				
				if (oldSelectedId == log.mId) {
					
					mSelectedId = oldSelectedId;
				}
				
				if (tempCheckIds.contains(log.mId)) {
					
					mCheckIds.add(log.mId);
				}
				
				String key = getGroupKey(log);
				GroupBaseAdapter groupAdapter = null;
				// keyToIndex maps a key to its group's position; logs keyed A, B, A give groups [A
				// with 2 logs, B with 1].
				Integer index = keyToIndex.get(key);
				if (index != null) {
					
					groupAdapter = mGroups.get(index);
				} else {
					
					groupAdapter = newGroup(key);
					mGroups.add(groupAdapter);
					keyToIndex.put(key, mGroups.size() - 1);
				}
				groupAdapter.addChild(log);
			}
		}
    }
    
    /**
     * Returns true for every log when no filter is set.
     */
    private final boolean isFilterCall(CallLogInfo log) {
    	if (mFilterText != null && mFilterText.length() > 0) {
    		// Number and name are lowercased in the default locale, but the filter text is
    		// compared as stored.
    		if (log.mNumber != null && log.mNumber.toLowerCase(Locale.getDefault()).contains(mFilterText)) {
    			return true;
    		}
			String contactName = log.getContactName();
			if (!TextUtils.isEmpty(contactName) && contactName.toLowerCase(Locale.getDefault()).contains(mFilterText)) {
				return true;
			}
    		return false;
    	}
    	return true;
    }
    
    public final int getSelectedId() {
    	return mSelectedId;
    }
    
    public final void setSelectedId(int id) {
    	mSelectedId = id;
    }
    
    public final int getCheckCount() {
    	return mCheckIds.size();
    }
    
    public final HashSet<Integer> getCheckIds() {
    	return mCheckIds;
    }
    
    public final boolean getIsCheck(int id) {
    	return mCheckIds.contains(id);
    }
    
    public final void setIsCheck(int id, boolean value) {
    	boolean isCheck = getIsCheck(id);
    	if (isCheck != value) {
    		if (value) {
    			mCheckIds.add(id);
    		} else {
    			mCheckIds.remove(id);
    		}
    	}
    }
    
    public final void toggleCheck(int id) {
    	boolean isCheck = getIsCheck(id);
    	if (isCheck) {
    		mCheckIds.remove(id);
    	} else {
    		mCheckIds.add(id);
    	}
    }
    
    public final void clearCheck() {
    	mCheckIds.clear();
    }
    
    /**
     * Counts the group's checked children; a count of 0, which includes an empty group, gives
     * UNCHECKED, as does an invalid index.
     */
    public final int getGroupCheck(int index) {
    	GroupBaseAdapter group = getGroup(index);
    	if (group != null) {
    		int count = 0;
    		Iterator<CallLogInfo> itr = group.mCallLogs.iterator();
    		while (itr.hasNext()) {
    			CallLogInfo log = itr.next();
    			if (getIsCheck(log.mId)) {
    				count++;
    			}
    		}
    		if (count == 0) {
    			return GroupCheck.UNCHECKED;
    		} else if (count == group.getChildCount()) {
    			return GroupCheck.CHECKED;
    		} else {
    			return GroupCheck.MIXED;
    		}
    	}
    	return GroupCheck.UNCHECKED;
    }
    
    public final void toggleGroupCheck(int index) {
    	// A fully checked group becomes unchecked; a MIXED or UNCHECKED group becomes fully
    	// checked.
    	boolean isCheck = getGroupCheck(index) == GroupCheck.CHECKED ? false : true;
    	GroupBaseAdapter group = getGroup(index);
    	if (group != null) {
    		Iterator<CallLogInfo> itr = group.mCallLogs.iterator();
    		while (itr.hasNext()) {
    			CallLogInfo log = itr.next();
        		setIsCheck(log.mId, isCheck);
    		}
    	}
    }
    
    /**
     * Only logs currently in groups are checked, so checks on logs hidden by the filter are
     * dropped.
     */
    public final void setCheckAll() {
    	mCheckIds.clear();
		Iterator<GroupBaseAdapter> groupItr = mGroups.iterator();
		while (groupItr.hasNext()) {
			GroupBaseAdapter group = groupItr.next();
			Iterator<CallLogInfo> itr = group.mCallLogs.iterator();
			while (itr.hasNext()) {
				CallLogInfo log = itr.next();
	        	mCheckIds.add(log.mId);
			}
		}
    }
    
    /**
     * Both bounds are inclusive and a bound of 0 is ignored; for example, startDate 0 and endDate
     * E check every shown log with mDateLong <= E.
     */
    public final void setCheckDate(long startDate, long endDate) {
        mCheckIds.clear();
		Iterator<GroupBaseAdapter> groupItr = mGroups.iterator();
		while (groupItr.hasNext()) {
			GroupBaseAdapter group = groupItr.next();
			Iterator<CallLogInfo> itr = group.mCallLogs.iterator();
			while (itr.hasNext()) {
				CallLogInfo log = itr.next();
				if ((startDate != 0 && log.mDateLong < startDate) || (endDate != 0 && log.mDateLong > endDate)) {
					continue;
				}
	        	mCheckIds.add(log.mId);
			}
		}
    }
    
    /**
     * Returns true when there are no groups at all.
     */
    public final boolean getAllChecked() {
		Iterator<GroupBaseAdapter> groupItr = mGroups.iterator();
		while (groupItr.hasNext()) {
			GroupBaseAdapter group = groupItr.next();
			Iterator<CallLogInfo> itr = group.mCallLogs.iterator();
			while (itr.hasNext()) {
				CallLogInfo log = itr.next();
				if (!mCheckIds.contains(log.mId)) {
					return false;
				}
			}
		}
		return true;
    }
}
