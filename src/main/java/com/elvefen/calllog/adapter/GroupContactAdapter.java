/*
 * Group titled and pictured by its first child's contact. The title comes from that log's contact
 * name and the image from the image cache by the contact's photo id, and both are null while the
 * group has no children.
 */
package com.elvefen.calllog.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.ImageCache;
import com.elvefen.calllog.core.LogManager.CallLogInfo;
import com.elvefen.calllog.util.GUIWrapperUtil;

/**
 * Used for groups that appears with a left contact picture, and a right title.
 */
public final class GroupContactAdapter extends GroupBaseAdapter
{
	/**
	 * Constructor
	 * 
	 * @param groupKey
	 */
	public GroupContactAdapter(String groupKey)
	{
		super(groupKey);
	}

	@Override
	public String getTitle()
	{
		CallLogInfo callLog = getFirstChild();
		if (callLog == null)
			return null;
		return GUIWrapperUtil.getContactName(callLog);
	}

	@Override
	public Bitmap getImage()
	{
		CallLogInfo callLog = getFirstChild();
		if (callLog == null)
			return null;
		// Only the first child's contact is read, so later children do not affect the image.
		return ImageCache.instance().getContactImage(callLog.getContactInfo().mPhotoId);
	}

	@Override
	public int getGroupResLayout()
	{
		return R.layout.list_group_contact;
	}

	@Override
	public int getChildResLayout()
	{
		return R.layout.list_child_noimage;
	}
}
