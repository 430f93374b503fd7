/*
 * Rule that accepts a call when the base direction and type masks accept it and its number matches
 * one of the stored numbers. The numbers are kept as strings and written to JSON as an array
 * beside the base fields and the rule type.
 */
package com.elvefen.calllog.core.rules;

import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NumberRule extends BaseRule {
    public static String RULE_TYPE = "Type_Number";
    private final String NUMBER_KEY = "Numbers";

    public ArrayList<String> mNumbers = new ArrayList<>();

    @Override
    public void fromJSON(JSONObject in) throws JSONException {
        super.fromJSON(in);

        mNumbers.clear();
        // getJSONArray throws when the key is absent, so the number list is required; clearing
        // first makes a reload replace the numbers rather than append.
        JSONArray arrNumbers = in.getJSONArray(NUMBER_KEY);
        for (int i = 0; i < arrNumbers.length(); i++) {
            mNumbers.add(arrNumbers.getString(i));
        }
    }

    @Override
    public void toJSON(JSONObject out) throws JSONException {
        super.toJSON(out);

        JSONArray arrNumbers = new JSONArray();
        for (String number : mNumbers) {
            arrNumbers.put(number);
        }
        out.put(NUMBER_KEY, arrNumbers);
    }

    @Override
    public boolean accept(ExtCallInfo callInfo) {
        boolean res = false;
        if (super.accept(callInfo)) {
            for (String strNumber : mNumbers) {
                // PhoneNumberUtils.compare is used instead of string equality, so differently
                // formatted forms of the same number can still match; the first hit ends the loop
                // and an empty list never matches.
                if (PhoneNumberUtils.compare(strNumber, callInfo.mCallLogInfo.mNumber)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    @Override
    public String getRuleType() {
        return RULE_TYPE;
    }
}
