/*
 * Static helpers that build a title and a message for backup storage results and show them in a
 * DialogBase with a single OK button. showConnectionError, showOperationError and
 * showOperationSuccess only assemble text from resource strings, storage details and response
 * counts, then call show. Every method catches any exception and hands it to ExceptionHandling, so
 * a failure to show never reaches the caller. The context must be an Activity, because show casts
 * it to reach the fragment manager.
 */
package com.elvefen.calllog.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.backup.BackupStorageInfo;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.backup.ResponseOpBackup;
import com.elvefen.calllog.backup.StorageBase;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;

public class BackupOpDlg {

    /**
     * A context that is not an Activity makes the cast throw; the catch below absorbs it and
     * nothing is shown.
     */
    public static void show(Context context, String title, String message) {

        try {
            DialogBase dlg = new DialogBase();
            dlg.setTitle(title);
            dlg.setContentText(message);
            dlg.setPositiveText(R.string.dialog_ok);
            dlg.show(((Activity) context).getFragmentManager(), "");

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    /**
     * The title is the connecting-error text, then the storage name in quotes when storageType
     * resolves to a storage, then "!". The message is detailedMessage, or the title repeated when
     * the detail is null or empty.
     */
    public static void showConnectionError(Context context, int storageType, String detailedMessage) {

        try {
            StringBuilder dlgTitle = new StringBuilder();
            StringBuilder dlgMessage = new StringBuilder();

            dlgTitle.append(AppContext.getResString(R.string.errmessage_dlg_connecting));

            StorageBase storage = StorageBase.getInstance(storageType);
            if (storage != null) {
                dlgTitle.append(" '");
                dlgTitle.append(storage.getStorageName());
                dlgTitle.append("'");
            }

            dlgTitle.append("!");

            if (TextUtils.isEmpty(detailedMessage)) {
                dlgMessage.append(dlgTitle.toString());
            } else {
                dlgMessage.append(detailedMessage);
            }

            show(context, dlgTitle.toString(), dlgMessage.toString());

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    /**
     * The title gets the error text only when not canceled, and the canceled text only when
     * canceled, so a canceled title starts with " '" followed by the operation name. The message
     * starts with storage details, then the detail text or the canceled text.
     */
    public static void showOperationError(Context context, RequestOpBackup request, boolean canceled, String detailedMessage) {

        try {
            StringBuilder dlgTitle = new StringBuilder();
            StringBuilder dlgMessage = new StringBuilder();

            if (!canceled) {
                dlgTitle.append(AppContext.getResString(R.string.errmessage_dlg_error));
            }

            dlgTitle.append(" '");
            dlgTitle.append(RequestOpBackup.OperationType.getOperationName(request.mOperationType));
            dlgTitle.append("' ");

            if (canceled) {
                dlgTitle.append(AppContext.getResString(R.string.errmessage_dlg_canceled));
            }

            dlgTitle.append("!");

            // This is an exact class comparison, so a subclass of RequestOpBackup.Storage adds no
            // location lines.
            if (request.getClass() == RequestOpBackup.Storage.class) {
                BackupStorageInfo storageInfo = ((RequestOpBackup.Storage) request).mStorageInfo;

                // Types 0, 2, 3, 4 and 5 add the location and the file name, type 1 adds only the
                // location, and any other type adds nothing. The trailing blank line separates
                // these details from the text that follows.
                switch (request.mOperationType) {

                case 0:
                case 2:
                case 3:
                case 4:
                case 5: {
                    dlgMessage.append(storageInfo.mLocation);
                    dlgMessage.append(GUIWrapperUtil.newLine());
                    dlgMessage.append(storageInfo.mFileName);
                    dlgMessage.append(GUIWrapperUtil.newLine());
                    dlgMessage.append(GUIWrapperUtil.newLine());
                } break;

                case 1: {
                    dlgMessage.append(storageInfo.mLocation);
                    dlgMessage.append(GUIWrapperUtil.newLine());
                    dlgMessage.append(GUIWrapperUtil.newLine());
                } break;
                }
            }

            // When canceled, any detailedMessage is dropped in favour of the fixed canceled text.
            if (!canceled) {
                if (detailedMessage != null && detailedMessage.length() > 0) {
                    dlgMessage.append(detailedMessage);
                }

            } else {
                dlgMessage.append(AppContext.getResString(R.string.errmessage_dlg_canceled));
            }

            show(context, dlgTitle.toString(), dlgMessage.toString());

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    /**
     * response must be non-null; its counts drive the message. Storage requests of types 0 and 2
     * first list the location and the file name.
     */
    public static void showOperationSuccess(Context context, RequestOpBackup request, ResponseOpBackup.BackupRestore response) {

        try {
            StringBuilder dlgTitle = new StringBuilder();
            StringBuilder dlgMessage = new StringBuilder();

            dlgTitle.append("'");
            dlgTitle.append(RequestOpBackup.OperationType.getOperationName(request.mOperationType));
            dlgTitle.append("' ");

            if (!response.mCanceled) {
                dlgTitle.append(AppContext.getResString(R.string.dlg_response_done));
            }
            else {
                dlgTitle.append(AppContext.getResString(R.string.errmessage_dlg_canceled));
            }

            if (request.getClass() == RequestOpBackup.Storage.class) {
                BackupStorageInfo storageInfo = ((RequestOpBackup.Storage) request).mStorageInfo;

                switch (request.mOperationType) {

                case 0:
                case 2: {
                    dlgMessage.append(storageInfo.mLocation);
                    dlgMessage.append(GUIWrapperUtil.newLine());
                    dlgMessage.append(storageInfo.mFileName);
                    dlgMessage.append(GUIWrapperUtil.newLine());
                    dlgMessage.append(GUIWrapperUtil.newLine());
                } break;
                }
            }

            int successResId = R.string.dlg_response_succeeded;

            // Type 2 labels the succeeded count with the restored text; every other type uses the
            // succeeded text.
            switch (request.mOperationType) {
            case 2: {
                successResId = R.string.dlg_response_restored;
            } break;
            }

            dlgMessage.append(AppContext.getResString(R.string.dlg_response_callLog));
            dlgMessage.append(GUIWrapperUtil.newLine());

            dlgMessage.append(AppContext.getResString(R.string.dlg_response_total));
            dlgMessage.append(response.mTotalCallLog);
            dlgMessage.append(GUIWrapperUtil.newLine());

            // The existing line appears only when some entries were already present.
            if (response.mExistCallLog > 0) {
                dlgMessage.append(AppContext.getResString(R.string.dlg_response_existing));
                dlgMessage.append(response.mExistCallLog);
                dlgMessage.append(GUIWrapperUtil.newLine());
            }

            dlgMessage.append(AppContext.getResString(successResId));
            dlgMessage.append(response.mSucceededCallLog);
            dlgMessage.append(GUIWrapperUtil.newLine());

            dlgMessage.append(AppContext.getResString(R.string.dlg_response_failed));
            // Failures are whatever is left after existing and succeeded entries, floored at 0.
            // For example, total 100, existing 20 and succeeded 75 gives 5; succeeded 90 would
            // give -10, which is shown as 0.
            int failedCallLog = response.mTotalCallLog - response.mExistCallLog - response.mSucceededCallLog;
            if (failedCallLog < 0) {
                failedCallLog = 0;
            }
            dlgMessage.append(failedCallLog);
            dlgMessage.append(GUIWrapperUtil.newLine());

            show(context, dlgTitle.toString(), dlgMessage.toString());

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }
}
