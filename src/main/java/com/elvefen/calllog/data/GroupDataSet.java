/*
 * Builds the grouped, filtered view of the logs that the list shows, and tracks which log ids are
 * checked. The grouping mode, sort order and FilterData are read from app preferences when the
 * object is created. Their setters write them back but do not rebuild the groups, so build must be
 * called again before a change shows. build sorts the logs, drops those rejected by the text or
 * data filter, and collects the rest into one group per key. Checked ids survive a rebuild only
 * for logs that stay visible.
 */
package com.elvefen.calllog.data;

import android.text.TextUtils;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.ModulesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class GroupDataSet 
{
	private ArrayList<GroupInfo> mGroups;
	private HashSet<Integer> mCheckIds;
	
	private int mGroupBy;
	private int mSortBy;
	private FilterData mFilterData;
	private boolean mHasFilterData;
	private String mFilterText;
	/**
	 * Cached with the text and filter values so that each log tested in build does not recompute
	 * emptiness.
	 */
	private boolean mHasFilterText;
	
	public GroupDataSet() 
	{
		mGroups = null;
		mCheckIds = null;
		
		mGroups = new ArrayList<GroupInfo>();
		mCheckIds = new HashSet<Integer>();
		
		mGroupBy = AppPrefereces.getIntPref("pref.view.groupby", 0);
		mSortBy = AppPrefereces.getIntPref("pref.view.sortby", 0);
		mFilterData = new FilterData();
		mFilterData.loadFromPref();
		mHasFilterData = mFilterData.isEmpty() == false;
		
		mFilterText = "";
		mHasFilterText = false;
	}

	public final GroupInfo getGroup(int index) 
	{
	    GroupInfo group;
	    
	    group = null;
		if (index >= 0 && index < mGroups.size()) {
			group = mGroups.get(index);
		}
		
		return group;
	}
	
	public final int getGroupCount() 
	{
	    return mGroups.size();
	}

    public final void setGroupBy(int value)
    {
        if (mGroupBy != value) {
            AppPrefereces.setIntPref("pref.view.groupby", value);
        }
        
        mGroupBy = value;
    }
    
    public final int getGroupBy()
    {
        return mGroupBy;
    }
    
    public final void setSortBy(int value)
    {
        if (mSortBy != value) {
            AppPrefereces.setIntPref("pref.view.sortby", value);
        }
        
        mSortBy = value;
    }
    
    public final int getSortBy()
    {
        return mSortBy;
    }
    
    public final String getFilterText()
    {
        return mFilterText;
    }
    
    public final void setFilterText(String filterText)
    {
        if (filterText == null) {
            mFilterText = "";
            mHasFilterText = false;
        }
        else {
            // The text is lowercased here, and filterText lowercases the number and name the same
            // way, which makes matching case-insensitive. An empty string turns text filtering
            // off.
            mFilterText = filterText.toLowerCase(Locale.US);
            mHasFilterText = mFilterText.length() > 0;
        }
    }
    
    /**
     * The object is stored by reference and saved at once. A null argument is ignored.
     * mHasFilterData reflects the object only as it was at the time of this call.
     */
    public final void setFilterData(FilterData filterData)
    {
        if (filterData != null) {
            mFilterData = filterData;
            mFilterData.saveToPref();
            mHasFilterData = !mFilterData.isEmpty();
        }
    }
    
    public final FilterData getFilterData()
    {
        return mFilterData;
    }
    
	protected String getGroupKey(LogInfo logInfo)
	{
	    String key;
	    
	    key = "";
	    // Mode 3 gives every log the same key, which puts them all in one group. Unlisted modes
	    // give the key "", which also makes a single group.
	    switch (mGroupBy) {
        case 0:
            key = String.valueOf(logInfo.mDateKey);
            break;
        case 1:
            key = logInfo.getContactInfo().getKey();
            break;
        case 2:
            key = String.valueOf(logInfo.mDirection);
            break;
        case 3:
            key = "None";
            break;
        }
	    
	    return key;
	}

    /**
     * Must use the same mode mapping as getGroupKey so each key gets the matching GroupInfo
     * subclass.
     */
    protected GroupInfo newGroup(String key)
    {
        GroupInfo groupInfo;
        
        groupInfo = null;
        switch (mGroupBy) {
        case 0:
            groupInfo = new GroupInfo.GroupDateInfo(key);
            break;
        case 1:
            groupInfo = new GroupInfo.GroupContactInfo(key);
            break;
        case 2:
            groupInfo = new GroupInfo.GroupDirectionInfo(key);
            break;
        case 3:
            groupInfo = new GroupInfo.GroupNoneInfo(key);
            break;
        }
        
        return groupInfo;
    }
    
	public void build(Collection<LogInfo> logs) 
	{
		mGroups.clear();

		ArrayList<LogInfo> sortLogs;
		HashMap<String, Integer> groups;
		int i;
		HashSet<Integer> checkIds;
		
		groups = new HashMap<String, Integer>();
		// The previous checks are snapshotted and then cleared, so only ids of logs that pass the
		// filters below are checked again.
		checkIds = (HashSet<Integer>) mCheckIds.clone();
		mCheckIds.clear();
		
		sortLogs = new ArrayList<LogInfo>(logs);
		Collections.sort(sortLogs, new LogInfo.LogInfoComparator(mSortBy, true));
		
		// The logs are walked from the end of the sorted list. Groups therefore appear in the
		// order their first log is met in this reverse walk, and the children within each group
		// follow the same reversed order.
		for (i = sortLogs.size() - 1; i >= 0; i--) {
		    LogInfo logInfo;
		    
			logInfo = sortLogs.get(i);
			if (this.filterText(logInfo) == false || this.filterData(logInfo) == false) {
			    continue;
			}
			if (checkIds.contains(logInfo.mId)) {
			    mCheckIds.add(logInfo.mId);
			}

			GroupInfo groupInfo;
			String key;
			
			key = getGroupKey(logInfo);
			// The map holds each key's index in mGroups, so a repeated key reuses its group
			// instead of creating a duplicate.
			Integer groupIndex = groups.get(key);
			if (groupIndex == null) {
				groupInfo = newGroup(key);
				mGroups.add(groupInfo);
				groups.put(key, mGroups.size() - 1);
			}
			else {
				groupInfo = mGroups.get(groupIndex);
			}
			
			groupInfo.addChild(logInfo);
		}
		
		sortLogs.clear();
		
		//pro version has no limit
		if (!ModulesUtil.instance().isProVersion()) {
		    // The placeholder group is added only when at least one real group exists and
		    // LogManager reports further logs.
		    if (mGroups.size() > 0 && LogManager.instance().hasMoreLogs()) {
		        mGroups.add(new GroupInfo.GroupUnlimitedInfo(""));
		    }
		}
	}
	
    /**
     * A log passes when no text is set, or when the text appears in its number or its contact
     * name. For example, "ann" matches the name "Anna" because both sides are lowercased.
     */
    private boolean filterText(LogInfo logInfo)
	{
	    boolean ok;
	    
	    ok = true;
	    do {
    	    if (mHasFilterText == false) {
    	        break;
    	    }
    	    
    	    if (logInfo.mNumber != null && logInfo.mNumber.toLowerCase(Locale.US).contains(mFilterText)) {
    	        break;
    	    }
    	    
    	    String contactName = logInfo.getContactName();
    	    if (TextUtils.isEmpty(contactName) == false && contactName.toLowerCase(Locale.US).contains(mFilterText)) {
    	        break;
    	    }
    	    
    	    ok = false;
	    } while (false);

	    return ok;
	}
	
	private boolean filterData(LogInfo logInfo)
	{
	    return (mHasFilterData == false || mFilterData.isSkip(logInfo) == false);
	}
	
    public final int getCheckCount()
    {
        return mCheckIds.size();
    }
	
	/**
	 * Returns the live set, so changes made by the caller change this object's check state.
	 */
	public final HashSet<Integer> getCheckIds() 
	{
		return mCheckIds;
	}
	
	public final boolean getIsCheck(int logId)
	{
		return mCheckIds.contains(logId);
	}
	
	public final void setIsCheck(int logId, boolean isCheck)
	{
		boolean currentIsCheck;
		
		currentIsCheck = this.getIsCheck(logId);
		if (currentIsCheck != isCheck) {
			if (isCheck) {
				mCheckIds.add(logId);
			}
			else {
				mCheckIds.remove(logId);
			}
		}
	}
	
	public final void toggleCheck(int logId)
	{
		boolean isCheck;
		
		isCheck = this.getIsCheck(logId);
		if (isCheck) {
			mCheckIds.remove(logId);
		}
		else {
			mCheckIds.add(logId);
		}
	}
	
	public final void clearCheck()
	{
		mCheckIds.clear();
	}
	
	/**
	 * @return 0 if no child is checked, 1 if all are checked, 2 if only some are
	 */
	public final int getGroupCheck(int groupIndex)
	{
		// A null group and an empty group both report 0. In an empty group the count of 0 hits the
		// first branch before it can equal the child count.
		int checkState;
		
		checkState = 0;
		do {
			GroupInfo group;
			
			group = getGroup(groupIndex);
			if (group == null) {
				break;
			}
			
			int checkCount;
			
			checkCount = 0;
			for (LogInfo logInfo : group.mChilds) {
				boolean isCheck;
				
				isCheck = getIsCheck(logInfo.mId);
				if (isCheck == true) {
					checkCount++;
				}
			}
			
			if (checkCount == 0) {
				checkState = 0;
			}
			else if (checkCount == group.getChildCount()) {
				checkState = 1;
			}
			else {
				checkState = 2;
			}
		} while(false);
		
		return checkState;
	}

	public final void toggleGroupCheck(int groupIndex)
	{
		boolean checkState;
		
		// Unchecks every child only when all of them are checked; otherwise it checks them all.
		// For example, a group of 3 with 1 checked reports state 2, so all three become checked.
		checkState = getGroupCheck(groupIndex) != 1 ? true : false;
		do {
			GroupInfo group;
			
			group = getGroup(groupIndex);
			if (group == null) {
				break;
			}
			
			for (LogInfo logInfo : group.mChilds) {
				setIsCheck(logInfo.mId, checkState);
			}
		} while (false);
	}
	
	/**
	 * Only logs in the built groups are checked, so logs hidden by the filters stay unchecked.
	 */
	public final void setCheckAll()
	{
	    mCheckIds.clear();

		for (GroupInfo group : mGroups) {
			for (LogInfo logInfo : group.mChilds) {
				mCheckIds.add(logInfo.mId);
			}
		}
	}
	
	/**
	 * Replaces the current checks with the visible logs that pass the given filter. A null or
	 * empty filter leaves nothing checked.
	 */
	public final void setCheckFilter(FilterData filterData)
	{
	    mCheckIds.clear();
	    
		if (filterData == null || filterData.isEmpty() == true) {
		    return;
		}
		
		for (GroupInfo group : mGroups) {
			for (LogInfo logInfo : group.mChilds) {
				if (filterData.isSkip(logInfo) == false) {
					mCheckIds.add(logInfo.mId);
				}
			}
		}
	}
	
    /**
     * Takes the layout from the first group and returns 0 when there are no groups.
     */
    public int getGroupHeaderResLayout()
    {
        int groupHeaderResLayout;
        
        groupHeaderResLayout = 0;
        
        do {
            if (mGroups.size() == 0) {
                break;
            }
            
            GroupInfo groupInfo;
            
            groupInfo = this.getGroup(0);
            if (groupInfo == null) {
                break;
            }
            
            groupHeaderResLayout = groupInfo.getGroupHeaderResLayout();
        } while (false);
        
        return groupHeaderResLayout;
    }
}
