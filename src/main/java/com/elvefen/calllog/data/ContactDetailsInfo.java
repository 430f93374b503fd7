/*
 * Collects the call and message log entries that belong to one number's contact, optionally
 * limited to a date window, and tallies counts and durations for them. Callers set the number with
 * setData, optionally set the contact flag and date range, then call refresh. refresh resolves the
 * contact through ContactManager, rebuilds the log list and the Statistics from a copy of
 * LogManager's logs, and sorts the list. The getters return the live list and the Statistics
 * object, so their contents change on every refresh. When the contact flag is false, every log
 * inside the date range is kept.
 */
package com.elvefen.calllog.data;

import android.text.TextUtils;

import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class ContactDetailsInfo {

    private String mNumber = "";
    /**
     * Placeholder with an empty number, so getContactInfo and getContactName have a value before
     * the first refresh replaces it.
     */
    private ContactInfo mContactInfo = new ContactInfo("");
    private final ArrayList<LogInfo> mCallLogs = new ArrayList<LogInfo>();
    private final Statistics mStatistics = new Statistics();
    /**
     * When true (the default), refresh keeps only logs whose contact key matches. When false,
     * every log in the date range is kept and the non-matching branch in refresh is never taken.
     */
    private boolean mStatisticsForContact = true;
    /**
     * Zero means no upper bound. Both bounds are inclusive, so a log dated exactly at the start or
     * end is kept.
     */
    private long mStatisticsEndDate = 0;
    private long mStatisticsStartDate = 0;

    // constructor
    public ContactDetailsInfo() {
    }

    // set data
    public final void setData(final String number) {
        mNumber = number;
    }

    public final String getNumber() {
        return mNumber;
    }

    public final ContactInfo getContactInfo() {
        return mContactInfo;
    }

    public final ArrayList<LogInfo> getCallLogs() {
        return mCallLogs;
    }

    public final int getCallLogsSize() {
        return mCallLogs.size();
    }

    public final Statistics getStatistics() {
        return mStatistics;
    }

    public final void setStatisticsForContact(final boolean isContact) {
        mStatisticsForContact = isContact;
    }

    public final boolean getStatisticsForContact() {
        return mStatisticsForContact;
    }

    public final void setStatisticsDate(final long startDate, final long endDate) {
        mStatisticsStartDate = startDate;
        mStatisticsEndDate = endDate;
    }

    public final long getStatisticsStartDate() {
        return mStatisticsStartDate;
    }

    public final long getStatisticsEndDate() {
        return mStatisticsEndDate;
    }

    // refresh data
    public final void refresh() {
        // Any exception goes to ExceptionHandling, and the list and statistics stay as far as they
        // were built. If the exception comes before the clear calls, the previous results remain.
        try {
            mContactInfo = ContactManager.instance().getContactInfo(mNumber);
            // The key is "Id_<id>" for a known contact or the bare number otherwise, so logs for
            // any of a contact's numbers match the same key.
            final String contactKey = mContactInfo.getKey();

            // Cleared first so that repeated refresh calls rebuild the results instead of adding
            // to them.
            mCallLogs.clear();
            mStatistics.clear();

            final Collection<LogInfo> logs = LogManager.instance().getCopyOfLogs();
            for (final LogInfo logInfo : logs) {
                // check date
                if (mStatisticsStartDate != 0 && mStatisticsStartDate > logInfo.mDate
                        || (mStatisticsEndDate != 0 && mStatisticsEndDate < logInfo.mDate)) {
                    // Because && binds tighter than ||, the test reads as "before start" or "after
                    // end". Example with start 1000 and end 2000: date 999 is skipped, 1000 is
                    // kept, 2001 is skipped.
                    continue;
                }

                // check if is for same contact
                if (logInfo.getContactInfo().getKey().equalsIgnoreCase(contactKey) || !mStatisticsForContact) {
                    // add call log
                    mCallLogs.add(logInfo);

                    // check if is phone
                    if (LogInfo.LogType.isPhoneType(logInfo.mType)) {
                        // Direction 0 is counted as incoming, 1 as outgoing and 3 as rejected.
                        // Every other value, including 2, falls to default and is counted as
                        // missed.
                        switch (logInfo.mDirection) {
                            case 0: // incoming
                                mStatistics.mTotalIncoming++;
                                mStatistics.mNumberPhonesIncoming++;
                                mStatistics.mDurationPhonesIncoming += logInfo.mDuration;

                                // Strict > means the first of several equally long calls keeps the
                                // record. A zero-length call never sets it, because the time
                                // starts at 0 and the name stays "".
                                if (logInfo.mDuration > mStatistics.mLongerIncomingDurationTime) {
                                    mStatistics.mLongerIncomingDurationTime = logInfo.mDuration;
                                    mStatistics.mLongerIncomingDurationName = GUIWrapperUtil.getContactName(logInfo);
                                    mStatistics.mLongerIncomingDurationDate = logInfo.mDate;
                                }

                                break;
                            case 1: // outgoing
                                mStatistics.mTotalOutgoing++;
                                mStatistics.mNumberPhonesOutgoing++;
                                mStatistics.mDurationPhonesOutgoing += logInfo.mDuration;

                                if (logInfo.mDuration > mStatistics.mLongerOutgoingDurationTime) {
                                    mStatistics.mLongerOutgoingDurationTime = logInfo.mDuration;
                                    mStatistics.mLongerOutgoingDurationName = GUIWrapperUtil.getContactName(logInfo);
                                    mStatistics.mLongerOutgoingDurationDate = logInfo.mDate;
                                }

                                break;
                            case 3: // rejected
                                mStatistics.mNumberPhonesRejected++;
                                mStatistics.mTotalRejected++;

                                break;
                            default: // missed
                                mStatistics.mNumberPhonesMissed++;
                                mStatistics.mTotalMissed++;

                                break;
                        }
                    }

                    // check if is message
                    if (LogInfo.LogType.isMessageType(logInfo.mType)) {
                        // Messages count only in the incoming and outgoing directions; any other
                        // direction adds nothing. A type that is both phone and message would be
                        // counted in both blocks.
                        switch (logInfo.mDirection) {
                            case 0: // incoming
                                mStatistics.mTotalIncoming++;
                                mStatistics.mNumberMessagesIncoming++;

                                break;
                            case 1: // outgoing
                                mStatistics.mTotalOutgoing++;
                                mStatistics.mNumberMessagesOutgoing++;

                                break;
                        }
                    }
                } else {
                    // Logs of other contacts are not added to the list, but they still raise the
                    // mTotal counters. So with the contact flag on, totals cover all logs in range
                    // while the mNumber counters cover this contact only. Example: 2 incoming
                    // calls from this contact and 3 from others give mNumberPhonesIncoming 2 and
                    // mTotalIncoming 5.
                    switch (logInfo.mDirection) {
                        case 0: // incoming
                            mStatistics.mTotalIncoming++;

                            break;
                        case 1: // outgoing
                            mStatistics.mTotalOutgoing++;

                            break;
                        case 3: // rejected
                            mStatistics.mTotalRejected++;

                            break;
                        default: // missed
                            mStatistics.mTotalMissed++;

                            break;
                    }
                }
            }

            // sort by date
            Collections.sort(mCallLogs, new LogInfo.LogInfoComparator(0, false));

            // prepare statistics
            mStatistics.mNumberPhones = mStatistics.mNumberPhonesIncoming + mStatistics.mNumberPhonesOutgoing
                    + mStatistics.mNumberPhonesMissed + mStatistics.mNumberPhonesRejected;
            // The derived sums are computed once, after the loop. Missed and rejected calls add no
            // duration, so, for example, 120 incoming plus 60 outgoing gives mDurationPhones 180.
            mStatistics.mDurationPhones = mStatistics.mDurationPhonesIncoming + mStatistics.mDurationPhonesOutgoing;
            mStatistics.mNumberMessages = mStatistics.mNumberMessagesIncoming + mStatistics.mNumberMessagesOutgoing;
        } catch (final Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    // get contact details
    public final String getContactName() {
        // The contact name is used only when the contact id is non-zero and the name is non-empty.
        // Otherwise the raw number is shown, for example for the placeholder ContactInfo before
        // refresh.
        return mContactInfo != null && mContactInfo.mContactId != 0 && !TextUtils.isEmpty(mContactInfo.mContactName) ? mContactInfo.mContactName
                : mNumber;
    }

    // Statistics class
    public final class Statistics {
        // phones
        public int mNumberPhones;
        /**
         * Sums of LogInfo.mDuration kept in int, in whatever unit LogInfo stores.
         */
        public int mDurationPhones;
        public int mNumberPhonesIncoming;
        public int mDurationPhonesIncoming;
        public int mNumberPhonesOutgoing;
        public int mDurationPhonesOutgoing;
        public int mNumberPhonesMissed;
        public int mNumberPhonesRejected;

        // messages
        public int mNumberMessages;
        public int mNumberMessagesIncoming;
        public int mNumberMessagesOutgoing;

        // details
        public int mLongerIncomingDurationTime;
        /**
         * Display name from GUIWrapperUtil for the longest incoming call. It stays "" until a call
         * with positive duration is seen.
         */
        public String mLongerIncomingDurationName;
        public long mLongerIncomingDurationDate;
        public int mLongerOutgoingDurationTime;
        public String mLongerOutgoingDurationName;
        public long mLongerOutgoingDurationDate;

        /**
         * Totals across all matching directions; see refresh for which logs feed them.
         */
        public int mTotalIncoming;
        public int mTotalOutgoing;
        public int mTotalMissed;
        public int mTotalRejected;

        // constructor
        public Statistics() {
            // Calling clear sets the name fields to "" instead of leaving them null.
            clear();
        }

        // clear
        public void clear() {
            // Resets every counter and record. refresh calls this before recounting, so stale
            // values never carry over.
            mNumberPhones = 0;
            mDurationPhones = 0;
            mNumberPhonesIncoming = 0;
            mDurationPhonesIncoming = 0;
            mNumberPhonesOutgoing = 0;
            mDurationPhonesOutgoing = 0;
            mNumberPhonesMissed = 0;
            mNumberPhonesRejected = 0;

            mNumberMessages = 0;
            mNumberMessagesIncoming = 0;
            mNumberMessagesOutgoing = 0;

            mLongerIncomingDurationTime = 0;
            mLongerIncomingDurationName = "";
            mLongerIncomingDurationDate = 0;
            mLongerOutgoingDurationTime = 0;
            mLongerOutgoingDurationName = "";
            mLongerOutgoingDurationDate = 0;

            mTotalIncoming = 0;
            mTotalOutgoing = 0;
            mTotalMissed = 0;
            mTotalRejected = 0;
        }
    }
}
