package com.elvefen.calllog.util;

import java.io.Closeable;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Null-safe closing for finally blocks: a null argument is ignored and a failure to close is
 * swallowed, so cleanup never throws.
 */
public final class CloseableUtil {

	public static void closeableClose(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception ex) {
			// nothing to do when closing fails
		}
	}

	public static void cursorClose(Cursor cursor) {
		try {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception ex) {
			// nothing to do when closing fails
		}
	}

	public static void dbClose(SQLiteDatabase db) {
		try {
			if (db != null && db.isOpen())
				db.close();
		} catch (Exception ex) {
			// nothing to do when closing fails
		}
	}
}
