/*
 * Auto-delete rules extend this base, which filters call-log entries by a type mask and a
 * direction mask and stores both in a JSON object; subclasses add their own id or number list and
 * narrow accept further. toJSON also writes getRuleType under RULE_TYPE_KEY, so a reader can tell
 * which subclass to build.
 */
package com.elvefen.calllog.autodelete;

import com.elvefen.calllog.data.LogInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRule
{
	private final String DIRECTION_KEY = "Direction";
	private final String TYPE_KEY = "Type";
	public static final String RULE_TYPE_KEY = "RuleType";

	public int mDirection = -1;
	public int mType = -1;

	public void fromJSON(JSONObject in)
	throws JSONException
	{
		// optInt falls back to the current value, so a missing key keeps the previous mask, which
		// starts at -1.
		mDirection = in.optInt(DIRECTION_KEY, mDirection);
		mType = in.optInt(TYPE_KEY, mType);
	}
	
	public void toJSON(JSONObject out)
	throws JSONException
	{
		out.put(DIRECTION_KEY, mDirection);
		out.put(TYPE_KEY, mType);
		out.put(RULE_TYPE_KEY, getRuleType());
	}

	public boolean accept(ExtLogInfo extLogInfo)
	{
		// Passes when every bit of the entry's value is also set in the rule's mask: with mask 3,
		// type 2 passes (2&3=2) but type 4 fails (4&3=0), and the default -1 lets any value
		// through.
		return (extLogInfo.mLogInfo.mType & mType) == extLogInfo.mLogInfo.mType
				&& (extLogInfo.mLogInfo.mDirection & mDirection) == extLogInfo.mLogInfo.mDirection;
	}
	
	public abstract String getRuleType();

	public static final class ExtLogInfo
	{
		public LogInfo mLogInfo;
		public List<Integer> mContacts;
		public List<Integer> mGroups;
	}
}
