/*
 * Reads, merges, inserts and deletes entries in the platform call log and, on devices reporting
 * manufacturer code 2, in an extra history provider, converting between provider column values and
 * LogInfo codes. One shared instance, created through instance(), registers with DBMonitor. Each
 * matching change notification runs auto-delete and then, unless changes are being skipped, marks
 * the data dirty and starts log synchronization. Auto-delete keeps a baseline ID in
 * mLastProcessedID, persisted under a preference key and recomputed whenever a local rule-state
 * broadcast arrives. Entries above the baseline are checked against RuleEngine, and matches are
 * deleted in chunks and optionally recorded in DBManager.
 */
package com.elvefen.calllog.manager;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.action.AsyncAction;
import com.elvefen.calllog.autodelete.DBManager;
import com.elvefen.calllog.autodelete.RuleEngine;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.DeviceInfo;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ModulesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CallLogManager implements DBMonitor.DataChangeCallback {
	/**
	 * Same value as the no-baseline state of mLastProcessedID; both query builders ignore a
	 * minimum ID equal to it.
	 */
	public static final int INVALID_LOG_ID = Integer.MAX_VALUE;
	/**
	 * Maximum number of IDs bound in one delete statement; actionDeleteLogs splits larger sets,
	 * e.g. 1200 IDs become chunks of 500, 500 and 200.
	 */
	public static final int DELETE_CHUNK_SIZE = 500;

	public static final class CallDirection {
		// Based in CallLog.Calls.TYPE column values
		public static final int INCOMING = 1;
		public static final int OUTGOING = 2;
		public static final int MISSED = 3;
		public static final int REJECTED_VOICEMAIL = 4;
		public static final int REJECTED = 5;
		public static final int REJECTED_REFUSEDLIST = 6;

		/**
		 * Maps provider direction codes to LogInfo codes 0 to 3; every value other than 1, 2 or 3,
		 * including the rejected kinds 4 to 6, collapses to 3.
		 */
		public static int toLogDirection(int callDirection) {
			switch (callDirection) {
				case INCOMING:
					return 0;
				case OUTGOING:
					return 1;
				case MISSED:
					return 2;
				default:
					return 3;
			}
		}


		/**
		 * Inverse of toLogDirection but lossy: 3 and any unknown code come back as REJECTED (5),
		 * so REJECTED_VOICEMAIL (4) round-trips to 5.
		 */
		public static int fromLogDirection(int logDirection) {
			switch (logDirection) {
				case 0:
					return INCOMING;
				case 1:
					return OUTGOING;
				case 2:
					return MISSED;
				default:
					return REJECTED;
			}
		}
	}

	public static final class CallType {
		// Based in SamsungLogHistory.LOGTYPE column values
		// For Samsung only
		public static final int PHONE = 100;
		public static final int MMS = 200;
		public static final int SMS = 300;
		public static final int EMAIL = 400;
		public static final int VIDEOPHONE = 500;


		/**
		 * Maps logtype column values to LogInfo type codes: PHONE 0, VIDEOPHONE 1, SMS 2, MMS 3,
		 * EMAIL 4; an unknown value is treated like PHONE.
		 */
		public static int toLogType(int callType) {
			int result;
			switch (callType) {
				case PHONE:
					result = 0;
					break;
				case SMS:
					result = 2;
					break;
				case MMS:
					result = 3;
					break;
				case EMAIL:
					result = 4;
					break;
				case VIDEOPHONE:
					result = 1;
					break;
				default:
					result = 0;
					break;
			}

			return result;
		}

		/**
		 * Inverse of toLogType for codes 0 to 4; any other code yields PHONE, so code 0 and
		 * unknown codes write the same value.
		 */
		public static int fromLogType(int logType) {
			int result;
			switch (logType) {

				case 2:
					result = SMS;
					break;
				case 3:
					result = MMS;
					break;
				case 4:
					result = EMAIL;
					break;
				case 1:
					result = VIDEOPHONE;
					break;
				default:
					result = PHONE;
					break;
			}

			return result;
		}
	}


	/**
	 * Column names and URI of the history provider, queried only when the manufacturer code is 2.
	 */
	protected static final class SamsungLogHistory {
		public static final String URI = "content://logs/historys";
		public static final String _ID = "_id";
		public static final String NUMBER = "number";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String TYPE = "type";
		public static final String LOGTYPE = "logtype";
		public static final String CACHED_NAME = "name";

	}

	/**
	 * Row read from either provider before conversion to LogInfo; mDirection holds the raw TYPE
	 * column and mType the logtype value.
	 */
	protected static class CallLogInfo {
		public final int mId;
		public final String mNumber;
		public final long mDate;
		public final int mDuration;
		public final int mDirection;
		public final int mType;

		public CallLogInfo(int id, String number, long date, int duration, int direction, int type) {
			super();
			mId = id;
			mNumber = number;
			mDate = date;
			mDuration = duration;
			mDirection = direction;
			mType = type;
		}

	}

	// static
	private static String HtcCallLog_RAW_CONTACT_ID = "raw_contact_id";


	static CallLogManager sInstance;

	// dirty checking
	private boolean mDirty = true;
	private AtomicBoolean mSkipChanges = new AtomicBoolean(false);

	// autodelete
	BroadcastReceiver mReceiverAutodelte =
			new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Recomputes or clears the auto-delete baseline from the current rule state
					// each time the rule-state broadcast arrives.
					if ("elvefen.setting.rule.state.changed".equals(intent.getAction())) {
						onRuleProcessingEnabled(RuleEngine.instance().isRuleProcessingEnabled());
					}
				}
			};
	/**
	 * ID of the newest entry already accepted by auto-delete; only entries with a larger ID are
	 * checked. Integer.MAX_VALUE means no baseline, so no entry can be larger.
	 */
	int mLastProcessedID = Integer.MAX_VALUE;


	// Protected constructor
	protected CallLogManager() {
		// Runs before registering with DBMonitor, so the baseline is loaded before any change
		// notification can reach processAutoDelete.
		initializeAutoDelete();

		ContactManager.instance();
		DBMonitor.instance();
		// Registers for mask 6; onDataChange applies the same bit test to the masks it receives.
		DBMonitor.instance().registerObserver(this, 6);
	}

	/**
	 * Returns entries dated after minDate or with an ID above minID from both providers, merged by
	 * ascending date and converted to LogInfo. A zero bound, or a minID of Integer.MAX_VALUE, adds
	 * no condition, and with no condition every row is returned.
	 */
	public final ArrayList<LogInfo> getNewLogs(long minDate, int minID) {
		ArrayList<CallLogInfo> arrLogs = getLogCalls(minDate, minID);
		ArrayList<CallLogInfo> arrHistory = getHistoryCalls(minDate, minID);

		ArrayList<CallLogInfo> mergedLogs;
		// When one list is empty the other is already date-ordered and is used as is, so only the
		// both-non-empty case needs the merge.
		boolean bNeedsMerge = false;
		if (0 == arrLogs.size()) {
			if (0 == arrHistory.size()) {
				mergedLogs = new ArrayList<CallLogInfo>();
			} else {
				mergedLogs = arrHistory;
			}
		} else {
			if (0 == arrHistory.size()) {
				mergedLogs = arrLogs;
			} else {
				mergedLogs = new ArrayList<CallLogInfo>();
				bNeedsMerge = true;
			}
		}

		// Two-pointer merge of the two date-ordered lists. On equal dates only the history entry
		// is kept and both indexes advance, e.g. log dates [10, 30] and history [20, 30] give 10
		// (log), 20 (history), 30 (history).
		if (bNeedsMerge) {
			int nHistIdx = 0;
			int nLogIdx = 0;
			while (true) {
				if (nLogIdx < arrLogs.size() && nHistIdx < arrHistory.size()) {
					CallLogInfo cliLog = arrLogs.get(nLogIdx);
					CallLogInfo cliHist = arrHistory.get(nHistIdx);
					if (cliHist.mDate == cliLog.mDate) {
						++nHistIdx;
						mergedLogs.add(cliHist);
						++nLogIdx;
						continue;
					}

					if (cliLog.mDate < cliHist.mDate) {
						mergedLogs.add(cliLog);
						++nLogIdx;
						continue;
					}

					if (cliHist.mDate < cliLog.mDate) {
						mergedLogs.add(cliHist);
						++nHistIdx;
						continue;
					}
				}
				// Reached when a comparison branch did not continue or one list ran out; the
				// remaining tail of the other list is appended in order.
				if ((nLogIdx == arrLogs.size()) && (nHistIdx == arrHistory.size())) {
					// Nothing else to do
					break;
				}
				if (nLogIdx == arrLogs.size()) {
					// copy rest of items from history
					for (int i = nHistIdx; i < arrHistory.size(); i++) {
						mergedLogs.add(arrHistory.get(i));
					}
					break;
				}
				if (nHistIdx == arrHistory.size()) {
					// copy rest of items from log
					for (int i = nLogIdx; i < arrLogs.size(); i++) {
						mergedLogs.add(arrLogs.get(i));
					}
					break;
				}
			}
		}

		ArrayList<LogInfo> arrRet = new ArrayList<LogInfo>();
		for (CallLogInfo cli : mergedLogs) {
			// The provider row ID becomes the LogInfo's original ID, which processAutoDelete
			// compares with the baseline and passes to actionDeleteLogs.
			LogInfo logInfo = new LogInfo(0, cli.mId, LogInfo.getNumberPrivate(cli.mNumber),
					cli.mDate, cli.mDuration, CallDirection.toLogDirection(cli.mDirection), CallType.toLogType(cli.mType));
			arrRet.add(logInfo);
		}
		return arrRet;

	}


	/**
	 * Reads call log rows in ascending date order. On a null or empty cursor or an exception the
	 * rows read so far are returned, possibly none, and the cursor is closed in finally.
	 */
	private ArrayList<CallLogInfo> getLogCalls(long minDate, int minID) {
		ArrayList<CallLogInfo> arrRet = new ArrayList<CallLogInfo>();
		Cursor curLogs = null;
		try {
			String[] cols = {
					CallLog.Calls._ID,
					CallLog.Calls.NUMBER,
					CallLog.Calls.TYPE,
					CallLog.Calls.DATE,
					CallLog.Calls.DURATION,
			};
			String selection = null;
			// Bounds are joined with OR, e.g. minDate 1000 and minID 42 give "(date > 1000) OR
			// (_id > 42)", so a row qualifies by either bound.
			if (minDate > 0) {
				selection = "(" + CallLog.Calls.DATE + " > " + minDate + ")";
			}
			if (minID > 0 && minID != Integer.MAX_VALUE) {
				if (selection == null) {
					selection = "";
				} else {
					selection += " OR ";
				}
				selection += "(" + CallLog.Calls._ID + " > " + minID + ")";
			}

			ContentResolver cr = AppContext.getAppContext().getContentResolver();
			curLogs = cr.query(CallLog.Calls.CONTENT_URI, cols, selection, null, CallLog.Calls.DATE + " ASC");
			if (curLogs == null || curLogs.getCount() == 0) {
				// Earily exit
				return arrRet;
			}

			int indexId = curLogs.getColumnIndex(CallLog.Calls._ID);
			int indexNumber = curLogs.getColumnIndex(CallLog.Calls.NUMBER);
			int indexDate = curLogs.getColumnIndex(CallLog.Calls.DATE);
			int indexDuration = curLogs.getColumnIndex(CallLog.Calls.DURATION);
			int indexType = curLogs.getColumnIndex(CallLog.Calls.TYPE);

			while (curLogs.moveToNext()) {
				// The TYPE column fills the direction argument, and every row is tagged PHONE
				// because this provider has no logtype column.
				arrRet.add(new CallLogInfo(
						curLogs.getInt(indexId),
						curLogs.getString(indexNumber),
						curLogs.getLong(indexDate),
						curLogs.getInt(indexDuration),
						curLogs.getInt(indexType),
						CallType.PHONE
				));
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		} finally {
			CloseableUtil.cursorClose(curLogs);
		}

		return arrRet;
	}

	/**
	 * Same query shape as getLogCalls against the history provider; for any manufacturer code
	 * other than 2 an empty list is returned without a query.
	 */
	private ArrayList<CallLogInfo> getHistoryCalls(long minDate, int minID) {
		ArrayList<CallLogInfo> arrRet = new ArrayList<CallLogInfo>();
		Cursor curLogs = null;

		int nDeviceManufacturer = DeviceInfo.getDeviceManufacturer();
		// Samsung only
		if (nDeviceManufacturer == 2) {
			try {
				String[] cols = {
						SamsungLogHistory._ID,
						SamsungLogHistory.NUMBER,
						SamsungLogHistory.DATE,
						SamsungLogHistory.DURATION,
						SamsungLogHistory.TYPE,
						SamsungLogHistory.LOGTYPE,
				};
				String selection = null;
				if (minDate > 0) {
					selection = "(" + SamsungLogHistory.DATE + " > " + minDate + ")";
				}
				if (minID > 0 && minID != Integer.MAX_VALUE) {
					if (selection == null) {
						selection = "";
					} else {
						selection += " OR ";
					}
					selection += "(" + SamsungLogHistory._ID + " > " + minID + ")";
				}


				ContentResolver cr = AppContext.getAppContext().getContentResolver();
				curLogs = cr.query(Uri.parse(SamsungLogHistory.URI), cols, selection, null, SamsungLogHistory.DATE + " ASC");
				if (curLogs == null || curLogs.getCount() == 0) {
					// Earily exit
					return arrRet;
				}


				int indexId = curLogs.getColumnIndex(SamsungLogHistory._ID);
				int indexNumber = curLogs.getColumnIndex(SamsungLogHistory.NUMBER);
				int indexDate = curLogs.getColumnIndex(SamsungLogHistory.DATE);
				int indexDuration = curLogs.getColumnIndex(SamsungLogHistory.DURATION);
				int indexType = curLogs.getColumnIndex(SamsungLogHistory.TYPE);
				int indexLogType = curLogs.getColumnIndex(SamsungLogHistory.LOGTYPE);

				while (curLogs.moveToNext()) {
					int logType = curLogs.getInt(indexLogType);
					// Keeps PHONE, VIDEOPHONE, SMS and MMS rows; EMAIL and any other logtype are
					// skipped.
					if (logType == CallType.MMS || logType == CallType.SMS ||
							logType == CallType.PHONE || logType == CallType.VIDEOPHONE) {
						arrRet.add(new CallLogInfo(
								curLogs.getInt(indexId),
								curLogs.getString(indexNumber),
								curLogs.getLong(indexDate),
								curLogs.getInt(indexDuration),
								curLogs.getInt(indexType),
								logType
						));
					}
				}

			} catch (Exception ex) {
				ExceptionHandling.handleException(ex);
			} finally {
				CloseableUtil.cursorClose(curLogs);
			}
		}

		return arrRet;
	}


	/**
	 * Deletes the given IDs from the call log, and first from the history provider when the
	 * manufacturer code is 2, and returns the summed row counts of all delete calls. A failing
	 * delete is reported and the remaining deletes still run; null or empty input returns 0.
	 */
	public int actionDeleteLogs(Collection<Integer> arrLogIDs) {
		int nDeleted = 0;
		Context context = AppContext.getAppContext();
		if (arrLogIDs != null) {
			int nCount = arrLogIDs.size();
			if (nCount != 0) {
				// Copied into a list so subList can slice each chunk.
				ArrayList<Integer> arrIDs = new ArrayList<Integer>(arrLogIDs);
				for (int nStart = 0; nStart < nCount; nStart += DELETE_CHUNK_SIZE) {
					int nChunk = Math.min(DELETE_CHUNK_SIZE, nCount - nStart);
					StringBuilder sbWhere = new StringBuilder();
					String[] args = new String[nChunk];
					int i = 0;
					// Builds one placeholder per ID, e.g. IDs 7, 9, 12 give "?,?,?" with args "7",
					// "9", "12", so IDs are bound rather than concatenated into the clause.
					for (int nLogID : arrIDs.subList(nStart, nStart + nChunk)) {
						if (i > 0) {
							sbWhere.append(",");
						}
						sbWhere.append("?");

						args[i] = String.valueOf(nLogID);
						i++;
					}

					// Samsung: delete from the log history before the call log
					if (DeviceInfo.getDeviceManufacturer() == 2) {
						try {
							nDeleted += context.getContentResolver().delete(Uri.parse(SamsungLogHistory.URI),
									String.format("%s IN (%s)", SamsungLogHistory._ID, sbWhere),
									args);
						} catch (Exception ex) {
							ExceptionHandling.handleException(ex);
						}

					}
					try {
						nDeleted += context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
								String.format("%s IN (%s)", CallLog.Calls._ID, sbWhere),
								args);
					} catch (Exception ex) {
						ExceptionHandling.handleException(ex);
					}
				}
			}
		}

		return nDeleted;
	}

	/**
	 * Updates the logtype field of an inserted entry (Samsung only).
	 *
	 * @param callLogId   - log entry ID
	 * @param callLogType - log entry type
	 */
	protected static final boolean updateLogTypeInserted(long callLogId, int callLogType) {
		boolean bRet = false;
		try {
			if (DeviceInfo.getDeviceManufacturer() == 2) {
				ContentValues values = new ContentValues();
				// Converts the LogInfo type code back to the column value, e.g. code 2 becomes SMS
				// (300).
				values.put(SamsungLogHistory.LOGTYPE, CallType.fromLogType(callLogType));
				String uriWhere = SamsungLogHistory._ID + " = " + String.valueOf(callLogId);
				Context appContext = AppContext.getAppContext();
				int nUpdated = appContext.getContentResolver().update(Uri.parse(SamsungLogHistory.URI), values, uriWhere, null);
				// True only when at least one row changed; other manufacturers and errors return
				// false.
				if (nUpdated > 0) {
					bRet = true;
				}
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		return bRet;
	}

	/**
	 * Inserts one entry into the call log and returns its new row ID, or -1 when the insert gives
	 * no URI or any step throws.
	 */
	public static int insertCallLog(LogInfo logInfo) {
		try {
			Context ctx = AppContext.getAppContext();
			ContentResolver cr = ctx.getContentResolver();
			ContactInfo ci = logInfo.getContactInfo();
			ContentValues values = new ContentValues();

			values.put(CallLog.Calls.NUMBER, logInfo.mNumber);
			// A cached name is written only for a matched contact, i.e. a non-zero contact ID.
			if (ci.mContactId != 0) {
				values.put(CallLog.Calls.CACHED_NAME, ci.mContactName);
			}
			values.put(CallLog.Calls.DATE, logInfo.mDate);
			values.put(CallLog.Calls.DURATION, logInfo.mDuration);
			values.put(CallLog.Calls.TYPE, CallDirection.fromLogDirection(logInfo.mDirection));

			Uri logUri = null;
			// HTC: try to insert with the raw contact id first
			if (DeviceInfo.getDeviceManufacturer() == 1 && ci.mRawContactId != -1) {
				values.put(HtcCallLog_RAW_CONTACT_ID, ci.mRawContactId);

				int nNumberType = ci.getNumberType(logInfo.mNumber);
				if (nNumberType != -1) {
					values.put(CallLog.Calls.CACHED_NUMBER_TYPE, nNumberType);
				}

				try {
					logUri = cr.insert(CallLog.Calls.CONTENT_URI, values);
				} catch (Exception ex) {
					ExceptionHandling.handleException(ex);
					logUri = null;
				}

				// Removed even after a successful insert, so a fallback insert never sends this
				// column.
				values.remove(HtcCallLog_RAW_CONTACT_ID);
			}

			int nLogID = -1;
			if (logUri == null) {
				// standard insert
				logUri = cr.insert(CallLog.Calls.CONTENT_URI, values);
			}
			if (logUri != null) {
				// parseId returns a long; the value is narrowed to int for the return.
				nLogID = (int) ContentUris.parseId(logUri);
				if ((nLogID >= 0) && (DeviceInfo.getDeviceManufacturer() == 2)) {
					// update Samsung log type only if required
					if (logInfo.mType != 0) {
						updateLogTypeInserted(nLogID, logInfo.mType);
					}
				}
			}

			return nLogID;
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		return -1;
	}

	@Override
	public void onDataChange(int mask) {
		// Determine should this observer handle the notification
		if ((mask & 6) != 0) {
			handleLogChanged();
		}
	}

	/**
	 * Auto-delete runs first, so its own deletions are already made before the dirty flag is set
	 * and synchronization starts.
	 */
	protected void handleLogChanged() {
		if (ModulesUtil.instance().hasAutoDelete()) {
			if (RuleEngine.instance().isRuleProcessingEnabled()) {
				processAutoDelete();
			}
		}


		// add call log updated events only when synchronization is not running
		if (!mSkipChanges.get()) {
			setIsDirty(true);
			AsyncAction.synchronizeLogs();
		}
	}


	public boolean getIsDirty() {
		return mDirty;
	}

	public void setIsDirty(boolean dirty) {
		mDirty = dirty;
	}

	public void setSkipChanges() {
		mSkipChanges.set(true);
	}

	public void releaseSkipChanges() {
		mSkipChanges.set(false);
	}

	/**
	 * Loads the stored baseline, defaulting to Integer.MAX_VALUE (none); a negative stored value
	 * while rules are enabled is replaced by the current highest ID. Then starts listening for
	 * rule-state broadcasts.
	 */
	protected void initializeAutoDelete() {
		// Load last processed ID from prefs
		mLastProcessedID = AppPrefereces.getIntPref("elvefen.setting.logmanager.last.id", mLastProcessedID);

		if (mLastProcessedID < 0) {
			if (RuleEngine.instance().isRuleProcessingEnabled()) {
				// invalid stored ID - start from now
				onRuleProcessingEnabled(true);
			}
		}
		LocalBroadcastManager.getInstance(AppContext.getAppContext()).registerReceiver(mReceiverAutodelte,
				new IntentFilter("elvefen.setting.rule.state.changed"));
	}

	/**
	 * Enabling sets the baseline to the current highest ID, so only calls logged afterwards are
	 * checked against the rules. On manufacturer 2 the history table is tried first, and the call
	 * log is used if that gives no row. If both are empty the baseline is 0, so every call logged
	 * afterwards is checked.
	 * Disabling clears the baseline.
	 */
	protected void onRuleProcessingEnabled(boolean bEnabled) {
		if (bEnabled) {
			int nMaxID = Integer.MAX_VALUE;
			if (DeviceInfo.getDeviceManufacturer() == 2) {
				nMaxID = getMaxId(true, Integer.MAX_VALUE);
			}

			if (nMaxID == Integer.MAX_VALUE) {
				nMaxID = getMaxId(false, 0);
			}

			mLastProcessedID = nMaxID;
		} else {
			mLastProcessedID = Integer.MAX_VALUE;
		}

		// Persisted under the same key initializeAutoDelete reads, so the baseline survives a new
		// instance.
		AppPrefereces.setIntPref("elvefen.setting.logmanager.last.id", mLastProcessedID);
	}

	/**
	 * Checks entries with IDs above the baseline against the rules. Matches are collected for
	 * deletion; non-matches raise the baseline to their ID, so a matched entry never raises it.
	 */
	protected void processAutoDelete() {
		if (ModulesUtil.instance().hasAutoDelete()) {
			if (RuleEngine.instance().isRuleProcessingEnabled()) {
				// minDate 0 leaves only the ID bound; with a baseline of 0 no condition is added
				// and every row comes back, but the ID check below still filters.
				ArrayList<LogInfo> arrMerged = getNewLogs(0, mLastProcessedID);
				if (arrMerged != null && arrMerged.size() != 0) {
					ArrayList<Integer> arrDelete = new ArrayList<Integer>();
					// The loop compares against the baseline as it was on entry, because rows
					// arrive in date order and IDs need not rise with date; raising
					// mLastProcessedID mid-loop must not skip a later lower-ID row.
					int nMaxProcessed = mLastProcessedID;
					boolean bWasChanged = false;
					ArrayList<LogInfo> arrDbKeep = null;
					// When kept logs are requested, matched entries are also recorded in DBManager
					// before they are deleted.
					if (RuleEngine.instance().isKeepAutoDeleteLogs()) {
						arrDbKeep = new ArrayList<LogInfo>();
					}
					for (LogInfo logInfo : arrMerged) {
						if (logInfo.mOrigId > nMaxProcessed) {
							bWasChanged = true;
							if (RuleEngine.instance().isMatch(logInfo)) {
								arrDelete.add(logInfo.mOrigId);
								if (arrDbKeep != null) {
									arrDbKeep.add(logInfo);
								}
							} else {
								if (mLastProcessedID < logInfo.mOrigId) {
									mLastProcessedID = logInfo.mOrigId;
								}
							}
						}
					}
					if (arrDbKeep != null) {
						for (LogInfo li : arrDbKeep) {
							DBManager.instance().addAutoDeleteLog(li, true);
						}
					}
					if (arrDelete.size() > 0) {
						actionDeleteLogs(arrDelete);
					}
					// The baseline is stored only if at least one entry was above it, even when
					// that entry matched and the value is unchanged.
					if (bWasChanged) {
						AppPrefereces.setIntPref("elvefen.setting.logmanager.last.id", mLastProcessedID);
					}
				}
			}
		}
	}

	/**
	 * Returns the highest ID in the chosen provider by reading the first row of a descending ID
	 * query; an empty result, a null cursor or an error returns nDefault.
	 */
	protected static int getMaxId(boolean bHistory, int nDefault) {
		int nRet = nDefault;
		Cursor curLogs = null;
		try {
			String indexId;
			if (bHistory) {
				indexId = SamsungLogHistory._ID;
			} else {
				indexId = CallLog.Calls._ID;
			}


			ContentResolver cr = AppContext.getAppContext().getContentResolver();
			Uri sourceUri;
			if (bHistory) {
				sourceUri = Uri.parse(SamsungLogHistory.URI);
			} else {
				sourceUri = CallLog.Calls.CONTENT_URI;
			}
			curLogs = cr.query(sourceUri, new String[]{
					indexId,
			}, null, null, indexId + " DESC");
			if (curLogs == null) {
				// Earily exit
				return nRet;
			}

			int nIdIdx = curLogs.getColumnIndex(indexId);
			if (curLogs.moveToNext()) {
				int id = curLogs.getInt(nIdIdx);
				nRet = id;
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		} finally {
			CloseableUtil.cursorClose(curLogs);
		}


		return nRet;
	}

	/**
	 * Lazily creates the shared instance; synchronized so concurrent first calls construct it, and
	 * register its observers, only once.
	 */
	public static synchronized CallLogManager instance() {
		if (sInstance == null) {
			sInstance = new CallLogManager();
		}
		return sInstance;
	}
}
