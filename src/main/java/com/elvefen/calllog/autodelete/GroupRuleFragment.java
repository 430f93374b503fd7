/*
 * Group form of the rule editor: it opens the group picker, labels each returned group id with its
 * name, and turns the rows back into a GroupRule.
 */
package com.elvefen.calllog.autodelete;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.GroupSelectionActivity;
import com.elvefen.calllog.manager.PhoneGroupManager;

public class GroupRuleFragment
		extends BaseRuleFragment
{
	protected String getHeaderText()
	{
		return getString(R.string.rule_groups_header);
	};

	protected void requestNew()
	{
		Intent intent = new Intent(getBaseActivity(), GroupSelectionActivity.class);
		startActivityForResult(intent, 1004);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 1004 && data != null)
		{
			// A result without a group id gives INVALID_ID and is ignored.
			int groupId = data.getIntExtra("elvefen.RES_GROUP_ID", INVALID_ID);
			if (groupId != INVALID_ID)
				newView(groupId);
		}
	}

	public CustomItemView newView(int id)
	{
		CustomItemView retView = null;

		String groupName = PhoneGroupManager.getGroupName(id);
		// Groups with no name are left out, so no unnamed row appears.
		if (TextUtils.isEmpty(groupName))
			return null;

		retView = super.newView(id);
		if (retView == null)
			return null;

		retView.mText.setText(groupName);

		return retView;
	}

	public GroupRule getResultedRule()
	{
		// Direction and type stay at -1, so the built rule passes any type and direction.
		GroupRule ret = new GroupRule();
		for (Integer groupId : mMapViews.keySet())
		{
			ret.mGroupIds.add(groupId);
		}
		return ret;
	}

	public void attach(GroupRule groupRule)
	{
		if (groupRule != null)
		{
			for (Integer idContact : groupRule.mGroupIds)
				newView(idContact);
			// Rows added while loading a saved rule are not edits, so the dirty flag is cleared.
			setIsDirty(false);
		}
	}

}
