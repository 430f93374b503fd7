/*
 * Fills a statistics screen with call and message counts and the longest incoming and outgoing
 * calls, taken from a ContactDetailsInfo supplied by setData. onCreateView only inflates the
 * layout and schedules refresh flag 1. refreshData then runs updateStatisctics for flag 1 or 3,
 * which reads the Statistics object and writes each row through setHeaderItem, setLogItem,
 * setSmsItem and setDurationItem. Data must be set and the view must exist when a refresh runs,
 * otherwise the update does nothing.
 */
package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.data.ContactDetailsInfo;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.ThemeUtils;

public final class StatisticsFragment extends BaseFragment {
    
    /**
     * Null until setData is called; updateStatisctics skips all work while it is null.
     */
    private ContactDetailsInfo mContactDetails = null; 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_statistics,
                container, false);
            
        mStatus.onDataRefresh(1);

        return view;
    } 

    /**
     * Only stores the data and redraws nothing, so a refresh with flag 1 or 3 has to follow for
     * the screen to show it.
     */
    public final void setData(ContactDetailsInfo data) {
        mContactDetails = data;
    } 

    @Override
    protected void refreshData(int refreshFlag) { 
        // Any pending flag is marked done, but only flags 1 and 3 redraw; flag 1 is the one
        // scheduled by onCreateView.
        if (mStatus.isRefresh(refreshFlag)) {
            if (refreshFlag == 1
                    || refreshFlag == 3) {
                updateStatisctics();
            }
            mStatus.refreshDone(refreshFlag);
        }
    }

    private void updateStatisctics() {

        // getView is null before onCreateView returns or after the view is destroyed, so the check
        // keeps the update from touching a missing layout.
        View view = getView();
        if (mContactDetails != null && view != null) {
            ContactDetailsInfo.Statistics stat = mContactDetails.getStatistics();

            setHeaderItem(view.findViewById(R.id.stat_log_header), R.string.callstaticstics_voicecalls);
            // Direction codes 0, 1, 2 and 3 select incoming, outgoing, missed and rejected for
            // both icon and title, and -1 marks the total row.
            setLogItem(view.findViewById(R.id.stat_log_incoming),
                    0, stat.mNumberPhonesIncoming,
                    stat.mDurationPhonesIncoming);

            setLogItem(view.findViewById(R.id.stat_log_outgoing),
                    1, stat.mNumberPhonesOutgoing,
                    stat.mDurationPhonesOutgoing);

            // Missed and rejected calls are shown with a duration of 0.
            setLogItem(view.findViewById(R.id.stat_log_missed), 2,
                    stat.mNumberPhonesMissed, 0);
            
            // The rejected row is hidden with GONE when mTotalRejected is 0 or less, so it takes
            // no space in the layout.
            if (stat.mTotalRejected > 0) {
                view.findViewById(R.id.stat_log_rejected).setVisibility(View.VISIBLE);
                setLogItem(view.findViewById(R.id.stat_log_rejected),
                        3, stat.mNumberPhonesRejected, 0);
            } else {
                view.findViewById(R.id.stat_log_rejected).setVisibility(View.GONE);
            }
             
            setLogItem(view.findViewById(R.id.stat_log_total), -1, stat.mNumberPhones,
                    stat.mDurationPhones);
              

            setHeaderItem(view.findViewById(R.id.stat_sms_header), R.string.callstaticstics_textmessages);          
             
            setSmsItem(view.findViewById(R.id.stat_sms_incoming), 0,
                    stat.mNumberMessagesIncoming);
             
            setSmsItem(view.findViewById(R.id.stat_sms_outgoing), 1,
                    stat.mNumberMessagesOutgoing);
             
            setSmsItem(view.findViewById(R.id.stat_sms_total), -1, stat.mNumberMessages);
             
            setHeaderItem(view.findViewById(R.id.stat_duration_header), R.string.callstaticstics_callduration);

            // A date of 0 or less means no longest incoming call was recorded. The row then gets
            // an empty date, zero duration and an empty name, which hides the contact name line.
            // When the statistics belong to a single contact, the name is also passed empty.
            if (stat.mLongerIncomingDurationDate > 0) {
                setDurationItem(view.findViewById(R.id.stat_duration_incoming),
                        0, R.string.callstaticstics_longestincoming,
                        DateTimeUtil.getDateTimeFormat(stat.mLongerIncomingDurationDate),
                        stat.mLongerIncomingDurationTime, mContactDetails.getStatisticsForContact() ? "" : stat.mLongerIncomingDurationName); 
            } else {
                setDurationItem(view.findViewById(R.id.stat_duration_incoming),
                        0, R.string.callstaticstics_longestincoming,
                        "", 0, "");
            } 

            // Same rule as the incoming row: without a positive date the row is blank and the name
            // is hidden.
            if (stat.mLongerOutgoingDurationDate > 0) {
                setDurationItem(view.findViewById(R.id.stat_duration_outgoing),
                        1, R.string.callstaticstics_longestoutgoing,
                        DateTimeUtil.getDateTimeFormat(stat.mLongerOutgoingDurationDate),
                        stat.mLongerOutgoingDurationTime, mContactDetails.getStatisticsForContact() ? "" : stat.mLongerOutgoingDurationName);
            } else {
                setDurationItem(view.findViewById(R.id.stat_duration_outgoing),
                        1, R.string.callstaticstics_longestoutgoing, "",
                        0, "");
            } 
        }
    }

    private void setHeaderItem(View view, int textResId) {

        if (view != null) { 
            // Header text is the upper-cased resource string from AppContext.
            TextView textHeader = ((TextView) view.findViewById(R.id.statHeader));
            textHeader.setText(AppContext.getResStringUpper(textResId)); 
        }
    }

    /**
     * For the total row (-1) the icon is not touched, and only the title changes to the
     * upper-cased total label. Count and duration are formatted the same way for every row.
     */
    private void setLogItem(View view, int direction, int callNumber, int duration) {

        if (view != null) {

            if (direction != -1) {
                ((ImageView) view.findViewById(R.id.stat_log_image)).setImageDrawable(ThemeUtils
                        .instance().getCallDirection(view.getContext(), direction));
                
                ((TextView) view.findViewById(R.id.stat_log_title)).setText(GUIWrapperUtil
                        .getCallDirectionName(direction));
            } else {
                ((TextView) view.findViewById(R.id.stat_log_title)).setText(AppContext
                        .getResStringUpper(R.string.callstaticstics_total)); 
            } 

            ((TextView) view.findViewById(R.id.stat_log_number)).setText(GUIWrapperUtil
                    .getCallsNumber(callNumber));

            ((TextView) view.findViewById(R.id.stat_log_duration)).setText(DateTimeUtil
                    .getDuration(duration));

        }
    }

    /**
     * Follows the same pattern as setLogItem for message counts, reusing the call direction icons
     * and names for codes 0 and 1, with no duration column.
     */
    private void setSmsItem(View view, int direction, int smsNumber) {

        if (view != null) {

            if (direction != -1) {
                ((ImageView) view.findViewById(R.id.stat_sms_image)).setImageDrawable(ThemeUtils
                        .instance().getCallDirection(view.getContext(), direction));
                
                ((TextView) view.findViewById(R.id.stat_sms_title)).setText(GUIWrapperUtil
                        .getCallDirectionName(direction));
            } else {
                ((TextView) view.findViewById(R.id.stat_sms_title)).setText(AppContext
                        .getResStringUpper(R.string.callstaticstics_total));
            } 

            ((TextView) view.findViewById(R.id.stat_sms_number)).setText(GUIWrapperUtil
                    .getMessagesNumber(smsNumber)); 
        }
    }

    /**
     * Unlike the other row setters there is no total case, so direction always selects an icon.
     * resTitle is a string resource id passed straight to setText.
     */
    private void setDurationItem(View view, int direction, int resTitle, String date,
            int duration, String name) {

        if (view != null) {

            ((ImageView) view.findViewById(R.id.stat_duration_image)).setImageDrawable(ThemeUtils
                    .instance().getCallDirection(view.getContext(), direction));
            
            ((TextView) view.findViewById(R.id.stat_duration_title)).setText(resTitle);
 
            ((TextView) view.findViewById(R.id.stat_duration_date)).setText(date);

            ((TextView) view.findViewById(R.id.stat_duration_duration)).setText(DateTimeUtil
                    .getDuration(duration));

            // An empty or null name hides the contact name line with GONE. This covers both rows
            // with no recorded call and per-contact statistics.
            if (!TextUtils.isEmpty(name)) {
                view.findViewById(R.id.stat_duration_contactname).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.stat_duration_contactname)).setText(name);
            } else {
                view.findViewById(R.id.stat_duration_contactname).setVisibility(View.GONE);
            }
        }
    }

}
