/*
 * Date group that takes its title from its first call's date, formatted by DateTimeUtil and
 * uppercased, shows no image, and uses the date group layout.
 */
package com.elvefen.calllog.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.util.DateTimeUtil;

public final class GroupDateAdapter extends GroupBaseAdapter {

	public GroupDateAdapter(String key) {
		super(key);
	}

	@Override
	public String getTitle() {
		LogManager.CallLogInfo log = getFirstChild();
		// An empty group has no date to show, so the title is null.
		if (log == null) {
			return null;
		}
		return DateTimeUtil.getDateFormat(log.mDateLong).toUpperCase();
	}

	@Override
	public Bitmap getImage() {
		return null;
	}
	
	@Override
	public int getGroupResLayout() {
		return R.layout.list_group_date;
	}

	@Override
	public int getChildResLayout() {
		return R.layout.list_child_image;
	}
}
