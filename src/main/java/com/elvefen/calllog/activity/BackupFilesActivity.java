/*
 * Lists the backup files of one storage location and runs restore, delete and export on a chosen
 * file. onCreate builds the first request from the launching intent and runs it through
 * OpAsyncTask; each row action builds a new request with an operation type and file name. All
 * results come back to onOperationFinish, which shows the outcome and, on success, dispatches on
 * the operation type: a file list fills the adapter, a delete starts a new list request, a restore
 * broadcasts a refresh, and an export hands the stream to CustomActions.
 */
package com.elvefen.calllog.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.adapter.BackupListAdapter;
import com.elvefen.calllog.backup.BackupFileInfo;
import com.elvefen.calllog.backup.IBackupRestoreResponseListener;
import com.elvefen.calllog.backup.OpAsyncTask;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.backup.ResponseOpBackup;
import com.elvefen.calllog.comm.BroadcastMessage;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collections;

public class BackupFilesActivity extends BaseActivity implements IBackupRestoreResponseListener {

    private BackupListAdapter mAdapter        = null;
    private RequestOpBackup.Storage    mRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_files);
        initView();

        IActionListener actionList = new IActionListener(this, 0, 5, 0) {
            @Override
            public boolean onDoAction(int actionId, ActionData actionData, boolean isSwipe) {
                // Row actions 50, 51 and 52 become operation types 2, 3 and 4. An action without a
                // file name is left unhandled.
                boolean isHandled = true;

                // the backup file name is carried in mContactName
                if (actionData != null && !TextUtils.isEmpty(actionData.mContactName)) {
                    switch (actionId) {
                        case 50: // restore
                            startOperation(2, actionData.mContactName);
                            break;
                        case 51: // delete
                            startOperation(3, actionData.mContactName);
                            break;
                        case 52: // export
                            startOperation(4, actionData.mContactName);
                            break;
                        default:
                            isHandled = false;
                            break;
                    }
                }
                else {
                    isHandled = false;
                }

                return isHandled;
            }
        };

        mAdapter = new BackupListAdapter(getLayoutInflater(), actionList);
        ((ListView) findViewById(R.id.listViewBackupFiles)).setAdapter(mAdapter);

        mRequest = RequestOpBackup.Storage.fromIntent(getIntent());
        OpAsyncTask.newBackupRestoreTask(mRequest, this, this);
    }

    protected void refreshFiles(ArrayList<BackupFileInfo> arrFiles) {
        if (mAdapter != null) {
            ((TextView) findViewById(R.id.backupStoragePath)).setText(mRequest.mStorageInfo.mLocation);
            findViewById(R.id.backupFilesNoItems).setVisibility(arrFiles.size() == 0 ? View.VISIBLE : View.GONE);

            // Sorts the list passed in before handing it to the adapter, together with the storage
            // type.
            Collections.sort(arrFiles, new BackupFileInfo.BackupDateDescComparator());
            mAdapter.updateResult(arrFiles, mRequest.mStorageInfo.mStorageType);
            mAdapter.notifyDataSetChanged();
        }
    }

    protected void startOperation(int operationType, String targetFileName) {
        try {
            RequestOpBackup.Storage requestToPerform = new RequestOpBackup.Storage();
            requestToPerform.mOperationType = operationType;
            // The new request shares the same storage-info object as mRequest, so the file name
            // set here also stays on mRequest's storage info.
            requestToPerform.mStorageInfo = mRequest.mStorageInfo;
            requestToPerform.mStorageInfo.mFileName = targetFileName;

            OpAsyncTask.newBackupRestoreTask(requestToPerform, this, this);
        }
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    @Override
    public void onOperationFinish(RequestOpBackup request, ResponseOpBackup response) {
        try {
            // The result is shown for failures as well as successes, before any follow-up work.
            response.displayResult(this, request);
            if (response.mSucceedd) {
                switch (request.mOperationType) {
                    case 2: // restore
                        BroadcastMessage.sendRefresh(1);
                        break;
                    // A successful delete does not edit the adapter; it asks for the file list
                    // again, and that list comes back through case 1 here.
                    case 3: // delete: reload the file list
                        startOperation(1, "");
                        break;
                    case 1: // file list
                        // These casts rely on the response subclass that matches each operation
                        // type: GetFiles for the list and GetStream for export.
                        ArrayList<BackupFileInfo> arrRes = ((ResponseOpBackup.GetFiles) response).mBackupFileInfo;
                        refreshFiles(arrRes);
                        break;
                    case 4: // export
                        String storageName = ((RequestOpBackup.Storage) request).mStorageInfo.mFileName;
                        String streamName = ((ResponseOpBackup.GetStream) response).mStreamFilePath;
                        CustomActions.actionExportBackup(this, storageName, streamName);
                        break;
                }
            }
        }
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }
}
