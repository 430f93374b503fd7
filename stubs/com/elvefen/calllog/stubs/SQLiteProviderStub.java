/*
 * What the provider stand-ins in this folder share: each keeps its rows in its own SQLite database
 * (SQLiteOpenHelper, version 1, never upgraded), opened when the provider is created and made
 * with the tables the provider creates in createTables; shutdown() closes it.
 */
package com.elvefen.calllog.stubs;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class SQLiteProviderStub extends ContentProvider {

    private final String mDatabaseName;
    SQLiteOpenHelper mHelper;

    SQLiteProviderStub(String databaseName) {
        mDatabaseName = databaseName;
    }

    /** Creates the provider's tables (and views) in a new database. */
    abstract void createTables(SQLiteDatabase db);

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), mDatabaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Closes the database (ContentProvider's hook for tests). */
    @Override
    public void shutdown() {
        mHelper.close();
    }
}
