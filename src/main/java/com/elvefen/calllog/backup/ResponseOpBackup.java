/*
 * Carries an operation's outcome back to the caller. A response starts as succeeded, so failure
 * must be set explicitly, and subclasses add the data each operation returns. displayResult shows
 * the default dialog when no listener handles the result, and BackupRestore overrides it to report
 * partial work and to remember the last backup.
 */
package com.elvefen.calllog.backup;

import android.content.Context;

import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.dialog.BackupOpDlg;

import java.util.ArrayList;

public class ResponseOpBackup {
    public boolean mSucceedd;
    public boolean mCanceled;
    public String mErrorDescription;

    public ResponseOpBackup() {
        this.mSucceedd = true;
        this.mCanceled = false;
        this.mErrorDescription = "";
    }

    /**
     * The base behaviour shows only errors; a successful result produces no dialog.
     */
    public void displayResult(Context context, RequestOpBackup request) {
        if (!this.mSucceedd) {
            BackupOpDlg.showOperationError( context, request, this.mCanceled, this.mErrorDescription);
        }
    }


    public static final class GetStream extends ResponseOpBackup {
        public String mStreamFilePath;

        public GetStream() {
            super();
            this.mStreamFilePath = "";
        }
    }

    public static final class GetCallLog extends ResponseOpBackup {
        public ArrayList<LogInfo> mCallLogs;

        public GetCallLog() {
            super();
            this.mCallLogs = new ArrayList<LogInfo>() ;
        }
    }

    /**
     * Unlike GetCallLog, which starts with an empty list, the file list stays null unless the
     * operation sets it.
     */
    public static final class GetFiles extends ResponseOpBackup {
        public ArrayList<BackupFileInfo> mBackupFileInfo;

        public GetFiles() {
            super();
            this.mBackupFileInfo = null;
        }
    }

    public static final class BackupRestore extends ResponseOpBackup {
        public int mTotalCallLog;
        public int mSucceededCallLog;
        public int mExistCallLog;

        public BackupRestore() {
            super();
            this.mTotalCallLog = 0;
            this.mSucceededCallLog = 0;
            this.mExistCallLog = 0;
        }

        @Override
        public final void displayResult(Context context, RequestOpBackup request) {
            if (!this.mSucceedd) {
                if (!this.mCanceled) {
                    super.displayResult(context, request);
                    return;
                } else if (this.mSucceededCallLog == 0 || request.mOperationType == RequestOpBackup.OperationType.OP_BACKUP_NEW) {
                    super.displayResult(context, request);
                    return;
                }
            } else if (request.mOperationType == RequestOpBackup.OperationType.OP_BACKUP_NEW && request.getClass() == RequestOpBackup.Storage.class) {
                RequestOpBackup.Storage storageOperation = (RequestOpBackup.Storage) request;
                DataStorageUtil.setLastBackup(storageOperation.mStorageInfo);
            }
            BackupOpDlg.showOperationSuccess(context, request, this);
        }
    }

}
