/*
 * Edits the auto-delete rules and two global flags held by the RuleEngine singleton. onCreate
 * reads the enabled flag, the keep-logs flag and the stored rules, picks out one rule of each kind
 * and attaches it to its layout fragment; optional intent extras then open a new contact or number
 * entry. Saving, from the action bar or the unsaved-changes dialog, goes through doSave, which
 * writes everything back and clears the fragments' dirty flags. Every back path goes through
 * canPerformBack, which compares the screen with RuleEngine and asks before leaving when they
 * differ.
 */
package com.elvefen.calllog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.elvefen.calllog.R;
import com.elvefen.calllog.autodelete.BaseRule;
import com.elvefen.calllog.autodelete.ContactRule;
import com.elvefen.calllog.autodelete.ContactsRuleFragment;
import com.elvefen.calllog.autodelete.GroupRule;
import com.elvefen.calllog.autodelete.GroupRuleFragment;
import com.elvefen.calllog.autodelete.NumberRule;
import com.elvefen.calllog.autodelete.NumberRuleFragment;
import com.elvefen.calllog.autodelete.RuleEngine;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.CheckBoxButton;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.ArrayList;

public class AutoDeleteActivity extends BaseActivity implements ActionBarCustom.OnActionBarListener {

    /**
     * Intent extras: the contact extra is an int where 0 means absent, and the number extra is
     * read only when no contact id was given.
     */
    public static final String REQ_AUTODELETE_CONTACT = "elvefen.AUTODELETE_CONTACT";
    public static final String REQ_AUTODELETE_NUMBER  = "elvefen.AUTODELETE_NUMBER";

    protected Switch              mCheckRulesEnabled    = null;
    protected CheckBoxButton      mCheckKeepAutoDelete  = null;
    protected ContactsRuleFragment mfrRuleContact        = null;
    protected NumberRuleFragment   mfrRuleNumber         = null;
    protected GroupRuleFragment    mfrRuleGroup          = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autodelete);

        ActionBarCustom actionBar = (ActionBarCustom) findViewById(R.id.actionBar);
        actionBar.addRightItem(ActionBarItems.SAVE, R.drawable.ic_done, R.string.title_save);
        actionBar.setOnActionBarListener(this);

        mCheckRulesEnabled = (Switch) findViewById(R.id.enableRuleEngineCheck);
        boolean isRuleEnabled = RuleEngine.instance().isRuleProcessingEnabled();
        // setChecked runs before the listener is registered, so it does not fire the listener; the
        // explicit updateEnableRuleLayout call below sets the initial text and colour instead.
        mCheckRulesEnabled.setChecked(isRuleEnabled);
        mCheckRulesEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateEnableRuleLayout(isChecked);
            }
        });
        updateEnableRuleLayout(isRuleEnabled);

        mCheckKeepAutoDelete = (CheckBoxButton) findViewById(R.id.checkKeepAutoDelete);
        mCheckKeepAutoDelete.setChecked(RuleEngine.instance().isKeepAutoDeleteLogs());

        ContactRule contactRule = null;
        GroupRule groupRule = null;
        NumberRule numberRule = null;
        // If several rules share a type, the last one seen wins; if a type has none, null is
        // passed to that fragment's attach.
        for (BaseRule rule : RuleEngine.instance().getRules()) {
            if (rule instanceof ContactRule) {
                contactRule = (ContactRule) rule;
            }

            if (rule instanceof GroupRule) {
                groupRule = (GroupRule) rule;
            }

            if (rule instanceof NumberRule) {
                numberRule = (NumberRule) rule;
            }
        }

        // The casts depend on the layout declaring these fragment ids with these classes.
        mfrRuleContact = (ContactsRuleFragment)getFragmentManager().findFragmentById(R.id.contacts_rule_fragment);
        mfrRuleContact.attach(contactRule);

        mfrRuleNumber = (NumberRuleFragment)getFragmentManager().findFragmentById(R.id.numbers_rule_fragment);
        mfrRuleNumber.attach(numberRule);

        mfrRuleGroup = (GroupRuleFragment) getFragmentManager().findFragmentById(R.id.groups_rule_fragment);
        mfrRuleGroup.attach(groupRule);

        Intent inte = getIntent();
        if (inte != null) {
            int contactDataId = inte.getIntExtra(REQ_AUTODELETE_CONTACT, 0);
            if (contactDataId != 0) {
                mfrRuleContact.newView(contactDataId);
            }
            else {
                String num = inte.getStringExtra(REQ_AUTODELETE_NUMBER);
                if (!TextUtils.isEmpty(num)) {
                    // Post-increment passes the fragment's current idViewStart and advances its
                    // counter, so a later view gets a different id; with idViewStart at 5 the view
                    // gets 5 and the counter becomes 6.
                    mfrRuleNumber.newView(mfrRuleNumber.idViewStart++, num);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // canPerformBack returns false while the save dialog is showing, and the dialog listener
        // finishes the activity later.
        if (canPerformBack()) {
            super.onBackPressed();
        }
    }

    private static final class ActionBarItems {
        public static final int SAVE = 20;
    }

    @Override
    public boolean onActionBarItemClick(int itemBarId, View actionBar) {
        boolean isHandled = true;
        switch (itemBarId) {
            case 1: // back
                // The action bar back finishes directly instead of calling onBackPressed, but
                // passes through the same unsaved-changes check.
                if (canPerformBack()) {
                    finish();
                }
                break;
            case ActionBarItems.SAVE:
                // Save always finishes afterwards, without the dirty check.
                doSave();
                finish();
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    /**
     * The two flags are compared with the values stored in RuleEngine, not with their starting
     * state, so turning the switch off and on again counts as unchanged. If any fragment is
     * missing, no check is done and back is allowed.
     */
    protected boolean canPerformBack() {
        if (mfrRuleContact != null && mfrRuleNumber != null && mfrRuleGroup != null) {
            if (mfrRuleContact.isDirty()
                    || mfrRuleGroup.isDirty()
                    || mfrRuleNumber.isDirty()
                    || RuleEngine.instance().isRuleProcessingEnabled() != mCheckRulesEnabled.isChecked()
                    || RuleEngine.instance().isKeepAutoDeleteLogs() != mCheckKeepAutoDelete.isChecked()) {
                DialogBase dlg = new DialogBase();
                dlg.setContentText(R.string.dialog_save_changes);
                dlg.setPositiveText(R.string.dialog_yes);
                dlg.setNegativeText(R.string.dialog_no);
                dlg.setNeutralText(R.string.dialog_cancel);
                dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
                    @Override
                    public boolean onDialogResult(int result) {
                        // 1 = yes (save), 0 = no (discard)
                        if (result == 1) {
                            doSave();
                            finish();
                        }
                        if (result == 0) {
                            finish();
                        }
                        return true;
                    }
                });
                dlg.show(getFragmentManager(), "");
                // The dialog is asynchronous, so the caller gets false at once and must not finish
                // on its own.
                return false;
            }
        }

        return true;
    }

    private void updateEnableRuleLayout(boolean isRuleEnabled) {
        // Checked state chooses both the label and the background: color_special when enabled,
        // color_callmissed when disabled.
        if (mCheckRulesEnabled != null) {
            mCheckRulesEnabled.setText(isRuleEnabled ? R.string.rule_enabled : R.string.rule_disabled);
            mCheckRulesEnabled.setBackgroundColor(isRuleEnabled
                                                ? ThemeUtils.instance().getColorAttribute(this, R.attr.color_special)
                                                : ThemeUtils.instance().getColorAttribute(this, R.attr.color_callmissed));
        }
    }

    protected void doSave() {
        if (mfrRuleContact != null && mfrRuleNumber != null && mfrRuleGroup != null) {
            // Rules are passed in contact, number, group order, and the flags are set before
            // saveRules is called. Clearing the dirty flags afterwards, together with RuleEngine
            // now matching the switches, stops canPerformBack from prompting again.
            ArrayList<BaseRule> arrRules = new ArrayList<BaseRule>();
            arrRules.add(mfrRuleContact.getResultedRule());
            arrRules.add(mfrRuleNumber.getResultedRule());
            arrRules.add(mfrRuleGroup.getResultedRule());

            RuleEngine.instance().setRuleProcessingEnabled(mCheckRulesEnabled.isChecked());
            RuleEngine.instance().setKeepAutoDeleteLogs(mCheckKeepAutoDelete.isChecked());
            RuleEngine.instance().saveRules(arrRules);

            mfrRuleContact.setIsDirty(false);
            mfrRuleNumber.setIsDirty(false);
            mfrRuleGroup.setIsDirty(false);
        }
    }

    public void onClickViewAutoDelete(View v) {
        // Opens the list of logs that were auto-deleted.
        startActivity(new Intent(this, AutoDeleteListActivity.class));
    }
}
