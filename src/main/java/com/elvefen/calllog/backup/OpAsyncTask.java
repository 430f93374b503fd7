/*
 * Runs one backup or restore request off the UI thread while showing a progress dialog and holding
 * a screen wake lock. A caller configures the task with setContext, usually through
 * newBackupRestoreTask, and then executes it. onPreExecute builds the dialog. doInBackground
 * creates the response that matches the operation type and hands it, with this task as progress
 * listener, to BackupRestoreOperation. onPostExecute or onCancelled then tears the UI down and
 * reports through evaluateResult. mResponse and mFinished are shared between the background thread
 * and the UI thread.
 */
package com.elvefen.calllog.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;

public class OpAsyncTask extends AsyncTask<Void, String, Void> implements IBackupProgressListener {

    /**
     * Must run before execute, because onPreExecute reads mContext and mRequest; it also clears
     * any previous response and the finished flag.
     */
    protected void setContext(Context context, RequestOpBackup request, boolean cancelable, IBackupRestoreResponseListener responseListener) {
        this.mContext = context;
        this.mRequest = request;
        this.mCancelable = cancelable;
        this.mResponseListener = responseListener;
        this.mResponse = null;
        this.mFinished = false;
    }

    protected Context mContext;
    protected RequestOpBackup mRequest;
    protected ProgressDialog mProgressDialog;
    protected ResponseOpBackup mResponse;
    protected boolean mCancelable;
    protected PowerManager.WakeLock mWakeLook;
    protected IBackupRestoreResponseListener mResponseListener;
    /**
     * Set at the end of doInBackground on both the success and failure paths; the cancel handlers
     * poll it.
     */
    protected boolean mFinished;

    @Override
    protected void onPreExecute() {
        // The title stays empty when there is no request, and getOperationName also gives an empty
        // string for unknown types.
        String title = "";
        if (mRequest != null)
            title = RequestOpBackup.OperationType.getOperationName(mRequest.mOperationType);

        // Keeps the screen on and bright during the operation; ON_AFTER_RELEASE lets it stay on
        // briefly after the lock is released.
        final int WAKE_FLAG = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLook = powerManager.newWakeLock(WAKE_FLAG, "BackupRestoreOperation");
        mWakeLook.acquire();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(title);
        // Back presses and outside touches cannot dismiss the dialog, so it closes only through
        // evaluateResult, whether the task completes or is cancelled with the optional button.
        mProgressDialog.setCancelable(false);

        if (mCancelable) {
            mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (OpAsyncTask.this.mCancelable) {
                        // mResponse exists only once doInBackground has entered its switch, so a
                        // click before that cancels without marking the response.
                        if (OpAsyncTask.this.mResponse != null)
                            OpAsyncTask.this.mResponse.mCanceled = true;
                        // Passing true interrupts the background thread, so a sleeping or blocking
                        // operation there may throw and end in the catch of doInBackground.
                        OpAsyncTask.this.cancel(true);
                    }
                }
            });
        }
        mProgressDialog.show();
        super.onPreExecute();
    }

    /**
     * The shared end path for completion and cancellation dismisses the dialog, releases the wake
     * lock and then reports. A missing response becomes a failed one, and a cancelled response is
     * always reported as not succeeded. A listener, when set, replaces the built-in result dialog.
     */
    protected void evaluateResult() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();

        if (mWakeLook != null && mWakeLook.isHeld()) {
            mWakeLook.release();
            mWakeLook = null;
        }

        if (mResponse == null) {
            mResponse = new ResponseOpBackup();
            mResponse.mSucceedd = false;
        }

        if (mResponse.mCanceled) {
            mResponse.mSucceedd = false;
        }

        if (mResponseListener != null) {
            mResponseListener.onOperationFinish(mRequest, mResponse);
        } else {
            mResponse.displayResult(mContext, mRequest);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        evaluateResult();
    }

    /**
     * Polls mFinished every 100 ms up to 20 times, waiting on the UI thread at most about 2
     * seconds so the background work can record its outcome before the response is evaluated.
     */
    protected void waitToFinish() {
        try {
            int i = 0;
            while (!mFinished && i < 20) {
                Thread.sleep(100);
                i++;
            }
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    @Override
    protected void onCancelled(Void result) {
        // After a cancel, AsyncTask skips onPostExecute, so both cancel callbacks run the same
        // wait-and-report path.
        waitToFinish();
        evaluateResult();
    }

    @Override
    protected void onCancelled() {
        waitToFinish();
        evaluateResult();
    }

    @Override
    public void onStart(int taskType) {
        try {
            // When called from the operations started in doInBackground, publishProgress routes
            // the text to onProgressUpdate on the UI thread; any resource or formatting error is
            // logged and that message is skipped.
            String message = AppContext.getResString(R.string.message_task_start);
            publishProgress(String.format(message, IBackupProgressListener.TaskType.getTaskName(taskType)));
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    @Override
    public void onProgress(int taskType, int current, int total) {
        try {
            String message = AppContext.getResString(R.string.message_task_progress);
            // The progress resource is formatted with the task name, current and total as its
            // first, second and third arguments.
            publishProgress(String.format(message, IBackupProgressListener.TaskType.getTaskName(taskType), current, total));
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    @Override
    public void onEnd(int taskType) {
        try {
            String message = AppContext.getResString(R.string.message_task_end);
            publishProgress(String.format(message, IBackupProgressListener.TaskType.getTaskName(taskType)));
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    @Override
    public boolean isCancel() {
        // Lets running operations check for cancellation; a non-cancelable task always answers
        // false, even if cancel was called on it.
        if (!mCancelable)
            return false;
        else
            return super.isCancelled();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Runs on the UI thread; only the first published string is shown, and it replaces the
        // previous message.
        if (values != null && values[0] != null)
            mProgressDialog.setMessage(values[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // BackupRestoreErrors reports the missing request, and any exception from here on is
            // caught below and turned into a failed response.
            if (mRequest == null) {
                // throw exception.
                BackupRestoreErrors.throwException(0, null);
            }

            // Each case creates the response subtype that its operation fills before making the
            // call, so the cancel button can flag it. Every case casts the request to Storage, so
            // any other request type raises ClassCastException, which the catch below handles.
            // OP_DELETEFILE uses the plain base response.
            switch (mRequest.mOperationType) {
                case RequestOpBackup.OperationType.OP_BACKUP_NEW:
                    mResponse = new ResponseOpBackup.BackupRestore();
                    BackupRestoreOperation.backupNew((RequestOpBackup.Storage) mRequest, (ResponseOpBackup.BackupRestore) mResponse, this);
                    break;
                case RequestOpBackup.OperationType.OP_GETFILES:
                    mResponse = new ResponseOpBackup.GetFiles();
                    BackupRestoreOperation.getBackupFiles((RequestOpBackup.Storage) mRequest, (ResponseOpBackup.GetFiles) mResponse, this);
                    break;
                case RequestOpBackup.OperationType.OP_RESTORE:
                    mResponse = new ResponseOpBackup.BackupRestore();
                    BackupRestoreOperation.restore((RequestOpBackup.Storage) mRequest, (ResponseOpBackup.BackupRestore) mResponse, this);
                    break;
                case RequestOpBackup.OperationType.OP_DELETEFILE:
                    mResponse = new ResponseOpBackup();
                    BackupRestoreOperation.deleteBackupFiles((RequestOpBackup.Storage) mRequest, (ResponseOpBackup) mResponse, this);
                    break;
                case RequestOpBackup.OperationType.OP_GETBACKUP_STREAM:
                    mResponse = new ResponseOpBackup.GetStream();
                    BackupRestoreOperation.downloadBackup((RequestOpBackup.Storage) mRequest, (ResponseOpBackup.GetStream) mResponse, this);
                    break;
                case RequestOpBackup.OperationType.OP_GETBACKUP_CALLLOG:
                    mResponse = new ResponseOpBackup.GetCallLog();
                    BackupRestoreOperation.getCallLogs((RequestOpBackup.Storage) mRequest, (ResponseOpBackup.GetCallLog) mResponse, this);
                    break;
                default:
                    // throw exception.
                    BackupRestoreErrors.throwException(4, null);
            }
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            // The response is still null when the failure happened before the switch created one.
            if (mResponse == null)
                mResponse = new ResponseOpBackup();

            mResponse.mSucceedd = false;
            mResponse.mErrorDescription = ex.getMessage();
        }
        // Reached after both success and caught failure, so waitToFinish stops polling.
        mFinished = true;
        return null;
    }

    /**
     * The task is always cancelable, and the listener decides how results are shown; passing null
     * falls back to the response's own displayResult dialogs.
     */
    public static void newBackupRestoreTask(RequestOpBackup.Storage request, Context context, IBackupRestoreResponseListener responseListener) {
        OpAsyncTask task = new OpAsyncTask();
        task.setContext(context, request, true, responseListener);
        task.execute((Void[]) null);
    }
}
