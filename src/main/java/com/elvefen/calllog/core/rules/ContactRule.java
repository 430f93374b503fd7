/*
 * Rule that accepts a call when the base direction and type masks accept it and at least one of
 * its stored contact ids appears in the call's contact list. The ids are written to JSON as an
 * array next to the base fields and the rule type.
 */
package com.elvefen.calllog.core.rules;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRule extends BaseRule {
    public static String RULE_TYPE = "Type_Contact";
    private final String CONTACT_KEY = "Contacts";

    public ArrayList<Integer> mContacts = new ArrayList<>();

    @Override
    public void fromJSON(JSONObject in) throws JSONException {
        super.fromJSON(in);

        mContacts.clear();
        // getJSONArray throws when the key is absent, so unlike the base fields the contact list
        // is required; clearing first makes a reload replace the ids rather than append to them.
        JSONArray arrContacts = in.getJSONArray(CONTACT_KEY);
        for (int i = 0; i < arrContacts.length(); i++) {
            mContacts.add(arrContacts.getInt(i));
        }
    }

    @Override
    public void toJSON(JSONObject out) throws JSONException {
        super.toJSON(out);

        JSONArray arrContacts = new JSONArray();
        for (Integer contactID : mContacts) {
            arrContacts.put(contactID);
        }
        out.put(CONTACT_KEY, arrContacts);
    }

    @Override
    public boolean accept(ExtCallInfo callInfo) {
        boolean res = false;
        if (super.accept(callInfo)) {
            for (Integer contactID : mContacts) {
                // The first shared id ends the search; an empty id list never matches because the
                // loop has nothing to check.
                if (callInfo.mContacts.contains(contactID)) {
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
