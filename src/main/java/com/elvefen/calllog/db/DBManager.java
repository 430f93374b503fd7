/*
 * Stores auto-delete log entries in one SQLite table and keeps an in-memory list of them that is
 * rebuilt only when it is marked dirty. Each add or delete first marks the list dirty, which also
 * sends a local broadcast when at least one listener is registered, and the next getAutoDeleteLogs
 * call reads the whole table again. Every query and write method here opens the database and
 * closes it in its finally block, so no handle is kept between calls. The shared instance comes
 * from instance(), built once from the application context.
 */
package com.elvefen.calllog.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

// manage all SQLite db requests
public class DBManager extends SQLiteOpenHelper {

    /**
     * Sent through LocalBroadcastManager when the cached list is marked dirty, so registered
     * screens know to reload.
     */
    public static final String ACTION_AUTODELETELOG_REFRESHED = "elvefen.action.autodeletelogs.refreshed";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "colllogmonitor";
    private static final String TABLE_AUTODELETE = "autodelete";

    private static final class AutoDelete {
        public final static String _ID = "_id";
        public final static String ORIG_ID = "origid";
        public final static String LOG_TYPE = "logtype";
        public final static String NUMBER = "number";
        public final static String CONTACTID = "contactname";
        public final static String CONTACTNAME = "contactid";
        public final static String DATE = "date";
        public final static String DURATION = "duration";
        public final static String DIRECTION = "direction";
        public final static String BODY = "body";
    }

    /**
     * Only the contact name and body columns may be NULL; _id is assigned by AUTOINCREMENT, so
     * inserts leave it out.
     */
    private static final String CREATE_AUTODELETE_TABLE =
            "CREATE TABLE " + TABLE_AUTODELETE +
                    "(" + AutoDelete._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + AutoDelete.ORIG_ID + " INTEGER NOT NULL, "
                    + AutoDelete.LOG_TYPE + " INTEGER NOT NULL, "
                    + AutoDelete.NUMBER + " TEXT NOT NULL, "
                    + AutoDelete.CONTACTID + " INTEGER NOT NULL, "
                    + AutoDelete.CONTACTNAME + " STRING NULL, "
                    + AutoDelete.DATE + " LONG NOT NULL, "
                    + AutoDelete.DURATION + " INTEGER NOT NULL, "
                    + AutoDelete.DIRECTION + " INTEGER NOT NULL, "
                    + AutoDelete.BODY + " TEXT NULL" + ");";

    // singleton class
    static DBManager sInstance;

    /**
     * Cached result of the last table read; it is reused until a write marks it dirty.
     */
    private ArrayList<AutoDeleteLog> mAutoDeleteLogs = null;
    /**
     * Starts dirty so the first getAutoDeleteLogs call always reads the table.
     */
    private boolean mDirtyAutoDeleteLogs = true;

    /**
     * Count of registered listeners; broadcasts go out only while it is above zero.
     */
    private AtomicInteger mRegisterAutoDeleteLogsActivity = new AtomicInteger(0);

    public DBManager(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DBManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_AUTODELETE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Called before each write, so even a failed insert or delete just causes one extra rebuild.
     */
    private void setDirtyAutoDeleteLogs(boolean bDirty) {
        mDirtyAutoDeleteLogs = bDirty;
        if (bDirty && mRegisterAutoDeleteLogsActivity.get() > 0) {
            Intent intent = new Intent(ACTION_AUTODELETELOG_REFRESHED);
            LocalBroadcastManager.getInstance(CallLogApplication.getAppContext()).sendBroadcast(intent);
        }
    }

    public final void registerForAutoDeleteLogs() {
        // Each register call must be matched by one unregister call, or the counter stays raised
        // and broadcasts keep being sent.
        mRegisterAutoDeleteLogsActivity.incrementAndGet();
    }

    public final void unregisterForAutoDeleteLogs() {
        mRegisterAutoDeleteLogsActivity.decrementAndGet();
    }

    // if mAutoDeleteLogs isn't dirty, it will be returned, otherwise the list will be refreshed first
    public ArrayList<AutoDeleteLog> getAutoDeleteLogs() {
        // After a failed build the flag is still dirty, so the next call tries the read again.
        if (mDirtyAutoDeleteLogs || mAutoDeleteLogs == null) {
            buildAutoDeleteLogs();
        }
        return mAutoDeleteLogs;
    }

    private boolean buildAutoDeleteLogs() {
        SQLiteDatabase db = null;
        Cursor result = null;
        boolean bRes;
        try {
            // The list is replaced before the query, so on failure callers get an empty or partial
            // list rather than the old one.
            mAutoDeleteLogs = new ArrayList<>();
            db = this.getReadableDatabase();
            // Ordered by descending _id, so the most recently inserted entry comes first.
            result = db.query(TABLE_AUTODELETE, null, null, null, null, null, AutoDelete._ID + " DESC");
            if (result == null || result.getCount() == 0) {
                // no items
                mDirtyAutoDeleteLogs = false;
                bRes = true;
            } else {
                // create items ..

                // obtain column indexes
                int _Id = result.getColumnIndex(AutoDelete._ID);
                int origId = result.getColumnIndex(AutoDelete.ORIG_ID);
                int logType = result.getColumnIndex(AutoDelete.LOG_TYPE);
                int number = result.getColumnIndex(AutoDelete.NUMBER);
                int contactId = result.getColumnIndex(AutoDelete.CONTACTID);
                int contactName = result.getColumnIndex(AutoDelete.CONTACTNAME);
                int date = result.getColumnIndex(AutoDelete.DATE);
                int duration = result.getColumnIndex(AutoDelete.DURATION);
                int direction = result.getColumnIndex(AutoDelete.DIRECTION);
                int body = result.getColumnIndex(AutoDelete.BODY);

                // add items to list and return ...
                while (result.moveToNext()) {
                    // Arguments follow the constructor order: id, original id, type, number,
                    // contact id, contact name, date, duration, direction, body.
                    AutoDeleteLog entry = new AutoDeleteLog(result.getInt(_Id), result.getInt(origId),
                            result.getInt(logType), result.getString(number), result.getInt(contactId),
                            result.getString(contactName), result.getLong(date), result.getInt(duration),
                            result.getInt(direction), result.getString(body));

                    mAutoDeleteLogs.add(entry);
                }
                mDirtyAutoDeleteLogs = false;
                bRes = true;
            }
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
            bRes = false;
        } finally {
            if (result != null) result.close();
            if (db != null) db.close();
        }
        return bRes;
    }

    private boolean existLog(AutoDeleteLog log) {
        SQLiteDatabase db = null;
        Cursor result = null;
        try {
            db = this.getReadableDatabase();
            String[] columns = new String[]{AutoDelete._ID};

            // An entry counts as already present when its original id, type and date all match;
            // the values are numbers, so they are placed directly in the text.
            String selection = AutoDelete.ORIG_ID + " = " + String.valueOf(log.mOrigId)
                    + " AND " + AutoDelete.LOG_TYPE + " = " + String.valueOf(log.mType)
                    + " AND " + AutoDelete.DATE + " = " + String.valueOf(log.mDateLong);

            result = db.query(TABLE_AUTODELETE, columns, selection, null, null, null, null);

            // Any matching row means present; the query result is closed in finally before the
            // method returns.
            return result != null && result.getCount() != 0;
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
            return false;
        } finally {
            if (result != null) result.close();
            if (db != null) db.close();
        }
    }

    /**
     * Returns false for null input, for a duplicate when bSkipIfExist is set, and when the insert
     * fails; returns true only when a row id comes back.
     */
    public boolean addAutoDeleteLog(AutoDeleteLog info, boolean bSkipIfExist) {
        if (info == null) {
            return false;
        }
        boolean bResult;
        SQLiteDatabase db = null;
        try {
            // existLog opens and closes its own readable handle before the writable one is opened
            // here.
            if (bSkipIfExist && existLog(info)) {
                return false;
            }

            setDirtyAutoDeleteLogs(true);
            db = this.getWritableDatabase();

            // Nine values, one for each column except _id, which the table assigns.
            ContentValues values = new ContentValues(9);

            values.put(AutoDelete.ORIG_ID, info.mOrigId);
            values.put(AutoDelete.LOG_TYPE, info.mType);
            values.put(AutoDelete.NUMBER, info.mNumber);
            values.put(AutoDelete.CONTACTID, info.mContactId);
            values.put(AutoDelete.CONTACTNAME, info.mContactName);
            values.put(AutoDelete.DATE, info.mDateLong);
            values.put(AutoDelete.DURATION, info.mDuration);
            values.put(AutoDelete.DIRECTION, info.mDirection);
            values.put(AutoDelete.BODY, info.mBody);

            long id = db.insert(TABLE_AUTODELETE, null, values);
            // insert returns -1 on error, so only a positive row id counts as success.
            bResult = id > 0;
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
            bResult = false;
        } finally {
            if (db != null) db.close();
        }
        return bResult;
    }

    /**
     * Deletes rows by _id and returns how many were removed, or 0 for null or empty input or on
     * error.
     */
    public int deleteAutoDeleteLog(Collection<Integer> ids) {
        int nRes = 0;
        SQLiteDatabase db = null;
        if (ids != null && ids.size() != 0) {
            try {
                int counter = ids.size();
                StringBuilder sb = new StringBuilder();
                String[] sqlArgs = new String[counter];

                counter = 0;
                // Builds one placeholder per id, e.g. ids {4, 7} give "_id IN (?,?)" with
                // arguments "4" and "7"; a repeated id only repeats a placeholder.
                for (int id : ids) {
                    if (counter > 0) {
                        sb.append(",");
                    }
                    sb.append("?");
                    sqlArgs[counter++] = String.valueOf(id);
                }
                setDirtyAutoDeleteLogs(true);
                db = this.getWritableDatabase();
                nRes = db.delete(TABLE_AUTODELETE, String.format("%s IN (%s)", AutoDelete._ID, sb), sqlArgs);
            } catch (Exception ex) {
                ExceptionHandling.handleException(ex);
                nRes = 0; // just to be sure...
            } finally {
                if (db != null) db.close();
            }
        }
        return nRes;
    }

    /**
     * Synchronized so concurrent first calls create only one instance, built from the application
     * context.
     */
    public synchronized static DBManager instance() {
        if (sInstance == null) {
            sInstance = new DBManager(CallLogApplication.getAppContext());
        }
        return sInstance;
    }
}
