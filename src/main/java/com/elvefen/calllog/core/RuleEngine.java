/*
 * Keeps the list of call-log deletion rules and two on/off settings, all stored in one private
 * SharedPreferences file and shared through a lazily created singleton. loadRules rebuilds the
 * in-memory rules from a JSON array whose entries carry a RuleType that picks the rule class;
 * saveRules writes a new list back the same way. The setters persist a changed flag and then send
 * a local broadcast. isMatch and isNumberAffected test a call against the rules, and neither
 * checks the enabled flag.
 */
package com.elvefen.calllog.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.core.rules.BaseRule;
import com.elvefen.calllog.core.rules.ContactRule;
import com.elvefen.calllog.core.rules.GroupRule;
import com.elvefen.calllog.core.rules.NumberRule;
import com.elvefen.calllog.core.rules.PhoneBookRule;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleEngine
{
    static RuleEngine sInstance;

    public static synchronized RuleEngine instance()
    {
        if (sInstance == null)
            sInstance = new RuleEngine();

        return sInstance;
    }

    /**
     * Preference key under which the rules are stored as one JSON array string.
     */
    private final String RULES_KEY = "DeletionRules";
    /**
     * Replaced by saveRules with the caller's own list, so later changes to that list show through
     * here.
     */
    List<BaseRule> mRules = new ArrayList<BaseRule>();
    boolean mRuleProcessingEnabled = false;
    boolean mKeepAutoDeleteLogs = false;


    protected RuleEngine()
    {
        loadRules();
    }


    public void loadRules()
    {
        // Clears first so a reload replaces the rules rather than appending duplicates.
        mRules.clear();
        Context context = CallLogApplication.getAppContext();
        try
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
            // Both flags default to false when the preferences have never been written.
            mRuleProcessingEnabled = sharedPrefs.getBoolean("elvefen.setting.rule.delete", false);
            mKeepAutoDeleteLogs = sharedPrefs.getBoolean("elvefen.setting.rule.keeplogs", false);

            String sJSON = sharedPrefs.getString(RULES_KEY, null);
            if (sJSON != null)
            {
                JSONArray jsonArr = new JSONArray(sJSON);
                for (int nIndex = 0; nIndex < jsonArr.length(); nIndex++)
                {
                    JSONObject obj = jsonArr.getJSONObject(nIndex);
                    String ruleType = obj.getString("RuleType");
                    BaseRule rule = null;

                    // Chooses the rule class by its RULE_TYPE constant; an entry with an unknown
                    // type leaves rule null and is skipped.
                    if (ruleType.equals(ContactRule.RULE_TYPE))
                        rule = new ContactRule();
                    else if (ruleType.equals(NumberRule.RULE_TYPE))
                        rule = new NumberRule();
                    else if (ruleType.equals(GroupRule.RULE_TYPE))
                        rule = new GroupRule();
                    else if (ruleType.equals(PhoneBookRule.RULE_TYPE))
                        rule = new PhoneBookRule();

                    // add the rule to the instance
                    if (rule != null)
                    {
                        // Each rule reads its own fields from the JSON object after construction.
                        rule.fromJSON(obj);
                        mRules.add(rule);
                    }
                }
            }
        } catch (Exception ex)
        {
            // A parse error stops the loop, so mRules keeps the rules read before the bad entry
            // and the flags keep their loaded values.
            ExceptionHandling.handleException(ex);
        }
    }

    public void saveRules(List<BaseRule> listNewRules)
    {
        Context context = CallLogApplication.getAppContext();
        try
        {
            // Assigned before serialization, so an exception while writing leaves the new list in
            // memory while the stored JSON keeps the old one.
            mRules = listNewRules;

            JSONArray jsonArr = new JSONArray();
            for (BaseRule baseRule : listNewRules)
            {
                JSONObject obj = new JSONObject();
                baseRule.toJSON(obj);
                jsonArr.put(obj);
            }

            SharedPreferences sharedPrefs = context.getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
            // Indents nested levels by three spaces; loadRules parses the result regardless of
            // formatting.
            String sJSON = jsonArr.toString(3);
            // commit writes synchronously, so the rules are on disk when saveRules returns.
            sharedPrefs.edit().putString(RULES_KEY, sJSON).commit();
        } catch (Exception ex)
        {
            ExceptionHandling.handleException(ex);
        }
    }

    public void setRuleProcessingEnabled(boolean bNewValue)
    {
        // Setting the current value does nothing: no write and no broadcast.
        if (mRuleProcessingEnabled != bNewValue)
        {
            mRuleProcessingEnabled = bNewValue;

            // persist change
            Context context = CallLogApplication.getAppContext();
            SharedPreferences sharedPrefs = context.getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
            sharedPrefs.edit().putBoolean("elvefen.setting.rule.delete", mRuleProcessingEnabled).commit();

            // notify listeners that the rule processing state changed
            Intent intent = new Intent("elvefen.setting.rule.state.changed");
            // Receivers get the new state in the ENABLED extra without calling back into the
            // engine.
            intent.putExtra("ENABLED", mRuleProcessingEnabled);
            // Sent after the field and preference are updated, so a receiver that queries the
            // engine sees the new value.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public void setKeepAutoDeleteLogs(boolean bNewValue)
    {
        if (mKeepAutoDeleteLogs != bNewValue)
        {
            mKeepAutoDeleteLogs = bNewValue;

            // persist change
            Context context = CallLogApplication.getAppContext();
            SharedPreferences sharedPrefs = context.getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
            sharedPrefs.edit().putBoolean("elvefen.setting.rule.keeplogs", mKeepAutoDeleteLogs).commit();

            // notify listeners that the keep logs state changed
            Intent intent = new Intent("elvefen.setting.rule.keeplogs.changed");
            // Same ENABLED extra name as the rule-state broadcast, but sent under a different
            // action.
            intent.putExtra("ENABLED", mKeepAutoDeleteLogs);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public boolean isRuleProcessingEnabled()
    {
        return mRuleProcessingEnabled;
    }

    public boolean isKeepAutoDeleteLogs()
    {
        return mKeepAutoDeleteLogs;
    }

    public List<BaseRule> getRules()
    {
        // Read-only view of the current list; after saveRules swaps in a new list, an earlier view
        // still shows the old one.
        return Collections.unmodifiableList(mRules);
    }

    public boolean isMatch(LogManager.CallLogInfo callLogInfo)
    {
        boolean bRet = false;
        // With no rules the result is false and no contact lookup is done.
        if (mRules != null && mRules.size() != 0)
        {
            // Contact details are resolved once per call and shared by all rules.
            BaseRule.ExtCallInfo extCallInfo = ContactUtils.BuildContactInfo(callLogInfo);
            for (BaseRule baseRule : mRules)
            {
                // Returns on the first rule that accepts, so rule order only affects how many
                // rules are checked, not the result.
                if (baseRule.accept(extCallInfo))
                {
                    bRet = true;
                    break;
                }
            }
        }

        return bRet;
    }

    public boolean isNumberAffected(String strNumber)
    {
        // Wraps the bare number in a call-log entry stamped with the current time so the same rule
        // path as real log entries applies.
        LogManager.CallLogInfo callInfo = new LogManager.CallLogInfo(Integer.MAX_VALUE, strNumber, "", System.currentTimeMillis(), 0, -1);
        return isMatch(callInfo);
    }
}
