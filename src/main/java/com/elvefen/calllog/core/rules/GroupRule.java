/*
 * Rule that accepts a call when the base direction and type masks accept it and the call belongs
 * to at least one of the stored group ids. The ids are written to JSON as an array beside the base
 * fields and the rule type.
 */
package com.elvefen.calllog.core.rules;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRule extends BaseRule {
    public static String RULE_TYPE = "Type_Group";
    private final String GROUP_KEY = "GroupIDs";

    public ArrayList<Integer> mGroupIds = new ArrayList<>();

    @Override
    public void fromJSON(JSONObject in) throws JSONException {
        super.fromJSON(in);

        mGroupIds.clear();
        // getJSONArray throws when the key is absent, so the group list is required; clearing
        // first makes a reload replace the ids rather than append.
        JSONArray arrGroups = in.getJSONArray(GROUP_KEY);
        for (int i = 0; i < arrGroups.length(); i++) {
            mGroupIds.add(arrGroups.getInt(i));
        }
    }

    @Override
    public void toJSON(JSONObject out) throws JSONException {
        super.toJSON(out);

        JSONArray arrGroups = new JSONArray();
        for (Integer groupID : mGroupIds) {
            arrGroups.put(groupID);
        }
        out.put(GROUP_KEY, arrGroups);
    }

    @Override
    public boolean accept(ExtCallInfo callInfo) {
        boolean res = false;
        // A call whose group list is null is rejected rather than searched, and an empty id list
        // never matches.
        if (super.accept(callInfo) && (callInfo.mGroups != null)) {
            for (Integer groupID : mGroupIds) {
                if (callInfo.mGroups.contains(groupID)) {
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
