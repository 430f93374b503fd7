/*
 * Group that shows every log under one fixed title from the app's string resources, with no group
 * image. It uses the date group layout and the child layout with an image, and children are added
 * through the base class.
 */
package com.elvefen.calllog.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;

/**
 * Used for all items to appear in a list, ungrouped.
 */
public final class GroupAllAdapter extends GroupBaseAdapter
{
	/**
	 * Constructor
	 * 
	 * @param groupKey
	 */
	public GroupAllAdapter(String groupKey)
	{
		super(groupKey);
	}

	@Override
	public String getTitle()
	{
		return CallLogApplication.getAppResources().getString(R.string.groupby_none_title);
	}

	@Override
	public Bitmap getImage()
	{
		return null;
	}

	@Override
	public int getGroupResLayout()
	{
		return R.layout.list_group_date;
	}

	@Override
	public int getChildResLayout()
	{
		return R.layout.list_child_image;
	}
}
