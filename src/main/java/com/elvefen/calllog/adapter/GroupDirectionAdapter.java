/*
 * Direction group that takes its title and its bitmap from its first call's direction through
 * GUIWrapperUtil, and uses the direction group layout with image child rows.
 */
package com.elvefen.calllog.adapter;

import android.graphics.Bitmap;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.util.GUIWrapperUtil;

public final class GroupDirectionAdapter extends GroupBaseAdapter {

	public GroupDirectionAdapter(String key) {
		super(key);
	}

	@Override
	public String getTitle() {
		LogManager.CallLogInfo log = getFirstChild();
		if (log == null) {
			return null;
		}
		return GUIWrapperUtil.getCallDirectionName(log.mDirection);
	}

	@Override
	public Bitmap getImage() {
		// Every log in a direction group has the same direction key, so the first child stands for
		// all of them.
		LogManager.CallLogInfo log = getFirstChild();
		if (log == null) {
			return null;
		}
		return GUIWrapperUtil.getCallDirectionBitmap(log.mDirection);
	}
	
	@Override
	public int getGroupResLayout() {
		return R.layout.list_group_direction;
	}

	@Override
	public int getChildResLayout() {
		return R.layout.list_child_image;
	}
}
