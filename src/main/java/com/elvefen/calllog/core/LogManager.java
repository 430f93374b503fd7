package com.elvefen.calllog.core;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.db.AutoDeleteLog;
import com.elvefen.calllog.db.DBManager;
import com.elvefen.calllog.util.ComponentConnector;
import com.elvefen.calllog.util.DeviceInfo;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class LogManager implements DbMonitor.DataChangeCallback {
	/**
	 * Column name added to inserted values only when the manufacturer code is 1 and a raw contact
	 * id is given.
	 */
	private static String HtcCallLog_RAW_CONTACT_ID = "raw_contact_id";
	/**
	 * Used as a sentinel in several places: as nForceLastID it means no id filter, and as the
	 * GetMaxForColumn default it means no maximum was found. As mLastProcessedID it means no entry
	 * can have a larger id, so processLogs checks nothing.
	 */
	public static final int INVALID_LOG_ID = Integer.MAX_VALUE;
	
	/**
	 * URI and column names of the history provider, which is queried only when the manufacturer
	 * code is 2.
	 */
	protected static final class SamsungLogHistory {
        public static final String URI = "content://logs/historys";
        public static final String NUMBER = "number";
        public static final String CACHED_NAME = "name";
        public static final String DATE = "date";
        public static final String DURATION = "duration";
        public static final String TYPE = "type";
        public static final String LOGTYPE = "logtype";
        public static final String _ID = "_id";
    }
	
	public static class CallLogInfo {
		/**
		 * Direction is filled straight from the provider's TYPE column, so these values must line
		 * up with the provider's type codes.
		 */
		public static final class CallDirection {
			public static final int NO_DIRECTION = 0;
			public static final int INCOMING = 1;
			public static final int OUTGOING = 2;
			public static final int MISSED = 3;
			public static final int REJECTED = 5;
			public static final int REJECTED_VOICEMAIL = 4;
			public static final int REJECTED_REFUSEDLIST = 6;
			public static final int ALL_DIRECTIONS = -1;
			
			
        }
		
		/**
		 * Type is read from the history LOGTYPE column; refreshHistoryCalls keeps only rows whose
		 * LOGTYPE is PHONE, MMS, SMS or VIDEOPHONE.
		 */
		public static final class CallType {
			public static final int NO_TYPE = 0;
			public static final int PHONE = 100;
			public static final int MMS = 200;
			public static final int SMS = 300;
			public static final int EMAIL = 400;
			public static final int VIDEOPHONE = 500;
			public static final int ALL_TYPES = -1;
		}

		public static final boolean isPhoneType(int type) {
			return type == CallType.PHONE || type == CallType.VIDEOPHONE;
		}
		
		public static final boolean isMessageType(int type) {
			return type == CallType.SMS || type == CallType.MMS;
		}
		
		/**
		 * Used for rows from the platform CallLog, which carry no type column, so the type
		 * defaults to PHONE. A private number is replaced by the localized label, so mNumber need
		 * not hold the raw number, and a null cached name becomes "".
		 */
		public CallLogInfo(int id, String number, String cacheName,
				long dlDate, int durationInSeconds, int direction) {
			this.mId = id;
			if(ContactUtils.IsPrivateNumber(number)) {
				this.mNumber = CallLogApplication.getAppContext().getString(R.string.private_number);
			}
			else {
				this.mNumber = number;
			}
			if(cacheName == null) {
				this.mCacheName = "";
			} else {
				this.mCacheName = cacheName;
			}
			this.mDateLong = dlDate;
			this.mDuration = durationInSeconds;
			this.mDirection = direction;
			this.mType = CallType.PHONE;
		}
		
		/**
		 * Same as the constructor above but with an explicit type; used for history rows, with
		 * LOGTYPE as the type.
		 */
		public CallLogInfo(int id, String number, String cacheName,
				long dlDate, int durationInSeconds, int direction,
				int type) {
			this.mId = id;
			if(ContactUtils.IsPrivateNumber(number)) {
				this.mNumber = CallLogApplication.getAppContext().getString(R.string.private_number);
			}
			else {
				this.mNumber = number;
			}
			if(cacheName == null) {
				this.mCacheName = "";
			} else {
				this.mCacheName = cacheName;
			}
			this.mDateLong = dlDate;
			this.mDuration = durationInSeconds;
			this.mDirection = direction;
			this.mType = type;
		}
		
		/**
		 * Caches the contact lookup and queries ContactManager again only when nothing is cached
		 * or the cached entry reports dirty. If the lookup returns null the cache stays null, so
		 * the next call queries again. The lookup uses mNumber, which is the localized label for
		 * private numbers.
		 */
		public final ContactManager.ContactInfo getContactInfo() {
			ContactManager.ContactInfo ciRet;
			if(this.mContactInfo == null) {
				ciRet = ContactManager.instance().getContactInfo(this.mNumber);
				this.mContactInfo = ciRet;
			}
			else {
				if(this.mContactInfo.isDirty()) {
					ciRet = ContactManager.instance().getContactInfo(this.mNumber);
					this.mContactInfo = ciRet;
				}
				else {
					ciRet = this.mContactInfo;
				}
			}
			return ciRet;
		}
		
		/**
		 * Contact name
		 */
		public final String getContactName() {
			// Falls back in order: the contact's name, but only if its contact id is nonzero and
			// the name is non-empty; then the provider's cached name; then "". The result is never
			// null, which compareContact relies on.
			ContactManager.ContactInfo ciTemp = getContactInfo();
			if(ciTemp != null) {
				if(ciTemp.mContactId != 0 && !TextUtils.isEmpty(ciTemp.mContactName)) {
					return ciTemp.mContactName;
				}
			}
			if(!TextUtils.isEmpty(this.mCacheName)) {
				return this.mCacheName;
			}
			return "";
		}
		
		/**
		 * Provider row id; processLogs compares it against mLastProcessedID, and the delete
		 * methods use it to remove the row.
		 */
		public final int mId;
		public final String mNumber;
		public final String mCacheName;
		/**
		 * Taken from the provider DATE column; buildCallLog orders and merges entries by this
		 * value.
		 */
		public final long mDateLong;
		public final int mDuration;
		public final int mDirection;
		public final int mType;
		
		protected ContactManager.ContactInfo mContactInfo;
		
	}

	/**
	 * Snapshot of the last query: its row count and its newest date. A count of -1 means there was
	 * no usable earlier query, so the next non-empty result always reloads.
	 */
	class QueryInfo {
	    public QueryInfo() {
	        mLastCount = -1;
	        mlLastDate = 0;
	    }

	    public int mLastCount;
	    public long mlLastDate;
	}

	/**
	 * sortBy selects a key and an order (0 to 7). Any other value makes every pair compare equal,
	 * as does a null on either side.
	 */
	public static class CallLogComparator implements Comparator<CallLogInfo> {
		private int mSortBy = 0;

		public CallLogComparator(int sortBy) {
			mSortBy = sortBy;
		}

		@Override
		public int compare(CallLogInfo lhs, CallLogInfo rhs) {
			if (lhs == null || rhs == null) {
				return 0;
			}
			// even values sort descending, odd values ascending
			switch (mSortBy) {
			case 0: // date
				// With -1, the entry with the later date returns -1 and so sorts first. For
				// example, dates 200 and 100 give -1, putting 200 ahead.
				return compareDate(lhs, rhs, -1);
			case 1:
				return compareDate(lhs, rhs, 1);
			case 2: // contact
				return compareContact(lhs, rhs, -1);
			case 3:
				return compareContact(lhs, rhs, 1);
			case 4: // direction
				return compareDirection(lhs, rhs, -1);
			case 5:
				return compareDirection(lhs, rhs, 1);
			case 6: // duration
				return compareDuration(lhs, rhs, -1);
			case 7:
				return compareDuration(lhs, rhs, 1);
			}
			return 0;
		}

		/**
		 * sortDescVal is returned when lhs has the larger value and its negation otherwise, so -1
		 * gives descending order and 1 ascending.
		 */
		protected int compareDate(CallLogInfo lhs, CallLogInfo rhs,
				int sortDescVal) {
			if (lhs.mDateLong == rhs.mDateLong) {
				return 0;
			} else {
				return lhs.mDateLong > rhs.mDateLong ? sortDescVal
						: -sortDescVal;
			}
		}

		/**
		 * An empty name falls back to the number. String.compareTo orders by UTF-16 code units and
		 * is case-sensitive, and multiplying by -1 reverses the order.
		 */
		protected int compareContact(CallLogInfo lhs, CallLogInfo rhs,
				int sortDescVal) {
			String lhsStr = lhs.getContactName();
			if (lhsStr.length() == 0) {
				lhsStr = lhs.mNumber;
			}

			String rhsStr = rhs.getContactName();
			if (rhsStr.length() == 0) {
				rhsStr = rhs.mNumber;
			}

			return lhsStr.compareTo(rhsStr) * sortDescVal;
		}

		protected int compareDirection(CallLogInfo lhs, CallLogInfo rhs,
				int sortDescVal) {
			if (lhs.mDirection == rhs.mDirection) {
				return 0;
			} else {
				return lhs.mDirection > rhs.mDirection ? sortDescVal
						: -sortDescVal;
			}
		}

		protected int compareDuration(CallLogInfo lhs, CallLogInfo rhs,
				int sortDescVal) {
			if (lhs.mDuration == rhs.mDuration) {
				return 0;
			} else {
				return lhs.mDuration > rhs.mDuration ? sortDescVal
						: -sortDescVal;
			}
		}
	}

	static LogManager sInstance;

	/**
	 * Creates the singleton lazily; the lock keeps concurrent first calls from building two
	 * instances.
	 */
	public static synchronized LogManager instance() {
		if (sInstance == null) {
			sInstance = new LogManager();
		}
		return sInstance;
	}

	/**
	 * Touches the RuleEngine, ContactManager and DbMonitor singletons so they exist before
	 * initialize calls into them.
	 */
	protected LogManager() {
		RuleEngine.instance();
		ContactManager.instance();
		DbMonitor.instance();
		
		initialize();
	}

	/**
	 * loadSettings must run first so that mLastProcessedID is restored before handleLogChanged may
	 * run rules. Passing false builds without sending the refresh broadcast. Always returns true.
	 */
	protected boolean initialize() {
		loadSettings();
		
		handleLogChanged(false);
		
		DbMonitor.instance().registerObserver(this, -1);
		
		LocalBroadcastManager.getInstance(CallLogApplication.getAppContext()).registerReceiver(mReceiver,
		      new IntentFilter("elvefen.setting.rule.state.changed"));
		
		return true;
	}
	
	/**
	 * Each source keeps its own QueryInfo, so the check for an unchanged source is tracked
	 * separately for the log and the history.
	 */
	final QueryInfo mLastQueryLog = new QueryInfo();
	final QueryInfo mLastQueryHist = new QueryInfo();
	/**
	 * Entries with an id at or below this value are never rule-checked. It is persisted under
	 * "elvefen.setting.logmanager.last.id".
	 */
	int mLastProcessedID = Integer.MAX_VALUE;
	/**
	 * Starts true so the first getAggregatedLog call builds the list.
	 */
	boolean mLogDirty = true;
	ArrayList<CallLogInfo> mCallLog = new ArrayList<CallLogInfo>();
	ArrayList<CallLogInfo> mCallHistLog = new ArrayList<CallLogInfo>();
	
	/**
	 * May be the very same list object as mCallLog or mCallHistLog when the other one is empty, so
	 * refilling that source in place also changes this list.
	 */
	ArrayList<CallLogInfo> mAggCallLog = new ArrayList<CallLogInfo>();
	
	/**
	 * Rebuilds only when dirty and returns a read-only view of the current list rather than a
	 * copy.
	 */
	public Collection<CallLogInfo> getAggregatedLog() {
		if(mLogDirty) {
			buildCallLog();
		}
		return Collections.unmodifiableCollection(mAggCallLog);
	}
	
	/**
	 * Does not rebuild. The list is newest-first, so the last element holds the oldest date;
	 * returns 0 when the list is empty.
	 */
	public long getFirstDate() {
		int nLastIdx = mAggCallLog.size();
		if(nLastIdx == 0) {
			return 0L;
		}
		return mAggCallLog.get(nLastIdx - 1).mDateLong;
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores the intent extras and reads the current enabled state from RuleEngine.
			if(intent.getAction() == "elvefen.setting.rule.state.changed") {
				onRuleProcessingEnabled(RuleEngine.instance().isRuleProcessingEnabled());
			}
		}
	};

	/**
	 * Enabling sets mLastProcessedID to the current maximum id, so existing entries are skipped
	 * and only later ones are rule-checked. The history maximum is tried first when the
	 * manufacturer code is 2; if it yields INVALID_LOG_ID, the CallLog maximum is used with a
	 * default of 0. Disabling sets Integer.MAX_VALUE, so no id can exceed it. The value is saved
	 * in both cases.
	 */
	protected void onRuleProcessingEnabled(boolean bEnabled) {
		if(bEnabled) {
			int nMaxId = INVALID_LOG_ID;
			if(DeviceInfo.getDeviceManufacturer() == 2) {
				nMaxId = (int)ContactUtils.GetMaxForColumn(Uri.parse(SamsungLogHistory.URI), SamsungLogHistory._ID, INVALID_LOG_ID);
			}
			if(nMaxId == INVALID_LOG_ID) {
				nMaxId = (int)ContactUtils.GetMaxForColumn(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID, 0);
			}				
            mLastProcessedID = nMaxId;
		}
		else {
			mLastProcessedID = Integer.MAX_VALUE;
		}
		saveLastLogID();
	}
	
	@Override
	public void onDataChange(int what) {
		// Tests the bits with values 2 and 4; either one set counts as a log change.
		if( (what & 6) != 0) { // DB Log change
			handleLogChanged(true);
		}
	}	

	/**
	 * Always marks the cache dirty. With no GUI registered it skips building and passes only
	 * entries with id > mLastProcessedID to the rules. When the id is Integer.MAX_VALUE,
	 * getLastCalls applies no filter, but processLogs then matches nothing.
	 */
	protected void handleLogChanged(boolean bReRun) {
		mLogDirty = true;
		if(!ComponentConnector.isGUIRegistered()) {
			if (RuleEngine.instance().isRuleProcessingEnabled()) {
				ArrayList<CallLogInfo> arrProcess = getLastCalls(mLastProcessedID);
				processLogs(arrProcess);
			}
		}
		else {
			
			// Build log.
			if(buildCallLog()) {
				// The refresh broadcast goes out only for change-driven runs, and only when
				// buildCallLog reports a rebuilt list.
				if(bReRun) {
					Context ctx = CallLogApplication.getAppContext();
					Intent bIntent = new Intent("elvefen.action.logmanager.refreshed");
					bIntent.putExtra("logmanager.change.type", 1);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(bIntent);
				}
			}
		}
	}
	
	/**
	 * Refreshes both logs, lets the rule engine process them and merges them by date into the aggregated log.
	 * @return true if the aggregated log was rebuilt
	 */
	protected boolean buildCallLog() {
		// Cleared before any query, so when an early return below leaves mAggCallLog untouched,
		// getAggregatedLog keeps returning the previous list until handleLogChanged marks it dirty
		// again.
		mLogDirty = false;
		// popolare due array soltanto
		boolean bHistRet = refreshHistoryCalls(this.mCallHistLog, this.mLastQueryHist, INVALID_LOG_ID);
		// If rules deleted any entry, the method returns false before merging and the aggregated
		// list stays as it was.
		if (bHistRet && processLogs(this.mCallHistLog) > 0) {
			return false;
		}
		boolean bLogRet = refreshLogCalls(this.mCallLog, this.mLastQueryLog, INVALID_LOG_ID);
		if (bLogRet && processLogs(this.mCallLog) > 0) {
			return false;
		}

		// Both sources are unchanged or failed. If only one reloaded, the other list keeps its
		// previous contents and the merge below uses them.
		if (!bLogRet && !bHistRet)
			return false;
		
		this.mAggCallLog = null;
		
		// When one source is empty, the other list object itself becomes the aggregated list, with
		// no copy.
		if(mCallLog.size() == 0 && mCallHistLog.size() == 0) {
			this.mAggCallLog = new ArrayList<LogManager.CallLogInfo>();
			return true;
		}else if(mCallLog.size() == 0) {
			this.mAggCallLog = mCallHistLog;
			return true;
		}else if(mCallHistLog.size() == 0) {
			this.mAggCallLog = mCallLog;
			return true;
		}
		
		this.mAggCallLog = new ArrayList<LogManager.CallLogInfo>();
			
		// Merges two newest-first lists into one newest-first list. Equal dates are treated as the
		// same call: the history entry is kept and the log entry skipped. For example, log
		// [300,100] and history [300,200] give 300 (from history), then 200, then the remaining
		// log 100, i.e. [300,200,100].
		int idxLog = 0;
		int	idxHist = 0;
		while (true) {
			if(idxLog >= mCallLog.size() || idxHist >= mCallHistLog.size()) {
				break;
			}
			CallLogInfo logLog = mCallLog.get(idxLog);
			CallLogInfo logLogHist = mCallHistLog.get(idxHist);
			if(logLogHist.mDateLong == logLog.mDateLong) {
				mAggCallLog.add(logLogHist);
				++idxLog;
				++idxHist;
			}
			else if(logLog.mDateLong > logLogHist.mDateLong) {
				mAggCallLog.add(logLog);
				++idxLog;
			}
			else if(logLogHist.mDateLong > logLog.mDateLong) {
				mAggCallLog.add(logLogHist);
				++idxHist;
			}			
		}
			
		if(idxLog == mCallLog.size() && idxHist == mCallHistLog.size()) {
			return true;
		}
		
		// One list is exhausted, so the rest of the other is appended in its existing order.
		if(idxLog == mCallLog.size()) {
			for(int nIdx = idxHist; nIdx < mCallHistLog.size(); ++nIdx) {
				mAggCallLog.add(mCallHistLog.get(nIdx));
			}
			return true;
		} else if(idxHist == mCallHistLog.size()) {
			for(int nIdx = idxLog; nIdx < mCallLog.size(); ++nIdx) {
				mAggCallLog.add(mCallLog.get(nIdx));
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true when the list was reloaded, or cleared because the query returned no rows.
	 * Returns false on a null cursor, an exception, or when the row count and newest date match
	 * qiParam; in that last case arrNewCalls keeps its contents. A nForceLastID of 57 adds the
	 * filter "(_id > 57)".
	 */
	protected boolean refreshLogCalls(ArrayList<CallLogInfo> arrNewCalls, QueryInfo qiParam, int nForceLastID) {
		boolean bNewLog = false;		

		Cursor callLogCursor = null;
		try {
			String[] projection = { CallLog.Calls._ID, CallLog.Calls.NUMBER,
					CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
					CallLog.Calls.DATE, CallLog.Calls.DURATION, };
			String sel = null;
			if(nForceLastID != INVALID_LOG_ID) {
				sel = "(" + CallLog.Calls._ID + " > " + nForceLastID + ")";
			}
			callLogCursor = CallLogApplication.getAppContext().getContentResolver()
					.query(CallLog.Calls.CONTENT_URI, projection, sel, null, CallLog.Calls.DATE + " DESC");
			// Resetting mLastCount to -1 makes the next successful query reload.
			if (callLogCursor == null) {
				arrNewCalls.clear();
				qiParam.mLastCount = -1;
				return false;
			}
			
			int nCount = callLogCursor.getCount();
			// Returns true so the caller rebuilds from the now-empty list.
			if (nCount == 0) {		
				arrNewCalls.clear();
				qiParam.mLastCount = -1;
				qiParam.mlLastDate = 0;
				return true;
			}
			
			bNewLog = true; // no errors.
			
			int nIdID = callLogCursor.getColumnIndex(CallLog.Calls._ID);
			int nIndNumber = callLogCursor.getColumnIndex(CallLog.Calls.NUMBER);
			int nIdName = callLogCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
			int nIdDate = callLogCursor.getColumnIndex(CallLog.Calls.DATE);
			int nIdDur = callLogCursor.getColumnIndex(CallLog.Calls.DURATION);
			int nIdType = callLogCursor.getColumnIndex(CallLog.Calls.TYPE);
			boolean bAddAndClear = true;
			while (callLogCursor.moveToNext()) {
				// Only the first row, which is the newest because of DATE DESC, is checked. The
				// early return happens before the list is cleared, and the finally block still
				// closes the cursor.
				if (bAddAndClear) {
					long lDate = callLogCursor.getLong(nIdDate);
					if(nCount == qiParam.mLastCount && lDate == qiParam.mlLastDate) {
						return false;
					}
					arrNewCalls.clear();
					qiParam.mLastCount = nCount;
					qiParam.mlLastDate = lDate;
					bAddAndClear = false;
				}
				
				// The TYPE column becomes the direction, and the type defaults to PHONE.
				CallLogInfo calllogTemp = new CallLogInfo(
						callLogCursor.getInt(nIdID),
						callLogCursor.getString(nIndNumber), callLogCursor
								.getString(nIdName), callLogCursor
								.getLong(nIdDate), callLogCursor
								.getInt(nIdDur), callLogCursor
								.getInt(nIdType));
				arrNewCalls.add(calllogTemp);
			}
		} catch (Exception eX) {
			bNewLog = false;
			ExceptionHandling.handleException(eX);
		} finally {
			if (callLogCursor != null) {
				callLogCursor.close();
			}
		}

		return bNewLog;		
	}
	
	/**
	 * Same contract as refreshLogCalls, but returns false at once without touching the list or
	 * QueryInfo when the manufacturer code is not 2.
	 */
	protected boolean refreshHistoryCalls(ArrayList<CallLogInfo> arrNewLogs, QueryInfo qiParam,
			int nForceLastID) {
		boolean bNewLog = false;
		
		if (DeviceInfo.getDeviceManufacturer() != 2) {
			return false;
		}
		
        Cursor callLogCursor = null;
        try {
            String[] projection = { SamsungLogHistory._ID, SamsungLogHistory.NUMBER, SamsungLogHistory.CACHED_NAME,
                    SamsungLogHistory.DATE, SamsungLogHistory.DURATION, SamsungLogHistory.TYPE,
                    SamsungLogHistory.LOGTYPE };
            String sel = null;
            if(nForceLastID != INVALID_LOG_ID) {
				sel = "(" + SamsungLogHistory._ID + " > " + nForceLastID + ")";
			}
            callLogCursor = CallLogApplication.getAppContext().getContentResolver().query(
                    Uri.parse(SamsungLogHistory.URI), projection, sel, null,
                    SamsungLogHistory.DATE + " DESC");
            if(callLogCursor == null) {
            	arrNewLogs.clear();
            	qiParam.mLastCount = -1;
            	return false;
            }
            
            int nCount = callLogCursor.getCount();
            if (nCount == 0) {		
				arrNewLogs.clear();
				qiParam.mLastCount = 0;
				qiParam.mlLastDate = 0;
				return true;
			}
            
            bNewLog = true; // no errors
            
            int nIdID = callLogCursor.getColumnIndex(SamsungLogHistory._ID);
			int nIndNumber = callLogCursor.getColumnIndex(SamsungLogHistory.NUMBER);
			int nIdName = callLogCursor.getColumnIndex(SamsungLogHistory.CACHED_NAME);
			int nIdDate = callLogCursor.getColumnIndex(SamsungLogHistory.DATE);
			int nIdDur = callLogCursor.getColumnIndex(SamsungLogHistory.DURATION);
			int nIdType = callLogCursor.getColumnIndex(SamsungLogHistory.TYPE);
			
			int nLogType = -1;
			int nIdLogType = callLogCursor.getColumnIndex(SamsungLogHistory.LOGTYPE);
			
			boolean bAddAndClear = true;
			// Rows whose LOGTYPE is not one of the four cases are skipped but still count in
			// nCount, which feeds the unchanged check.
			while (callLogCursor.moveToNext()) {
				if (bAddAndClear) {
					long lDate = callLogCursor.getLong(nIdDate);
					if(nCount == qiParam.mLastCount && lDate == qiParam.mlLastDate) {
						return false;
					}
					arrNewLogs.clear();
					qiParam.mLastCount = nCount;
					qiParam.mlLastDate = lDate;
					bAddAndClear = false;
				}
				nLogType = callLogCursor.getInt(nIdLogType);
				switch (nLogType) {
				case CallLogInfo.CallType.MMS:
				case CallLogInfo.CallType.SMS:
				case CallLogInfo.CallType.PHONE:
				case CallLogInfo.CallType.VIDEOPHONE:
					// TYPE becomes the direction and LOGTYPE the type, as in the log path.
					CallLogInfo calllogTemp = new CallLogInfo(
							callLogCursor.getInt(nIdID),
							callLogCursor.getString(nIndNumber), callLogCursor
									.getString(nIdName), callLogCursor
									.getLong(nIdDate), callLogCursor
									.getInt(nIdDur), callLogCursor
									.getInt(nIdType), nLogType);
					arrNewLogs.add(calllogTemp);
				}
			}
        }
        catch (Exception eX) {
        	bNewLog = false;
        	ExceptionHandling.handleException(eX);
        }
        finally {
        	if (callLogCursor != null) {
				callLogCursor.close();
			}
        }
        
		return bNewLog;		
	}
	
	/**
	 * Each call uses a fresh QueryInfo with count -1, so the unchanged check can never
	 * short-circuit. The CallLog is queried only when the history query returns false
	 * (manufacturer code not 2, null cursor, unchanged or error). An empty history result counts
	 * as true, so the CallLog is then not queried.
	 */
	protected ArrayList<CallLogInfo> getLastCalls(int nForceLastID) {
		ArrayList<CallLogInfo> arrRet = new ArrayList<CallLogInfo>();
		
		if(!refreshHistoryCalls(arrRet, new QueryInfo(), nForceLastID)) {
			refreshLogCalls(arrRet, new QueryInfo(), nForceLastID);
		}
		
		return arrRet;
	}
	
	protected void loadSettings() {
		SharedPreferences sharedPrefs = CallLogApplication.getAppContext().getSharedPreferences(
	            "elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
		
		// On the first run the default is the field's current value, Integer.MAX_VALUE, so nothing
		// is rule-checked until rules are enabled.
		mLastProcessedID = sharedPrefs.getInt(
				"elvefen.setting.logmanager.last.id", this.mLastProcessedID);
		// A stored negative id is recomputed through onRuleProcessingEnabled, but only while rule
		// processing is enabled.
		if(mLastProcessedID < 0) {
			if(RuleEngine.instance().isRuleProcessingEnabled()) {
				this.onRuleProcessingEnabled(true);
			}
		}
	}

	protected void saveLastLogID() {
		SharedPreferences sharedPrefs = CallLogApplication.getAppContext().getSharedPreferences(
	            "elvefen.calllogmanager.settings", Context.MODE_PRIVATE);
		
		// commit writes synchronously before returning.
		sharedPrefs
				.edit()
				.putInt("elvefen.setting.logmanager.last.id",
						this.mLastProcessedID).commit();
	}

	/**
	 * Returns the number of rows deleted; 0 when rules are disabled or the list is null or empty.
	 * nMaxProcessed is a snapshot, so raising mLastProcessedID inside the loop does not change
	 * which entries are checked. Matches are deleted and do not raise the id. Example: last id 10,
	 * entries 13 (no match), 12 (match), 11 (no match) delete row 12 and leave mLastProcessedID at
	 * 13.
	 */
	protected int processLogs(ArrayList<CallLogInfo> arrCalls) {
		int nDeleted = 0;
		if (RuleEngine.instance().isRuleProcessingEnabled() && arrCalls != null && arrCalls.size() != 0) {
			ArrayList<Integer> arrDelete = new ArrayList<Integer>();
			int nMaxProcessed = mLastProcessedID;
			boolean bWasChanged = false;
			
			ArrayList<CallLogInfo> dbSavedLogs = null;
			if(RuleEngine.instance().isKeepAutoDeleteLogs()) {
				dbSavedLogs = new ArrayList<CallLogInfo>();
			}
			
			for (CallLogInfo logCall : arrCalls) {
				if(logCall.mId > nMaxProcessed) {
					bWasChanged = true;
					if(RuleEngine.instance().isMatch(logCall)) {
						arrDelete.add(logCall.mId);
						if(dbSavedLogs != null) {
							dbSavedLogs.add(logCall);
						}
					}
					else {
						if(mLastProcessedID < logCall.mId)
                            mLastProcessedID = logCall.mId;
					}
				}
			}
			
			// dbSavedLogs is non-null only when this same setting was true above.
			if(RuleEngine.instance().isKeepAutoDeleteLogs()) {
				dbSaveLogs(dbSavedLogs);
			}
			
			nDeleted = actionDeleteLogs(arrDelete);
			
			// Saved only when at least one entry was newer than the snapshot.
			if(bWasChanged) {
				saveLastLogID();
			}
		}
		return nDeleted;
	}
	
	/**
	 * Inserts one row into the platform CallLog. numberType is optional. raw_contact_id is used
	 * only for manufacturer code 1, and if that insert throws, it is retried without the column.
	 * Returns true once an insert call returns without throwing; the returned Uri is not checked.
	 */
	public boolean insertFakeCallLog(String number, String cachedName,
            long timeStamp, int duration, int logType, Integer raw_contact_id, Integer numberType) {
        boolean bRet = false;
        try {
            ContentValues cenVal = new ContentValues();
            cenVal.put(CallLog.Calls.NUMBER, number);
            cenVal.put(CallLog.Calls.CACHED_NAME, cachedName);
            cenVal.put(CallLog.Calls.DATE, timeStamp);
            cenVal.put(CallLog.Calls.DURATION, duration);
            cenVal.put(CallLog.Calls.TYPE, logType);
            if(numberType != null) {
                cenVal.put(CallLog.Calls.NUMBER_TYPE, numberType);
            }
            
            boolean bHasRawContact = false;
            if (raw_contact_id != null) {
    			if (DeviceInfo.getDeviceManufacturer() == 1) {
    				cenVal.put(HtcCallLog_RAW_CONTACT_ID, raw_contact_id);
    				bHasRawContact = true;
    			}
    		}

    		if (bHasRawContact) {
    			try {
    				CallLogApplication.getAppContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, cenVal);
    				bRet = true;
    			} catch (Exception exX) {
    				ExceptionHandling.handleException(exX);
    				// failed with raw contact !!!
    				cenVal.remove(HtcCallLog_RAW_CONTACT_ID);
    				bHasRawContact = false;
    			}
    		}

    		if (!bHasRawContact) {
    			CallLogApplication.getAppContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, cenVal);
    			bRet = true;
    		}
                        
        }
        catch(Exception X) {
            ExceptionHandling.handleException(X);
        }
        return bRet;
    }

	/**
	 * With a manufacturer code other than 2, nothing is inserted and the method returns true.
	 * Otherwise it inserts a zero-duration row into CallLog, then updates the history row with the
	 * same id to set LOGTYPE to SMS. It returns true if the update changed at least one row, or if
	 * the insert returned null. An exception gives false.
	 */
	public boolean insertSmsLog(String number, String name, long timeStamp,
			int callType) {
		boolean bRet = false;
		try {
			Context ctx = CallLogApplication.getAppContext();
			if(DeviceInfo.getDeviceManufacturer() != 2) {
				bRet = true;
			}
			else { // Samsung.
				ContentValues logVal = new ContentValues();
				logVal.put(CallLog.Calls.NUMBER, number);
				logVal.put(CallLog.Calls.CACHED_NAME, name);
				logVal.put(CallLog.Calls.DATE, timeStamp);
				logVal.put(CallLog.Calls.DURATION, 0);
				logVal.put(CallLog.Calls.TYPE, callType);
				Uri uri_Backup = ctx.getContentResolver().insert(CallLog.Calls.CONTENT_URI, logVal);
				if(uri_Backup != null) { // Update the backup logs for samsung
					// parseId reads the trailing numeric path segment of the returned Uri as the
					// new row id.
					long idInserted = ContentUris.parseId(uri_Backup);
					ContentValues logUpdateVal = new ContentValues();
					logUpdateVal.put(SamsungLogHistory.LOGTYPE, CallLogInfo.CallType.SMS);
					String where_clause = SamsungLogHistory._ID + " = " + String.valueOf(idInserted);
					bRet = ctx.getContentResolver().update(Uri.parse(SamsungLogHistory.URI), logUpdateVal,
							where_clause, null) > 0;
				}
				else {
					bRet = true; // who knows.
				}
			}
		}
		catch(Exception Xe) {
			ExceptionHandling.handleException(Xe);
		}
		return bRet;
	}
	
	/**
	 * Builds one placeholder per id, so ids [4,9] give "_id IN (?,?)" with arguments {"4","9"}.
	 * For manufacturer code 2 it deletes from the history provider first and then from CallLog,
	 * adding both counts, so a row present in both may be counted twice. An exception from either
	 * delete is ignored, and that provider adds nothing to the total.
	 */
	public int actionDeleteLogs(Collection<Integer> arrLogs) {
		Context ctx = CallLogApplication.getAppContext();
		int nTotalDeleted = 0;
		
		if(arrLogs == null) {
			return nTotalDeleted;
		}
		int nCount = arrLogs.size();
		if(nCount == 0) {
			return nTotalDeleted;
		}
		
		StringBuilder quesString = new StringBuilder();
		String[] srDelete = new String[nCount];
		int nIdx = 0;
		for(int iTemp : arrLogs) {
			if(nIdx > 0) {
				quesString.append(",");
			}
			quesString.append("?");
			srDelete[nIdx++] = String.valueOf(iTemp);
		}
		
		if(DeviceInfo.getDeviceManufacturer() == 2) {
			try {
				nTotalDeleted = ctx.getContentResolver().delete(
						Uri.parse(SamsungLogHistory.URI), 
						String.format("%s IN (%s)", CallLog.Calls._ID, quesString),
						srDelete);
			}
			catch(Exception eX) { }
		}
		
		// works for log (overlap with samsung probably).
		try {
			nTotalDeleted += ctx.getContentResolver().delete(
					CallLog.Calls.CONTENT_URI, 
					String.format("%s IN (%s)", CallLog.Calls._ID, quesString),
					srDelete);
		}
		catch(Exception eX) { }
		return nTotalDeleted;
	}
	
	/**
	 * The CallLog delete runs only when the history delete, tried only for manufacturer code 2,
	 * removed nothing or threw. Returns true if either delete removed a row.
	 */
	public boolean actionDeleteLog(int nId) {
		Context ctx = CallLogApplication.getAppContext();
		boolean bRet = false;
		int nTotalDeleted = 0;
		if(DeviceInfo.getDeviceManufacturer() == 2) {
			try {
				nTotalDeleted = ctx.getContentResolver().delete(
						Uri.parse(SamsungLogHistory.URI), 
						String.format("%s = ?", CallLog.Calls._ID),
						new String[] { String.valueOf(nId) });
				bRet = nTotalDeleted > 0;
			}
			catch(Exception eX) { }
		}
		
		// works for log (overlap with samsung probably).
		if(!bRet) {
			try {
				nTotalDeleted += ctx.getContentResolver().delete(
						CallLog.Calls.CONTENT_URI, 
						String.format("%s = ?", CallLog.Calls._ID),
						new String[] { String.valueOf(nId) });
				bRet = nTotalDeleted > 0;
			}
			catch(Exception eX) { }
		}

		
		return bRet;
	}
	
	/**
	 * Skips SMS entries whose direction SMSManager already processes (incoming or outgoing), and
	 * saves each other entry through DBManager. A missing contact is stored with contact id 0.
	 * Returns false for a null or empty list. An exception stops the loop, leaving earlier entries
	 * saved, and returns false.
	 */
	public boolean dbSaveLogs(ArrayList<CallLogInfo> arrSave) {
		boolean bRet = false;
		try {
			if(arrSave != null && arrSave.size() != 0) {
				for(CallLogInfo logCall : arrSave) {
					
					if(logCall.mType == CallLogInfo.CallType.SMS && 
							( (logCall.mDirection == CallLogInfo.CallDirection.INCOMING && SMSManager.instance().hasProcessIncoming()) || 
							(logCall.mDirection == CallLogInfo.CallDirection.OUTGOING && SMSManager.instance().hasProcessOutgoing()) ) ) {
						continue;
					}
					
					ContactManager.ContactInfo ciTemp = logCall.getContactInfo();
					AutoDeleteLog adlNew = new AutoDeleteLog(Integer.MAX_VALUE, logCall.mId, 
							logCall.mType, logCall.mNumber, 
							ciTemp != null ? ciTemp.mContactId : 0,
							logCall.getContactName(), logCall.mDateLong, 
							logCall.mDuration, logCall.mDirection, null);
					DBManager.instance().addAutoDeleteLog(adlNew, true);
				}
				bRet = true;
			}
		}
		catch(Exception Xe) { ExceptionHandling.handleException(Xe); }
		return bRet;
	}
}
