/*
 * Fills a quick-action popup with the details of one auto-delete log entry: contact photo, name,
 * sub-name, formatted date, direction and type icons, and either a call duration or a message
 * body. The base class inflates quickview_autodelete into mRootView, and the constructor fills
 * those views once. A non-empty body makes the entry an SMS, and its text color follows the
 * direction. mFillWindowWidth is switched on, so showing the popup stretches it to most of the
 * screen width.
 */
package com.elvefen.calllog.view;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.core.ImageCache;
import com.elvefen.calllog.db.AutoDeleteLog;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;

public final class QuickActionAutoDelete extends QuickActionBase {

    public QuickActionAutoDelete(FragmentActivity activity, AutoDeleteLog autoDeleteLog) {
        super(activity, R.layout.quickview_autodelete);
        // Must be set before show() because buildPosition reads it to replace the measured width
        // with 90% of the screen width.
        mFillWindowWidth = true;
        updateData(autoDeleteLog);
    }

    private void updateData(AutoDeleteLog autoDeleteLog) {
        // A null entry leaves the inflated layout with whatever its resources define.
        if (autoDeleteLog != null) {
            try {
                ((ImageView) mRootView.findViewById(R.id.contactImage)).setImageBitmap(ImageCache.instance().getContactImage(autoDeleteLog.getContactInfo().mPhotoId));

                ((TextView) mRootView.findViewById(R.id.contactName)).setText(autoDeleteLog.getContactName());
                ((TextView) mRootView.findViewById(R.id.autodeleteTitle)).setText(autoDeleteLog.getContactSubName());
                ((TextView) mRootView.findViewById(R.id.autodeleteSubTitle)).setText(DateTimeUtil.getDateTimeFormat(autoDeleteLog.mDateLong));

                ((ImageView) mRootView.findViewById(R.id.callDirection)).setImageBitmap(GUIWrapperUtil.getCallDirectionBitmap(autoDeleteLog.mDirection));
                ((ImageView) mRootView.findViewById(R.id.callType)).setImageBitmap(GUIWrapperUtil.getCallTypeBitmap(autoDeleteLog.mType));

                // An empty or null body is treated as a call: the body view is hidden and the
                // duration shown; otherwise the reverse.
                if (TextUtils.isEmpty(autoDeleteLog.mBody)) {
                    mRootView.findViewById(R.id.smsBody).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.callDuration).setVisibility(View.VISIBLE);
                    ((TextView) mRootView.findViewById(R.id.callDuration)).setText(DateTimeUtil.getDuration(autoDeleteLog.mDuration));
                }
                else {
                    // The body is drawn in the incoming color only when the direction equals
                    // CallLog.Calls.INCOMING_TYPE; every other direction gets the outgoing color.
                    mRootView.findViewById(R.id.callDuration).setVisibility(View.GONE);
                    mRootView.findViewById(R.id.smsBody).setVisibility(View.VISIBLE);
                    ((TextView) mRootView.findViewById(R.id.smsBody)).setText(autoDeleteLog.mBody);
                    ((TextView) mRootView.findViewById(R.id.smsBody))
                            .setTextColor((autoDeleteLog.mDirection == android.provider.CallLog.Calls.INCOMING_TYPE)
                                    ? CallLogApplication.getAppResources().getColor(R.color.color_incoming)
                                    : CallLogApplication.getAppResources().getColor(R.color.color_outgoing));
                }
            }
            catch (Exception ex) {
                // An exception stops the filling where it happened; views filled before it keep
                // their new values and the rest keep their layout defaults.
                ExceptionHandling.handleException(ex);
            }
        }
    }
}
