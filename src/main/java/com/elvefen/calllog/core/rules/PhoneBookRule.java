/*
 * Rule with no fields of its own that accepts a call when the base masks accept it and the call is
 * linked to no contact ids.
 */
package com.elvefen.calllog.core.rules;

public class PhoneBookRule extends BaseRule {
    public static String RULE_TYPE = "Type_PhoneBook";

    @Override
    public boolean accept(ExtCallInfo callInfo) {
        return (super.accept(callInfo) && (callInfo.mContacts.size() == 0));
    }

    @Override
    public String getRuleType() {
        return RULE_TYPE;
    }
}
