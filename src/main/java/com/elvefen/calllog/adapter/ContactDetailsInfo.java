/*
 * Collects the call logs and statistics for one number. setData selects the number and a cached
 * name, and setStatisticsForContact and setStatisticsDate set the filters. refresh then rebuilds
 * the log list and the Statistics counters from the aggregated log. The log list and Statistics
 * object are reused across refreshes, so callers that keep them see each refresh's results. Names
 * fall back from contact info to the cached name, then to the number.
 */
package com.elvefen.calllog.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvefen.calllog.core.ContactManager;
import com.elvefen.calllog.core.ContactManager.ContactInfo;
import com.elvefen.calllog.core.ImageCache;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.core.LogManager.CallLogInfo;
import com.elvefen.calllog.util.GUIWrapperUtil;

import java.util.ArrayList;
import java.util.Collection;

public final class ContactDetailsInfo
{
	/**
	 * Counters filled by refresh, where durations are sums of the logs' mDuration values. The
	 * incoming and outgoing totals also include messages and, in per-contact mode, logs of other
	 * contacts.
	 */
	public final class Statistics
	{
		public int mNumberPhones;
		public int mDurationPhones;
		public int mNumberPhonesIncoming;
		public int mDurationPhonesIncoming;
		public int mNumberPhonesOutgoing;
		public int mDurationPhonesOutgoing;
		public int mNumberPhonesMissed;
		public int mNumberPhonesRejected;

		public int mNumberMessages;
		public int mNumberMessagesIncoming;
		public int mNumberMessagesOutgoing;

		public String mLongerIncomingDurationName;
		public long mLongerIncomingDurationDate;
		public int mLongerIncomingDurationTime;

		public String mLongerOutgoingDurationName;
		public long mLongerOutgoingDurationDate;
		public int mLongerOutgoingDurationTime;
		
		public int mTotalIncoming;
		public int mTotalOutgoing;

		public Statistics()
		{
			clear();
		}

		/**
		 * Resets every counter and both longest-call records so refresh starts from zero. Names
		 * reset to empty rather than null.
		 */
		public void clear()
		{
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
		}
	}

	private String mNumber;
	private String mCacheName;
	private ContactInfo mContactInfo;
	private ArrayList<CallLogInfo> mCallLogs;
	private Statistics mStatistics;
	private boolean mStatisticsForContact;
	private long mStatisticsEndDate;
	private long mStatisticsStartDate;

	public ContactDetailsInfo()
	{
		mNumber = "";
		mCacheName = "";
		// Placeholder contact, so the getters and getContactPhoto have an object before the first
		// refresh.
		mContactInfo = new ContactInfo("", 0, "", 0);
		mCallLogs = new ArrayList<CallLogInfo>();
		mStatistics = new Statistics();
		mStatisticsForContact = true;
		mStatisticsEndDate = 0;
		mStatisticsStartDate = 0;
	}

	/**
	 * A set of data are configured for the current contacts info details.
	 * 
	 * @param number
	 * @param cacheName
	 */
	public void setData(String number, String cacheName)
	{
		// Takes effect only on the next refresh, which looks the number up again.
		mNumber = number;
		mCacheName = cacheName;
	}

	public String getNumber()
	{
		return mNumber;
	}

	public ContactInfo getContactInfo()
	{
		return mContactInfo;
	}

	public ArrayList<CallLogInfo> getCallLogs()
	{
		return mCallLogs;
	}

	public Statistics getStatistics()
	{
		return mStatistics;
	}

	/**
	 * If set to true, statistics will be collected for the current contact only;
	 * logs of other contacts only count towards the incoming/outgoing totals.
	 * If set to false, statistics will be collected over all contacts.
	 * 
	 * @param statisticsForContact
	 */
	public void setStatisticsForContact(boolean statisticsForContact)
	{
		mStatisticsForContact = statisticsForContact;
	}

	public boolean getStatisticsForContact()
	{
		return mStatisticsForContact;
	}

	/**
	 * Find items that begin or / and terminate in an interval (in date format). If
	 * endDate=0, there will be no termination date.
	 * 
	 * @param startDate
	 * @param endDate
	 */
	public void setStatisticsDate(long startDate, long endDate)
	{
		mStatisticsStartDate = startDate;
		mStatisticsEndDate = endDate;
	}

	public long getStatisticsStartDate()
	{
		return mStatisticsStartDate;
	}

	public long getStatisticsEndDate()
	{
		return mStatisticsEndDate;
	}

	/**
	 * Refresh all data of the contact info (call logs, statistics).
	 */
	public void refresh()
	{
		// This contact's key is compared, ignoring case, with each log's contact key to decide
		// which logs belong to it.
		mContactInfo = ContactManager.instance().getContactInfo(mNumber);
		String contactKey = mContactInfo.getKey();

		mCallLogs.clear();
		mStatistics.clear();

		Collection<CallLogInfo> collectCallLogs = LogManager.instance().getAggregatedLog();
		for (CallLogInfo callLog : collectCallLogs)
		{
			// Only gets items that begin or / and terminate in an
			// interval.
			if (mStatisticsStartDate != 0 && mStatisticsStartDate > callLog.mDateLong)
			{
				// Bounds are inclusive: with start 1000, a log at 999 is skipped and one at 1000
				// is kept. A zero bound is not checked.
				continue;
			}
			if (mStatisticsEndDate != 0 && mStatisticsEndDate < callLog.mDateLong)
			{
				continue;
			}

			// With the flag false this condition is always false, so every log in the date range
			// is kept and fully counted.
			if (!callLog.getContactInfo().getKey().equalsIgnoreCase(contactKey) && mStatisticsForContact)
			{
				// Log of a different contact: only counted in the totals.
				if (callLog.mDirection == 1)
				{
					mStatistics.mTotalIncoming++;
				}
				// A log of another contact with any other direction is skipped without being
				// counted.
				if (callLog.mDirection == 2)
				{
					mStatistics.mTotalOutgoing++;
				}
				continue;
			}

			// Logs are kept in the aggregated log's iteration order.
			mCallLogs.add(callLog);

			// Phone statistics
			if (CallLogInfo.isPhoneType(callLog.mType))
			{
				switch (callLog.mDirection)
				{
					case 1 :
					{
						mStatistics.mTotalIncoming++;
						mStatistics.mNumberPhonesIncoming++;
						mStatistics.mDurationPhonesIncoming += callLog.mDuration;
						// The strict comparison keeps the first longest call on ties, so durations
						// 30, 60, 60 keep the first 60. A zero-duration call never replaces the
						// initial 0, so the name stays empty.
						if (callLog.mDuration > mStatistics.mLongerIncomingDurationTime)
						{
							mStatistics.mLongerIncomingDurationTime = callLog.mDuration;
							mStatistics.mLongerIncomingDurationName = GUIWrapperUtil.getContactName(callLog);
							mStatistics.mLongerIncomingDurationDate = callLog.mDateLong;
						}
					}
					break;

					case 2 :
					{
						mStatistics.mTotalOutgoing++;
						mStatistics.mNumberPhonesOutgoing++;
						mStatistics.mDurationPhonesOutgoing += callLog.mDuration;
						if (callLog.mDuration > mStatistics.mLongerOutgoingDurationTime)
						{
							mStatistics.mLongerOutgoingDurationTime = callLog.mDuration;
							mStatistics.mLongerOutgoingDurationName = GUIWrapperUtil.getContactName(callLog);
							mStatistics.mLongerOutgoingDurationDate = callLog.mDateLong;
						}
					}
					break;

					// Directions 4 to 6 count as rejected, and any other direction, such as 0 or
					// 3, falls through to missed.
					case 4 :
					case 5 :
					case 6 :
					{
						mStatistics.mNumberPhonesRejected++;
					}
					break;

					default :
					{
						mStatistics.mNumberPhonesMissed++;
					}
					break;
				}
			}

			// Message statistics
			if (CallLogInfo.isMessageType(callLog.mType))
			{
				// Checked independently of the phone type. Message directions other than 1 and 2
				// are not counted.
				switch (callLog.mDirection)
				{
					case 1 :
					{
						mStatistics.mTotalIncoming++;
						mStatistics.mNumberMessagesIncoming++;
					}
					break;

					case 2 :
					{
						mStatistics.mTotalOutgoing++;
						mStatistics.mNumberMessagesOutgoing++;
					}
					break;
				}
			}
		}

		// Rejected calls are left out of the phone total, so 2 incoming, 1 outgoing, 1 missed and
		// 3 rejected give 4. The duration total covers only incoming and outgoing calls.
		mStatistics.mNumberPhones = mStatistics.mNumberPhonesIncoming + mStatistics.mNumberPhonesOutgoing + mStatistics.mNumberPhonesMissed;
		mStatistics.mDurationPhones = mStatistics.mDurationPhonesIncoming + mStatistics.mDurationPhonesOutgoing;
		mStatistics.mNumberMessages = mStatistics.mNumberMessagesIncoming + mStatistics.mNumberMessagesOutgoing;
	}

	/**
	 * Get contact name. Contact info > Cache name > Number
	 * 
	 * @return
	 */
	public String getContactName()
	{
		// The contact name is used only when the contact id is non-zero and the name is non-empty.
		// Otherwise the cached name is used, then the number.
		if (mContactInfo != null && mContactInfo.mContactId != 0 && !TextUtils.isEmpty(mContactInfo.mContactName))
		{
			return mContactInfo.mContactName;
		}
		else if (!TextUtils.isEmpty(mCacheName))
		{
			return mCacheName;
		}
		else
		{
			return mNumber;
		}
	}

	/**
	 * Get contact photo from cache.
	 * 
	 * @return
	 */
	public Bitmap getContactPhoto()
	{
		// Uses the photo id of the contact found by the last refresh, or of the placeholder before
		// it.
		return ImageCache.instance().getContactImage(mContactInfo.mPhotoId);
	}
}
