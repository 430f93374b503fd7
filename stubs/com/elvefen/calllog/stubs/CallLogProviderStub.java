/*
 * Stand-in for Android's call-log provider (authority "call_log", CallLog.Calls), for the
 * Robolectric host, which has no call-log provider. It is a plain SQLite-backed ContentProvider:
 * rows are really stored (SQLiteOpenHelper, database "stub_call_log.db") and every insert, update
 * and delete notifies CallLog.Calls.CONTENT_URI, as the system provider does.
 *
 * Register it in a test with Robolectric.setupContentProvider(CallLogProviderStub.class,
 * CallLog.AUTHORITY) and seed it through the ContentResolver (insert into CallLog.Calls.CONTENT_URI).
 *
 * URIs: content://call_log/calls, content://call_log/calls/<id>, content://call_log/calls/filter/<number>.
 * Query parameters "limit" and "offset" (Calls.LIMIT_PARAM_KEY, OFFSET_PARAM_KEY) are honoured; the
 * default order is Calls.DEFAULT_SORT_ORDER ("date DESC"). Unknown columns in inserts or updates
 * are rejected with IllegalArgumentException, as the system provider does.
 */
package com.elvefen.calllog.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps call records in one SQLite table, built from the COLUMNS list, and serves three URI kinds:
 * the whole table, one row by id, and the rows whose number loosely matches a filter segment.
 * query turns each kind into a condition on a SQLiteQueryBuilder and puts the URI's own arguments
 * ahead of the caller's selection arguments, so the placeholders line up. It then applies the
 * default sort and the "offset,limit" clause built by limitClause. The filter kind first reads
 * every row, compares each number with PhoneNumberUtils.compare and turns the hits into an id IN
 * list. insert accepts only the table URI and fills a missing date with the current time; insert
 * and update check their columns against WRITABLE and stamp last_modified; update and delete
 * notify only when a row changed.
 */
public class CallLogProviderStub extends SQLiteProviderStub {

    private static final String TABLE = "calls";
    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;
    private static final int CALLS_FILTER = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/filter/*", CALLS_FILTER);
    }

    /** The columns of the calls table (names from CallLog.Calls). */
    private static final String[][] COLUMNS = {
            {BaseColumns._ID, "INTEGER PRIMARY KEY AUTOINCREMENT"},
            {Calls.NUMBER, "TEXT"},
            {Calls.NUMBER_PRESENTATION, "INTEGER NOT NULL DEFAULT " + Calls.PRESENTATION_ALLOWED},
            {Calls.POST_DIAL_DIGITS, "TEXT NOT NULL DEFAULT ''"},
            {Calls.VIA_NUMBER, "TEXT NOT NULL DEFAULT ''"},
            {Calls.DATE, "INTEGER"},
            {Calls.DURATION, "INTEGER NOT NULL DEFAULT 0"},
            {Calls.DATA_USAGE, "INTEGER"},
            {Calls.TYPE, "INTEGER"},
            {Calls.FEATURES, "INTEGER NOT NULL DEFAULT 0"},
            {Calls.PHONE_ACCOUNT_COMPONENT_NAME, "TEXT"},
            {Calls.PHONE_ACCOUNT_ID, "TEXT"},
            {Calls.PHONE_ACCOUNT_ADDRESS, "TEXT"},
            {Calls.PHONE_ACCOUNT_HIDDEN, "INTEGER NOT NULL DEFAULT 0"},
            {Calls.SUB_ID, "INTEGER DEFAULT -1"},
            {Calls.NEW, "INTEGER"},
            {Calls.CACHED_NAME, "TEXT"},
            {Calls.CACHED_NUMBER_TYPE, "INTEGER"},
            {Calls.CACHED_NUMBER_LABEL, "TEXT"},
            {Calls.COUNTRY_ISO, "TEXT"},
            {Calls.VOICEMAIL_URI, "TEXT"},
            {Calls.TRANSCRIPTION, "TEXT"},
            {Calls.IS_READ, "INTEGER"},
            {Calls.GEOCODED_LOCATION, "TEXT"},
            {Calls.CACHED_LOOKUP_URI, "TEXT"},
            {Calls.CACHED_MATCHED_NUMBER, "TEXT"},
            {Calls.CACHED_NORMALIZED_NUMBER, "TEXT"},
            {Calls.CACHED_PHOTO_ID, "INTEGER NOT NULL DEFAULT 0"},
            {Calls.CACHED_PHOTO_URI, "TEXT"},
            {Calls.CACHED_FORMATTED_NUMBER, "TEXT"},
            {Calls.ADD_FOR_ALL_USERS, "INTEGER NOT NULL DEFAULT 1"},
            {Calls.LAST_MODIFIED, "INTEGER DEFAULT 0"},
            {Calls.BLOCK_REASON, "INTEGER NOT NULL DEFAULT 0"},
            {Calls.MISSED_REASON, "INTEGER NOT NULL DEFAULT 0"},
    };

    private static final Set<String> WRITABLE = new HashSet<>();
    static {
        for (String[] c : COLUMNS) {
            if (!BaseColumns._ID.equals(c[0])) {
                WRITABLE.add(c[0]);
            }
        }
    }

    public CallLogProviderStub() {
        super("stub_call_log.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (");
        for (int i = 0; i < COLUMNS.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(COLUMNS[i][0]).append(' ').append(COLUMNS[i][1]);
        }
        db.execSQL(sql.append(')').toString());
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS:
            case CALLS_FILTER:
                return Calls.CONTENT_TYPE;
            case CALLS_ID:
                return Calls.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        List<String> args = new ArrayList<>();
        switch (MATCHER.match(uri)) {
            case CALLS:
                break;
            case CALLS_ID:
                qb.appendWhere(BaseColumns._ID + " = ?");
                args.add(String.valueOf(ContentUris.parseId(uri)));
                break;
            case CALLS_FILTER: {
                // Loose phone-number comparison, as the system provider does.
                String number = uri.getLastPathSegment();
                StringBuilder marks = new StringBuilder();
                Cursor c = mHelper.getReadableDatabase().query(TABLE,
                        new String[] {BaseColumns._ID, Calls.NUMBER}, null, null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        if (PhoneNumberUtils.compare(getContext(), c.getString(1), number)) {
                            marks.append(marks.length() == 0 ? "?" : ",?");
                            args.add(String.valueOf(c.getLong(0)));
                        }
                    }
                } finally {
                    c.close();
                }
                qb.appendWhere(BaseColumns._ID + " IN (" + marks + ")");
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = Calls.DEFAULT_SORT_ORDER;
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection,
                args.toArray(new String[0]), null, null, sortOrder, limitClause(uri));
        c.setNotificationUri(getContext().getContentResolver(), Calls.CONTENT_URI);
        return c;
    }

    /** "limit" and "offset" query parameters as SQLite's LIMIT clause, or null. */
    private static String limitClause(Uri uri) {
        String limit = uri.getQueryParameter(Calls.LIMIT_PARAM_KEY);
        if (TextUtils.isEmpty(limit)) {
            return null;
        }
        int nLimit = Integer.parseInt(limit);
        String offset = uri.getQueryParameter(Calls.OFFSET_PARAM_KEY);
        return TextUtils.isEmpty(offset) ? String.valueOf(nLimit)
                : Integer.parseInt(offset) + "," + nLimit;
    }

    private static void checkColumns(ContentValues values) {
        for (String key : values.keySet()) {
            if (!WRITABLE.contains(key)) {
                throw new IllegalArgumentException("Column '" + key + "' is invalid.");
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        checkColumns(values);
        long now = System.currentTimeMillis();
        if (!values.containsKey(Calls.DATE)) {
            values.put(Calls.DATE, now);
        }
        values.put(Calls.LAST_MODIFIED, now);
        long id = mHelper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues(initialValues);
        checkColumns(values);
        values.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
        int count = mHelper.getWritableDatabase().update(TABLE, values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case CALLS:
                return selection;
            case CALLS_ID: {
                String byId = BaseColumns._ID + " = ?";
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            }
            default:
                throw new IllegalArgumentException("Cannot change " + uri);
        }
    }

    /** The arguments of where(uri, selection): the URI's id, then the selection's. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != CALLS_ID) {
            return selectionArgs;
        }
        String[] byId = {String.valueOf(ContentUris.parseId(uri))};
        return selectionArgs == null ? byId : DatabaseUtils.appendSelectionArgs(byId, selectionArgs);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Calls.CONTENT_URI, null);
    }
}
