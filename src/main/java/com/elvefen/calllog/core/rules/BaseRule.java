/*
 * Base for call filter rules: holds a direction mask and a type mask, reads and writes them as
 * JSON, and accepts a call only when its direction and type fall inside both masks. Subclasses
 * call these base methods and then add their own fields and checks.
 */
package com.elvefen.calllog.core.rules;

import com.elvefen.calllog.core.LogManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRule {

    private final String DIRECTION_KEY = "Direction";
    private final String TYPE_KEY = "Type";

    public int mDirection = -1;
    public int mType = -1;

    public final static String RULE_TYPE_KEY = "RuleType";

    public void fromJSON(JSONObject in) throws JSONException {
        // optInt keeps the current value when a key is missing, so absent fields stay at -1
        // instead of failing.
        mDirection = in.optInt(DIRECTION_KEY, mDirection);
        mType = in.optInt(TYPE_KEY, mType);
    }

    public void toJSON(JSONObject out) throws JSONException {
        out.put(DIRECTION_KEY, mDirection);
        out.put(TYPE_KEY, mType);
        out.put(RULE_TYPE_KEY, getRuleType());
    }

    public abstract String getRuleType();

    public boolean accept(ExtCallInfo callInfo) {
        // Subset test on both masks, e.g. call type 2 with mType 6 gives 2 & 6 = 2, so it is
        // accepted; the default -1 has every bit set and matches any value.
        return ((callInfo.mCallLogInfo.mType & mType) == callInfo.mCallLogInfo.mType &&
                (callInfo.mCallLogInfo.mDirection & mDirection) == callInfo.mCallLogInfo.mDirection);
    }

    // call information together with the contact and group ids it belongs to
    public static final class ExtCallInfo {
        public LogManager.CallLogInfo mCallLogInfo;
        public List<Integer> mGroups;
        public List<Integer> mContacts;
    }
}
