package com.elvefen.calllog.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllog.core.LogManager.CallLogInfo;

import java.util.ArrayList;

/**
 * A group of call logs kept in the order they were added. Subclasses supply the title, image and
 * layouts.
 */
public abstract class GroupBaseAdapter
{
	protected final String mKey;
	protected ArrayList<CallLogInfo> mCallLogs;

	/**
	 * Constructor
	 */
	public GroupBaseAdapter(String key)
	{
		mKey = key;
		mCallLogs = new ArrayList<CallLogInfo>();
	}

	/**
	 * Get the group unique key.
	 * 
	 * @return
	 */
	public String getKey()
	{
		return mKey;
	}

	/**
	 * Add a child to the current group.
	 * 
	 * @param callLog
	 */
	public final void addChild(CallLogInfo callLog)
	{
		mCallLogs.add(callLog);
	}

	/**
	 * Get a child at index position (eg: call log, row).
	 * 
	 * @return
	 */
	public final CallLogInfo getChild(int index)
	{
		// An out-of-range index returns null instead of throwing.
		if (index >= 0 && index < mCallLogs.size())
			return mCallLogs.get(index);
		return null;
	}

	/**
	 * Get the first child in the list.
	 * 
	 * @return
	 */
	public final CallLogInfo getFirstChild()
	{
		// An empty group returns null; subclasses check for it before reading the title or image.
		if (mCallLogs.size() == 0)
			return null;
		return this.getChild(0);
	}

	/**
	 * Get the total count of child items, in the current group.
	 * 
	 * @return
	 */
	public final int getChildCount()
	{
		return mCallLogs.size();
	}

	/**
	 * Get the group title.
	 * 
	 * @return
	 */
	public abstract String getTitle();

	/**
	 * Get the group image.
	 * 
	 * @return
	 */
	public abstract Bitmap getImage();

	/**
	 * Get the group resource layout.
	 * 
	 * @return
	 */
	public abstract int getGroupResLayout();

	/**
	 * Get the child (list item) resource layout.
	 * 
	 * @return
	 */
	public abstract int getChildResLayout();
}
