/*
 * A quick-action popup for one phone number and its contact that offers six actions: call,
 * message, delete all logs, insert a fake call, export the call log, and add an auto-delete rule.
 * The constructor formats the number into the call and message labels and registers itself as
 * click listener on every action view. A click first closes the popup, then hands the stored
 * activity, number and contact data to the matching CustomActions method. dismiss clears the
 * activity reference, so one popup instance can start at most one action.
 */
package com.elvefen.calllog.view;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.ContactManager;
import com.elvefen.calllog.util.CustomActions;
import com.elvefen.calllog.util.ExceptionHandling;

public final class QuickActionContact extends QuickActionBase implements View.OnClickListener {

    //
    // interface IContactQuickActionListener
    //

    public static interface IContactQuickActionListener {

        /**
         * Callers implementing this are asked to open a quick action for an anchor view, a number
         * and that number's contact data.
         */
        public void onShowQuickAction(View anchor, String number, ContactManager.ContactInfo contactInfo);
    }

    //
    // ctor / init
    //

    public QuickActionContact(FragmentActivity activity, String number, ContactManager.ContactInfo contactInfo) {
        super(activity, R.layout.quickview_contact_actions);

        mActivity = activity;
        mNumber = number;
        mContactInfo = contactInfo;

        ((TextView) mRootView.findViewById(R.id.callNumber)).setText(String.format(activity.getResources().getString(R.string.quickaction_call), mNumber));
        ((TextView) mRootView.findViewById(R.id.messageNumber)).setText(String.format(activity.getResources().getString(R.string.quickaction_message), mNumber));

        mRootView.findViewById(R.id.actionCall).setOnClickListener(this);
        mRootView.findViewById(R.id.actionMessage).setOnClickListener(this);
        mRootView.findViewById(R.id.actionDeleteAll).setOnClickListener(this);
        mRootView.findViewById(R.id.actionFakeCall).setOnClickListener(this);
        mRootView.findViewById(R.id.actionExport).setOnClickListener(this);
        mRootView.findViewById(R.id.actionAutoDelete).setOnClickListener(this);

    }

    //
    // implements OnClickListener
    //

    @Override
    public void onClick(View view) {
        // The activity is copied before dismiss(), because dismiss() sets mActivity to null and
        // the action below still needs it.
        FragmentActivity activity = mActivity;
        dismiss();

        switch (view.getId()) {
            case R.id.actionCall:
                CustomActions.actionCall(activity, mNumber);
                break;
            case R.id.actionMessage:
                CustomActions.actionMessage(activity, mNumber);
                break;
            case R.id.actionDeleteAll:
                // Deleting and exporting use the contact's key, while the fake call and the
                // auto-delete rule use its contact id together with the number.
                CustomActions.actionDeleteAllLogsForContact(activity, mContactInfo.getKey());
                break;
            case R.id.actionFakeCall:
                CustomActions.actionInsertFakeCall(activity, mContactInfo.mContactId, mNumber);
                break;
            case R.id.actionExport:
                CustomActions.actionExportCallLog(activity, mContactInfo.getKey());
                break;
            case R.id.actionAutoDelete:
                CustomActions.actionAddToDeleteRule(activity, mContactInfo.mContactId, mNumber);
                break;
            default:
                break;
        }
    }

    //
    // override QuickActionBase: dismiss
    //

    @Override
    public void dismiss() {
        // Any exception from closing the window goes to the shared handler instead of reaching the
        // caller.
        try {
            // Cleared before the window is closed, so the reference is gone even if
            // super.dismiss() throws.
            mActivity = null; // <- prevent leaking the activity reference
            super.dismiss();
        }
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    //
    // Members
    //

    private String mNumber;
    private ContactManager.ContactInfo mContactInfo;
    private FragmentActivity mActivity;
}
