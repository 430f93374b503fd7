/*
 * Keeps a SQLite table of call-log entries recorded for auto-delete, plus a cached list of them as
 * LogInfo objects. Writes go through addAutoDeleteLog and deleteAutoDeleteLog, which on success
 * mark the cache dirty and broadcast a refresh; getAutoDeleteLogs rebuilds the cache from the
 * table on the next read. getLogIdsForContact only scans that cache, so it sees rows as of the
 * last rebuild. Each method opens its own database handle and closes it in a finally block, and
 * instance() gives one shared object built on the application context.
 */
package com.elvefen.calllog.autodelete;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.comm.BroadcastMessage;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.CallLogManager;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class DBManager
		extends SQLiteOpenHelper
{
	// ///////////////////////////////////
	// database creation

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "colllogmonitor";
	private static final String TABLE_AUTODELETE = "autodelete";
	private static final String ESCAPR_NUMBERR = "#Number";

	private static final String CREATE_AUTODELETE_TABLE =
			"CREATE TABLE " + TABLE_AUTODELETE + "(" +
					AutoDelete._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					AutoDelete.ORIG_ID + " INTEGER NOT NULL, " +
					AutoDelete.LOG_TYPE + " INTEGER NOT NULL, " +
					AutoDelete.NUMBER + " STRING NOT NULL, " +
					AutoDelete.CONTACTID + " INTEGER NOT NULL, " +
					AutoDelete.CONTACTNAME + " STRING NULL, " +
					AutoDelete.DATE + " LONG NOT NULL, " +
					AutoDelete.DURATION + " INTEGER NOT NULL, " +
					AutoDelete.DIRECTION + " INTEGER NOT NULL, " +
					AutoDelete.BODY + " TEXT NULL" +
					");";

	// /////////////////////////////////
	// Instance field
	private ArrayList<LogInfo> mAutoDeleteLogs = null;
	/**
	 * Starts true so the first getAutoDeleteLogs call loads from the table.
	 */
	private boolean mDirtyAutoDeleteLogs = true;

	// /////////////////////////////////
	// Ctors
	public DBManager(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CREATE_AUTODELETE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	// /////////////////////////////////
	// instance functions & logic

	private void setDirtyAutoDeleteLogs(boolean dirtyAutoDeleteLogs)
	{
		mDirtyAutoDeleteLogs = dirtyAutoDeleteLogs;
		// Only setting the flag broadcasts a refresh; clearing it after a rebuild stays silent.
		if (dirtyAutoDeleteLogs)
			BroadcastMessage.sendRefresh(2);
	}

	public Collection<LogInfo> getAutoDeleteLogs()
	{
		if (mDirtyAutoDeleteLogs || mAutoDeleteLogs == null)
			buildAutoDeleteLogs();

		// Each rebuild assigns a fresh list, so a view returned earlier keeps showing the rows of
		// the old one.
		return Collections.unmodifiableCollection(mAutoDeleteLogs);
	}

	private boolean buildAutoDeleteLogs()
	{
		SQLiteDatabase dbConnection = null;
		Cursor logCursor = null;
		try
		{
			// The list is replaced before querying, so after a failed rebuild the cache may hold
			// only part of the rows; the dirty flag stays set in that case and the next read tries
			// again.
			mAutoDeleteLogs = new ArrayList<LogInfo>();

			dbConnection = getReadableDatabase();
			// Rows come newest first by _ID.
			logCursor = dbConnection.query(TABLE_AUTODELETE, null, null, null, null, null, AutoDelete._ID + " DESC");

			if (logCursor == null || logCursor.getCount() == 0)
			{
				mDirtyAutoDeleteLogs = false;
				return true;
			}

			int colId = logCursor.getColumnIndex(AutoDelete._ID);
			int colOrigId = logCursor.getColumnIndex(AutoDelete.ORIG_ID);
			int colLogType = logCursor.getColumnIndex(AutoDelete.LOG_TYPE);
			int colNumber = logCursor.getColumnIndex(AutoDelete.NUMBER);
			int colDate = logCursor.getColumnIndex(AutoDelete.DATE);
			int colDuration = logCursor.getColumnIndex(AutoDelete.DURATION);
			int colDirection = logCursor.getColumnIndex(AutoDelete.DIRECTION);

			while (logCursor.moveToNext())
			{
				// Contact id, contact name and body are not read back; the number loses its
				// prefix, and the stored direction and type codes are turned back into LogInfo
				// values.
				mAutoDeleteLogs.add(new LogInfo(
						logCursor.getInt(colId),
						-1,
						logCursor.getInt(colOrigId),
						unescapeNumber(logCursor.getString(colNumber)),
						logCursor.getLong(colDate),
						logCursor.getInt(colDuration),
						CallLogManager.CallDirection.toLogDirection(logCursor.getInt(colDirection)),
						CallLogManager.CallType.toLogType(logCursor.getInt(colLogType))));
			}
			mDirtyAutoDeleteLogs = false;
			return true;
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
			return false;
		}
		finally
		{
			CloseableUtil.cursorClose(logCursor);
			CloseableUtil.dbClose(dbConnection);
		}
	}

	private boolean existLog(LogInfo logInfo)
	{
		SQLiteDatabase dbConnection = null;
		Cursor logCursor = null;
		try
		{
			dbConnection = getReadableDatabase();
			String[] selectedColumns = {AutoDelete._ID};
			// A row counts as the same entry when its original id, stored type code and date all
			// match.
			String whereCondition = AutoDelete.ORIG_ID + " = " + String.valueOf(logInfo.mOrigId)
					+ " AND " + AutoDelete.LOG_TYPE + " = " + String.valueOf(CallLogManager.CallType.fromLogType(logInfo.mType))
					+ " AND " + AutoDelete.DATE + " = " + String.valueOf(logInfo.mDate);

			logCursor = dbConnection.query(TABLE_AUTODELETE, selectedColumns, whereCondition, null, null, null, null);
			if (logCursor == null)
				return false;
			if (logCursor.getCount() == 0)
				return false;
			return true;
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
			// Any failure reads as not found, so addAutoDeleteLog goes on to insert.
			return false;
		}
		finally
		{
			CloseableUtil.cursorClose(logCursor);
			CloseableUtil.dbClose(dbConnection);
		}
	}

	public boolean addAutoDeleteLog(LogInfo logInfo, boolean skipIfExist)
	{
		if (logInfo == null)
			return false;

		SQLiteDatabase dbConnection = null;
		try
		{
			if (skipIfExist && existLog(logInfo))
				return false;

			ContactInfo contactInfo = logInfo.getContactInfo();

			dbConnection = getWritableDatabase();
			// Nine columns are set; _ID is filled in by AUTOINCREMENT.
			ContentValues values = new ContentValues(9);
			values.put(AutoDelete.ORIG_ID, logInfo.mOrigId);
			values.put(AutoDelete.LOG_TYPE, CallLogManager.CallType.fromLogType(logInfo.mType));
			values.put(AutoDelete.NUMBER, escapeNumber(logInfo.mNumber));
			values.put(AutoDelete.CONTACTID, contactInfo.mContactId);
			values.put(AutoDelete.CONTACTNAME, contactInfo.mContactName);
			values.put(AutoDelete.DATE, logInfo.mDate);
			values.put(AutoDelete.DURATION, logInfo.mDuration);
			values.put(AutoDelete.DIRECTION, CallLogManager.CallDirection.fromLogDirection(logInfo.mDirection));
			values.put(AutoDelete.BODY, "");

			// insert returns the new row id, or -1 on failure, so only a positive id marks the
			// cache dirty.
			long logId = dbConnection.insert(TABLE_AUTODELETE, null, values);
			if (logId > 0)
			{
				setDirtyAutoDeleteLogs(true);
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
			return false;
		}
		finally
		{
			CloseableUtil.dbClose(dbConnection);
		}
	}

	public int deleteAutoDeleteLog(Collection<Integer> logIds)
	{
		int deletedCount = 0;
		if (logIds == null || logIds.size() == 0)
			return deletedCount;

		SQLiteDatabase dbConnection = null;
		try
		{
			int count = logIds.size();
			// Builds one placeholder per id and binds the ids as arguments; for ids {5, 9} the
			// clause is "_id IN (?,?)" with arguments "5" and "9".
			StringBuilder inClause = new StringBuilder();
			String[] inParams = new String[count];
			int paramIndex = 0;
			for (int logId : logIds)
			{
				if (paramIndex > 0)
					inClause.append(",");
				inClause.append("?");
				inParams[paramIndex++] = String.valueOf(logId);
			}

			dbConnection = getWritableDatabase();
			deletedCount = dbConnection.delete(TABLE_AUTODELETE, String.format("%s IN (%s)", AutoDelete._ID, inClause), inParams);
			// The cache is marked dirty even when no row matched.
			setDirtyAutoDeleteLogs(true);
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
		finally
		{
			CloseableUtil.dbClose(dbConnection);
		}
		return deletedCount;
	}

	/**
	 * Compares contact keys ignoring case and returns the table's row ids (mId), not the original
	 * call-log ids. It reads mAutoDeleteLogs directly, so getAutoDeleteLogs must have built the
	 * cache first.
	 */
	public final synchronized HashSet<Integer> getLogIdsForContact(String contactKey)
	{
		HashSet<Integer> logIds = new HashSet<Integer>();

		for (LogInfo logInfo : mAutoDeleteLogs)
		{
			if (logInfo.getContactInfo().getKey().equalsIgnoreCase(contactKey))
				logIds.add(Integer.valueOf(logInfo.mId));
		}

		return logIds;
	}

	// ////////////////////////////////////////////
	// escape and unescape functions

	// numbers are stored with a prefix so the column never holds a null value
	private String escapeNumber(String number)
	{
		return number == null ? ESCAPR_NUMBERR : ESCAPR_NUMBERR + number;
	}

	/**
	 * Reverses escapeNumber: "#Number555" gives "555", the bare prefix stored for a null number
	 * gives "", and text without the prefix comes back as it is.
	 */
	private String unescapeNumber(String number)
	{
		if (number == null)
			return "";
		if (number.startsWith(ESCAPR_NUMBERR))
			return number.substring(ESCAPR_NUMBERR.length());
		return number;
	}

	static DBManager sInstance;

	/**
	 * Created on first call with the application context; synchronized, so concurrent first calls
	 * build only one object.
	 */
	public static synchronized DBManager instance()
	{
		if (sInstance == null)
			sInstance = new DBManager(AppContext.getAppContext());
		return sInstance;
	}

	/**
	 * Column names of the autodelete table.
	 */
	private static final class AutoDelete
	{
		public static final String _ID = "_id";
		public static final String ORIG_ID = "origid";
		public static final String LOG_TYPE = "logtype";
		public static final String NUMBER = "number";
		public static final String CONTACTID = "contactname";
		public static final String CONTACTNAME = "contactid";
		public static final String DATE = "date";
		public static final String DURATION = "duration";
		public static final String DIRECTION = "direction";
		public static final String BODY = "body";
	}
}
