/*
 * Matches an entry that passes the base type and direction masks and whose group ids include any
 * id in mGroupIds; the list is stored in JSON under the GroupIDs key.
 */
package com.elvefen.calllog.autodelete;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRule
		extends BaseRule
{
	public static String RULE_TYPE = "Type_Group";
	private final String GROUP_KEY = "GroupIDs";
	public ArrayList<Integer> mGroupIds = new ArrayList<Integer>();

	@Override
	public void fromJSON(JSONObject in)
			throws JSONException
	{
		super.fromJSON(in);
		mGroupIds.clear();
		// A missing GroupIDs array makes getJSONArray throw JSONException.
		JSONArray arrGroups = in.getJSONArray(GROUP_KEY);
		for (int i = 0; i < arrGroups.length(); i++)
			mGroupIds.add(Integer.valueOf(arrGroups.getInt(i)));
	}

	@Override
	public void toJSON(JSONObject out)
			throws JSONException
	{
		super.toJSON(out);
		JSONArray arrGroups = new JSONArray();
		for (Integer groupID : mGroupIds)
		{
			arrGroups.put(groupID);
		}
		out.put(GROUP_KEY, arrGroups);
	}

	@Override
	public boolean accept(ExtLogInfo extLogInfo)
	{
		if (super.accept(extLogInfo))
		{
			// With no groups on the entry, or an empty rule list, the rule never matches.
			if (extLogInfo.mGroups != null)
			{
				for (Integer groupId : mGroupIds)
					if (extLogInfo.mGroups.contains(groupId))
						return true;
			}
		}
		return false;
	}

	@Override
	public String getRuleType()
	{
		return RULE_TYPE;
	}
}
