/*
 * Matches a call-log entry when it passes the base type and direction masks and its contact ids
 * share at least one id with the rule's list. The list round-trips through JSON under the Contacts
 * key.
 */
package com.elvefen.calllog.autodelete;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRule
		extends BaseRule
{
	public static String RULE_TYPE = "Type_Contact";
	private final String CONTACT_KEY = "Contacts";
	public ArrayList<Integer> mContacts = new ArrayList<Integer>();

	@Override
	public void fromJSON(JSONObject in)
			throws JSONException
	{
		super.fromJSON(in);
		mContacts.clear();
		// getJSONArray throws JSONException when the key is absent, unlike the optional base-class
		// fields.
		JSONArray arrContacts = in.getJSONArray(CONTACT_KEY);
		for (int i = 0; i < arrContacts.length(); i++)
			mContacts.add(Integer.valueOf(arrContacts.getInt(i)));
	}

	@Override
	public void toJSON(JSONObject out)
			throws JSONException
	{
		super.toJSON(out);
		JSONArray arrContacts = new JSONArray();
		for (Integer contactID : mContacts)
		{
			arrContacts.put(contactID);
		}
		out.put(CONTACT_KEY, arrContacts);
	}

	@Override
	public boolean accept(ExtLogInfo extLogInfo)
	{
		if (super.accept(extLogInfo))
		{
			// An entry with no contact list, or a rule with an empty list, never matches.
			if (extLogInfo.mContacts != null)
			{
				for (Integer contactID : mContacts)
					if (extLogInfo.mContacts.contains(contactID))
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
