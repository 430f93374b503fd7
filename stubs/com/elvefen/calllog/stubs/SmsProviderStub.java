/*
 * Stand-in for Android's SMS provider (authority "sms", Telephony.Sms), for the Robolectric host,
 * which has no SMS provider. A plain SQLite-backed ContentProvider (SQLiteOpenHelper, database
 * "stub_sms.db"): messages are really stored, each gets a thread_id per address as the system
 * provider gives, and every change is notified as the system provider does (the message's URI,
 * e.g. content://sms/5, then content://mms-sms/).
 *
 * Register it in a test with Robolectric.setupContentProvider(SmsProviderStub.class, "sms")
 * (Telephony.Sms.CONTENT_URI.getAuthority()) and seed messages by inserting into
 * content://sms/inbox or content://sms/sent (the box sets "type"), or into content://sms with a
 * "type" value (inbox when none is given).
 *
 * URIs: content://sms[/<id>], content://sms/{inbox,sent,draft,outbox,failed,queued}[/<id>].
 * Default order: Telephony.Sms.DEFAULT_SORT_ORDER ("date DESC").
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
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Unlike Android's SMS provider, this stub checks no permission. Any caller may read, insert,
 * update or delete messages. Android asks for READ_SMS to read and lets only the default SMS app
 * write.
 */
public class SmsProviderStub extends SQLiteProviderStub {

    public static final String AUTHORITY = "sms";
    private static final String TABLE = "sms";
    private static final String THREADS = "threads";

    /** Box path segments; the index is the message type (Sms.MESSAGE_TYPE_*). */
    private static final String[] BOXES = {null, "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final int ALL = 0;
    private static final int ID = 100;
    private static final int BOX_ID_OFFSET = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ID);
        for (int type = 1; type < BOXES.length; type++) {
            MATCHER.addURI(AUTHORITY, BOXES[type], type);
            MATCHER.addURI(AUTHORITY, BOXES[type] + "/#", BOX_ID_OFFSET + type);
        }
    }

    public SmsProviderStub() {
        super("stub_sms.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Sms.THREAD_ID + " INTEGER, "
                + Sms.ADDRESS + " TEXT, "
                + Sms.PERSON + " INTEGER, "
                + Sms.DATE + " INTEGER, "
                + Sms.DATE_SENT + " INTEGER DEFAULT 0, "
                + Sms.PROTOCOL + " INTEGER, "
                + Sms.READ + " INTEGER DEFAULT 0, "
                + Sms.STATUS + " INTEGER DEFAULT -1, "
                + Sms.TYPE + " INTEGER, "
                + Sms.REPLY_PATH_PRESENT + " INTEGER, "
                + Sms.SUBJECT + " TEXT, "
                + Sms.BODY + " TEXT, "
                + Sms.SERVICE_CENTER + " TEXT, "
                + Sms.LOCKED + " INTEGER DEFAULT 0, "
                + Sms.SUBSCRIPTION_ID + " INTEGER DEFAULT -1, "
                + Sms.ERROR_CODE + " INTEGER DEFAULT 0, "
                + Sms.CREATOR + " TEXT, "
                + Sms.SEEN + " INTEGER DEFAULT 0)");
        // Threads here keep only an address and live in this database alone. Android keeps them in
        // the database it shares with MMS and updates each thread's date, message count and
        // snippet as messages change. Here nothing fills those in, and deleting messages never
        // removes a thread.
        db.execSQL("CREATE TABLE " + THREADS + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }
        return match == ID || match > BOX_ID_OFFSET ? "vnd.android.cursor.item/sms"
                : "vnd.android.cursor.dir/sms";
    }

    /**
     * The WHERE clause a URI stands for (a box's type and/or a message id) followed by its
     * arguments, or null.
     */
    private static String[] uriWhere(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        if (match == ALL) {
            return null;
        }
        if (match == ID) {
            return new String[] {BaseColumns._ID + " = ?", String.valueOf(ContentUris.parseId(uri))};
        }
        if (match > BOX_ID_OFFSET) {
            return new String[] {Sms.TYPE + " = ? AND " + BaseColumns._ID + " = ?",
                    String.valueOf(match - BOX_ID_OFFSET), String.valueOf(ContentUris.parseId(uri))};
        }
        return new String[] {Sms.TYPE + " = ?", String.valueOf(match)};
    }

    private static String where(Uri uri, String selection) {
        String[] byUri = uriWhere(uri);
        if (byUri == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? byUri[0] : byUri[0] + " AND (" + selection + ")";
    }

    /** The arguments of where(uri, selection): the URI's, then the selection's. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        String[] byUri = uriWhere(uri);
        if (byUri == null) {
            return selectionArgs;
        }
        String[] uriArgs = Arrays.copyOfRange(byUri, 1, byUri.length);
        return selectionArgs == null ? uriArgs : DatabaseUtils.appendSelectionArgs(uriArgs, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        String[] byUri = uriWhere(uri);
        if (byUri != null) {
            qb.appendWhere(byUri[0]);
        }
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection,
                whereArgs(uri, selectionArgs), null, null,
                TextUtils.isEmpty(sortOrder) ? Sms.DEFAULT_SORT_ORDER : sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + AUTHORITY + "/"));
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        if (match < ALL || match >= BOXES.length) {
            throw new IllegalArgumentException("Invalid request: " + uri);
        }
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        int type = match;
        if (type == ALL) {
            Integer given = values.getAsInteger(Sms.TYPE);
            type = given != null ? given : Sms.MESSAGE_TYPE_INBOX;
        }
        if (type != Sms.MESSAGE_TYPE_ALL) {
            values.put(Sms.TYPE, type);
        }
        if (!values.containsKey(Sms.DATE)) {
            values.put(Sms.DATE, System.currentTimeMillis());
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String address = values.getAsString(Sms.ADDRESS);
            Long threadId = values.getAsLong(Sms.THREAD_ID);
            if ((threadId == null || threadId == 0) && !TextUtils.isEmpty(address)) {
                threadId = threadIdFor(db, address);
                values.put(Sms.THREAD_ID, threadId);
            }
            if (type == Sms.MESSAGE_TYPE_DRAFT && threadId != null) {
                // A new draft replaces the thread's earlier draft.
                db.delete(TABLE, Sms.THREAD_ID + " = ? AND " + Sms.TYPE + " = ?",
                        new String[] {String.valueOf(threadId), String.valueOf(type)});
            }
            if (type != Sms.MESSAGE_TYPE_INBOX) {
                // Messages the user wrote are read.
                values.put(Sms.READ, 1);
            }
            long id = db.insertOrThrow(TABLE, Sms.BODY, values);
            db.setTransactionSuccessful();
            Uri row = ContentUris.withAppendedId(Sms.CONTENT_URI, id);
            notifyChange(row);
            return row;
        } finally {
            db.endTransaction();
        }
    }

    /** The thread of an address, made on its first message (numbers compared loosely). */
    private long threadIdFor(SQLiteDatabase db, String address) {
        Cursor c = db.query(THREADS, new String[] {BaseColumns._ID, "address"}, null, null, null,
                null, BaseColumns._ID);
        try {
            while (c.moveToNext()) {
                String known = c.getString(1);
                if (address.equals(known) || (PhoneNumberUtils.isWellFormedSmsAddress(address)
                        && PhoneNumberUtils.compare(getContext(), address, known))) {
                    return c.getLong(0);
                }
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("address", address);
        return db.insertOrThrow(THREADS, null, v);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        if (TextUtils.isEmpty(uri.getPath())) {
            // content://sms and content://sms/ are one node for Android's observers.
            uri = Uri.parse("content://" + AUTHORITY + "/");
        }
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
    }
}
