/*
 * Describes what a backup operation should do. The base class carries an operation type that
 * defaults to OP_NOTHING, and subclasses add the data an operation needs, such as ids, call logs
 * or storage details. Storage requests can be written to Intent extras and rebuilt from them, so
 * they can travel between components. OperationType holds the codes that OpAsyncTask switches on
 * and maps each code to a localized name for its progress dialog title.
 */
package com.elvefen.calllog.backup;

import android.content.Intent;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.data.LogInfo;

import java.util.ArrayList;
import java.util.Collection;

public class RequestOpBackup {
    public int mOperationType;

    public RequestOpBackup() {
        mOperationType = OperationType.OP_NOTHING;
    }

    /**
     * mIds starts as null rather than an empty collection, so readers must check for null.
     */
    public static final class CollectionId extends RequestOpBackup {
        public Collection<Integer> mIds;

        public CollectionId() {
            super();
            this.mIds = null;
        }
    }

    public static final class CallLogs extends RequestOpBackup {
        public ArrayList<LogInfo> mCallLogs;

        public CallLogs() {
            super();
            this.mCallLogs = null;
        }
    }

    /**
     * This is the request form that every operation run by OpAsyncTask is cast to. Its constructor
     * always creates the storage info, so callers can fill the fields directly.
     */
    public static final class Storage extends RequestOpBackup {
        public BackupStorageInfo mStorageInfo;

        /**
         * toIntent and fromIntent share these keys, so each key must stay identical on both sides
         * for values to round-trip.
         */
        public static final String EXTRA_OPERATION_TYPE = "extra.storage.EXTRA_OPERATION_TYPE";
        public static final String EXTRA_STORAGE_TYPE = "extra.storage.EXTRA_STORAGE_TYPE";
        public static final String EXTRA_LOCATION = "extra.storage.EXTRA_LOCATION";
        public static final String EXTRA_DISPLAY_NAME = "extra.storage.EXTRA_DISPLAY_NAME";
        public static final String EXTRA_FILE_NAME = "extra.storage.EXTRA_FILE_NAME";
        public static final String EXTRA_FILE_PATH = "extra.storage.EXTRA_FILE_PATH";

        public Storage() {
            super();
            this.mStorageInfo = new BackupStorageInfo();
        }

        /**
         * Does nothing for a null intent, and writes only the operation type and the five storage
         * fields.
         */
        public void toIntent(Intent it) {
            if (it != null) {
                it.putExtra(EXTRA_OPERATION_TYPE, this.mOperationType);
                it.putExtra(EXTRA_STORAGE_TYPE, this.mStorageInfo.mStorageType);
                it.putExtra(EXTRA_LOCATION, this.mStorageInfo.mLocation);
                it.putExtra(EXTRA_DISPLAY_NAME, this.mStorageInfo.mDisplayName);
                it.putExtra(EXTRA_FILE_NAME, this.mStorageInfo.mFileName);
                it.putExtra(EXTRA_FILE_PATH, this.mStorageInfo.mFilePath);
            }
        }

        /**
         * Returns null for a null intent. Missing extras fall back to OP_NOTHING, storage type -1
         * and null strings, so a bare intent yields a request that reaches the default case of
         * OpAsyncTask's switch.
         */
        public static Storage fromIntent(Intent it) {
            Storage request = null;
            if (it != null) {
                request = new Storage();

                request.mOperationType = it.getIntExtra(EXTRA_OPERATION_TYPE, OperationType.OP_NOTHING);
                request.mStorageInfo.mStorageType = it.getIntExtra(EXTRA_STORAGE_TYPE, -1);
                request.mStorageInfo.mLocation = it.getStringExtra(EXTRA_LOCATION);
                request.mStorageInfo.mDisplayName = it.getStringExtra(EXTRA_DISPLAY_NAME);
                request.mStorageInfo.mFileName = it.getStringExtra(EXTRA_FILE_NAME);
                request.mStorageInfo.mFilePath = it.getStringExtra(EXTRA_FILE_PATH);
            }
            return request;
        }
    }

    public static final class OperationType {
        /**
         * OP_NOTHING marks an unset request. The other codes start at 0 and must stay distinct,
         * because they are used as switch cases here and in OpAsyncTask.
         */
        public static final int OP_NOTHING = -1;
        public static final int OP_BACKUP_NEW = 0;
        public static final int OP_GETFILES = 1;
        public static final int OP_RESTORE = 2;
        public static final int OP_DELETEFILE = 3;
        public static final int OP_GETBACKUP_STREAM = 4;
        public static final int OP_GETBACKUP_CALLLOG = 5;

        /**
         * Maps each known code to its string resource; OP_NOTHING and any other unknown value give
         * an empty string.
         */
        public static String getOperationName(int operation) {
            String message = "";
            switch (operation) {
                case OperationType.OP_BACKUP_NEW:
                    message = AppContext.getResString(R.string.operation_backup_new);
                    break;
                case OperationType.OP_GETFILES:
                    message = AppContext.getResString(R.string.operation_get_files);
                    break;
                case OperationType.OP_RESTORE:
                    message = AppContext.getResString(R.string.operation_restore);
                    break;
                case OperationType.OP_DELETEFILE:
                    message = AppContext.getResString(R.string.operation_delete_file);
                    break;
                case OperationType.OP_GETBACKUP_STREAM:
                    message = AppContext.getResString(R.string.operation_get_backup_stream);
                    break;
                case OperationType.OP_GETBACKUP_CALLLOG:
                    message = AppContext.getResString(R.string.operation_get_backup_callog);
                    break;
                default:
                    message = "";
                    break;
            }
            return message;
        }
    }
}
