/*
 * Builds a pop-up list of actions for one call-log, contact or backup entry and reports the chosen
 * action id to a listener. newActionDlgType stores the ActionData and then fills mActions with ids
 * through one set* builder per dialog type. onCreateView shows call and SMS rows when the entry
 * has a number, then appends one row per id in mActions. Any click closes the dialog and passes
 * the id and the same ActionData to the listener. setData must come before any set* builder, and
 * the list must be filled before the view is created.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.ActionItems;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.ArrayList;

public class ActionDlg extends DialogBase {

    /**
     * The entry the dialog acts on; the set* builders read it and every click hands it back
     * unchanged. It may be null in onCreateView, which then sets no title and shows no call or SMS
     * rows.
     */
    protected ActionData mActionData;
    private IActionListener mListener;
    /**
     * Ids of the extra rows, in display order; a duplicate id would produce a second identical
     * row.
     */
    protected final ArrayList<Integer> mActions = new ArrayList<>();

    public static ActionDlg newInstance() {
        return new ActionDlg();
    }

    public void setActionListener(IActionListener listener) {
        mListener = listener;
    }

    public void setData(ActionData actionData) {
        mActionData = actionData;
    }

    public void addAction(int actionId) {
        mActions.add(actionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // These defaults mean that with no data the dialog has no title, hides the call and SMS
        // rows and adds no extra rows.
        String number = null;
        boolean displayOther = false;
        boolean multipleNumbers = false;

        if (mActionData != null) {
            number = mActionData.mNumber;
            multipleNumbers = mActionData.mMultipleNumbers;

            // The title falls back to the number when there is no contact name.
            if (TextUtils.isEmpty(mActionData.mContactName)) {
                setTitle(mActionData.mNumber);
            } else {
                setTitle(mActionData.mContactName);
            }
            displayOther = mActionData.mDispalyOther;
        }

        View dlgView = createView(inflater, container);

        LinearLayout actionItemsView =
                (LinearLayout)inflater.inflate(R.layout.dialog_actions, getContentView(dlgView), true)
                        .findViewById(R.id.dlgActionItems);

        // With no number neither the call row nor the SMS row can act, so both are hidden.
        if (TextUtils.isEmpty(number)) {
            actionItemsView.findViewById(R.id.dlgActionCall).setVisibility(View.GONE);
            actionItemsView.findViewById(R.id.dlgActionSms).setVisibility(View.GONE);

        } else {
            // For an entry with several numbers the row label uses the contact name instead of one
            // particular number; the call row reports id 1.
            ThemeUtils.instance().setPressedBackgroundTrans(actionItemsView.findViewById(R.id.dlgActionCall));
            actionItemsView.findViewById(R.id.dlgActionCall).setVisibility(View.VISIBLE);
            ((TextView)actionItemsView.findViewById(R.id.dlgActionCallText)).setText(
                    ActionItems.getName(1, multipleNumbers ? mActionData.mContactName : number));

            actionItemsView.findViewById(R.id.dlgActionCall).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(1);
                }
            });

            // The SMS row uses the same label rule as the call row and reports id 2.
            ThemeUtils.instance().setPressedBackgroundTrans(actionItemsView.findViewById(R.id.dlgActionSms));
            actionItemsView.findViewById(R.id.dlgActionSms).setVisibility(View.VISIBLE);
            ((TextView)actionItemsView.findViewById(R.id.dlgActionSmsText)).setText(
                    ActionItems.getName(2, multipleNumbers ? mActionData.mContactName : number));

            actionItemsView.findViewById(R.id.dlgActionSms).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(2);
                }
            });

            // A number always turns the extra rows on, so mDispalyOther only decides the case
            // without a number.
            displayOther = true;
        }

        if (displayOther) {
            // Extra rows are appended after the call and SMS rows, in the order they were added.
            for (int actionId: mActions) {
                actionItemsView.addView(createItemView(inflater, actionItemsView, actionId));
            }
        }

        return dlgView;
    }

    /**
     * The row is inflated with the container for layout params but not attached, because the
     * caller adds it; its click reports the captured actionId.
     */
    protected View createItemView(LayoutInflater inflater, ViewGroup container, final int actionId) {
        View actionItem = inflater.inflate(R.layout.view_dlgaction_item, container, false);
        ThemeUtils.instance().setPressedBackgroundTrans(actionItem);

        ((TextView)actionItem.findViewById(R.id.dlgActionItemText))
                .setText(ActionItems.getName(actionId));

        actionItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(actionId);
            }
        });
        return actionItem;
    }

    protected void onItemClick(int actionId) {
        // The dialog is closed before the listener runs, so it is already gone whatever onDoAction
        // returns.
        getDialog().dismiss();
        if (mListener != null && mListener.onDoAction(actionId, mActionData, false)) {
        }
    }

    /**
     * Values accepted by newActionDlgType; UNKNOWN and any value not listed fall to its default
     * branch.
     */
    public static final class ActionDlgType {
        public static final int UNKNOWN = 0;
        public static final int CALL_LOG = 1;
        public static final int CONTACT = 2;
        public static final int FAVORITE = 3;
        public static final int SPEED_DIAL = 4;
        public static final int BACKUP_FILE = 5;
        public static final int AUTODELETED_LOG = 6;
    }

    /**
     * Returns null when actionData is null or the type matches no case, so callers must check
     * before showing. For example, SPEED_DIAL yields rows 30 and 31 plus a cancel button.
     */
    public static ActionDlg newActionDlgType(int dlgType, ActionData actionData) {
        ActionDlg dlgAction = null;
        if (actionData != null) {
            dlgAction = ActionDlg.newInstance();
            dlgAction.setData(actionData);
            switch (dlgType) {
                case ActionDlg.ActionDlgType.CALL_LOG:
                    dlgAction.setCallLog();
                    break;

                case ActionDlg.ActionDlgType.CONTACT:
                    dlgAction.setContact();
                    break;

                case ActionDlg.ActionDlgType.FAVORITE:
                    dlgAction.setFavorite();
                    break;

                case ActionDlg.ActionDlgType.SPEED_DIAL:
                    dlgAction.setSpeedDial();
                    break;

                case ActionDlg.ActionDlgType.BACKUP_FILE:
                    dlgAction.setBackupFile();
                    break;

                case ActionDlg.ActionDlgType.AUTODELETED_LOG:
                    dlgAction.setAutoDeletedLog();
                    break;

                default:
                    dlgAction = null;
                    break;
            }
        }

        return dlgAction;
    }

    /**
     * Reads mActionData, so setData with non-null data must come first. A contact id of 0 adds 12;
     * otherwise 11 plus 21 or 20 depending on the favourite flag. The module checks decide 60 and
     * 61. Example: a saved non-favourite contact with both modules gives 10, 11, 20, 60, 61, 13,
     * 14, 15.
     */
    public final void setCallLog() {
        addAction(10);
        if (mActionData.mContactId == 0) {
            addAction(12);

        } else {
            addAction(11);

            if (mActionData.mContactFavorite) {
                addAction(21);
            } else {
                addAction(20);
            }
        }

        if (ModulesUtil.instance().hasAutoDelete()) {
            addAction(60);
        }

        if (ModulesUtil.instance().hasFakeCall()) {
            addAction(61);
        }
        addAction(13);
        addAction(14);
        addAction(15);
    }

    /**
     * Produces exactly the same sequence as setFavorite: 11, 10, then 21 or 20, the optional 60
     * and 61, and finally 41 and 40.
     */
    public final void setContact() {
        addAction(11);
        addAction(10);

        if (mActionData.mContactFavorite) {
            addAction(21);
        } else {
            addAction(20);
        }

        if (ModulesUtil.instance().hasAutoDelete()) {
            addAction(60);
        }

        if (ModulesUtil.instance().hasFakeCall()) {
            addAction(61);
        }
        addAction(41);
        addAction(40);
    }

    public final void setFavorite() {
        addAction(11);
        addAction(10);

        if (mActionData.mContactFavorite) {
            addAction(21);
        } else {
            addAction(20);
        }

        if (ModulesUtil.instance().hasAutoDelete()) {
            addAction(60);
        }

        if (ModulesUtil.instance().hasFakeCall()) {
            addAction(61);
        }
        addAction(41);
        addAction(40);
    }

    /**
     * This is the only builder that adds a button, a negative one that just dismisses the dialog
     * through DialogBase.
     */
    public final void setSpeedDial() {
        addAction(30);
        addAction(31);
        setNegativeText(R.string.dialog_cancel);
    }

    public final void setBackupFile() {

        addAction(50);
        addAction(51);
        addAction(52);
    }

    public final void setAutoDeletedLog() {
        addAction(10);
        addAction(13);
        addAction(70);
        addAction(71);
    }
}
