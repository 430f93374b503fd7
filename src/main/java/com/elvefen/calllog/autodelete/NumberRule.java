/*
 * Matches an entry that passes the base type and direction masks and whose number equals any
 * number in mNumbers; the list is stored in JSON under the Numbers key.
 */
package com.elvefen.calllog.autodelete;

import android.telephony.PhoneNumberUtils;

import com.elvefen.calllog.AppContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberRule
		extends BaseRule
{
	public static String RULE_TYPE = "Type_Number";
	private final String NUMBER_KEY = "Numbers";
	public ArrayList<String> mNumbers = new ArrayList<String>();

	@Override
	public void fromJSON(JSONObject in)
			throws JSONException
	{
		super.fromJSON(in);
		mNumbers.clear();
		// getJSONArray throws JSONException if Numbers is missing.
		JSONArray arrNumbers = in.getJSONArray(NUMBER_KEY);
		for (int i = 0; i < arrNumbers.length(); i++)
			mNumbers.add(arrNumbers.getString(i));
	}

	@Override
	public void toJSON(JSONObject out)
			throws JSONException
	{
		super.toJSON(out);
		JSONArray arrNumbers = new JSONArray();
		for (String number : mNumbers)
		{
			arrNumbers.put(number);
		}
		out.put(NUMBER_KEY, arrNumbers);
	}

	@Override
	public boolean accept(ExtLogInfo extLogInfo)
	{
		if (super.accept(extLogInfo))
		{
			// An empty number list skips the loop, so the rule never matches.
			for (String number : mNumbers)
				if (PhoneNumberUtils.compare(AppContext.getAppContext(), extLogInfo.mLogInfo.mNumber, number))
					return true;
		}
		return false;
	}

	@Override
	public String getRuleType()
	{
		return RULE_TYPE;
	}
}
