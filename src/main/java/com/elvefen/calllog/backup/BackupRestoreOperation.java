/*
 * Runs backup, restore, file listing, file deletion, log reading and download against the storage
 * backend chosen by the request's BackupStorageInfo. Nothing is returned; results go into the
 * response object. Most methods check the request, get the StorageBase, clear its last error and
 * delegate to it. A failed step raises through BackupRestoreErrors with a code and the storage's
 * last error, and a single catch block per method sets the response's failure flag and error text.
 * The progress listener is optional, and cancellation is checked at fixed points.
 */
package com.elvefen.calllog.backup;

import android.os.Environment;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * common operations for backup/restore.
 */
public final class BackupRestoreOperation {

	/**
	 * Takes a copy of all logs from LogManager and hands it to the storage, which counts written
	 * entries in the AtomicInteger. The count is copied into the response only after a successful
	 * write. For example, with 120 logs the total is 120, and succeeded is 120 on success or 0 if
	 * the write fails, while the total stays 120.
	 */
	public static void backupNew(RequestOpBackup.Storage request, ResponseOpBackup.BackupRestore responseFile, IBackupProgressListener progressListener) {
		ByteArrayOutputStream baos = null;
		try {
			// The throw happens inside the try, so an invalid request ends up in the catch below
			// like any other failure.
			if (null == request || null == request.mStorageInfo) {
				BackupRestoreErrors.throwException(0, null);
			}

			StorageBase storage = request.mStorageInfo.getStorage();
			// Clearing first means getLastError after a failed write reports only this call's
			// problem.
			storage.clearLastError();

			baos = new ByteArrayOutputStream();
			Collection<LogInfo> allLogs = LogManager.instance().getCopyOfLogs();
			// Canceling here returns before any response field is set, so the failure flag is not
			// cleared and nothing is written.
			if (null != progressListener && progressListener.isCancel()) {
				// operation canceled.
				return;
			}

			responseFile.mTotalCallLog = allLogs.size();
			AtomicInteger logsCountWriten = new AtomicInteger(0);

			if (!storage.writeFileBackup(request.mStorageInfo, allLogs, logsCountWriten, progressListener)) {
				BackupRestoreErrors.throwException(2, storage.getLastError());
			}

			responseFile.mSucceededCallLog = logsCountWriten.get();

		} catch (Exception e) {
			// Any exception, including the coded ones thrown above, marks the whole backup failed
			// and discards the written count.
			ExceptionHandling.handleException(e);
			responseFile.mSucceedd = false;
			responseFile.mSucceededCallLog = 0;
			responseFile.mErrorDescription = e.getMessage();
		} finally {
			CloseableUtil.closeableClose(baos);
		}
	}

	/**
	 * restore from the backup file.
	 */
	public static void restore(RequestOpBackup.Storage request, ResponseOpBackup.BackupRestore responseFile, IBackupProgressListener progressListener) {
		// Reads the backup into a list, inserts it through LogManager and splits the total into
		// inserted and already existing entries.
		try {
			if (null == request || null == request.mStorageInfo) {
				BackupRestoreErrors.throwException(0, null);
			}

			StorageBase storage = request.mStorageInfo.getStorage();
			storage.clearLastError();

			ArrayList<LogInfo> allLogs = new ArrayList<LogInfo>();
			// getBackupList clears the list before filling it; a false result becomes error code
			// 3.
			if (!getBackupList(request.mStorageInfo, allLogs, progressListener)) {
				BackupRestoreErrors.throwException(3, storage.getLastError());
			}

			// Canceling after the read returns with the response untouched, so nothing is
			// restored.
			if (null != progressListener && progressListener.isCancel()) {
				// operation canceled.
				return;
			}

			// reset the total logs from backup file.
			responseFile.mTotalCallLog = allLogs.size();
			// Example: a backup of 50 logs that inserts 30 gives succeeded 30 and existing 20. A
			// negative result zeroes both counts but does not set the failure flag.
			int insertedLogs = LogManager.instance().restoreFromBackup(allLogs, progressListener);

			// assign the inserted logs
			if (insertedLogs < 0) {
				responseFile.mExistCallLog = 0;
				responseFile.mSucceededCallLog = 0;
			} else {
				responseFile.mSucceededCallLog = insertedLogs;
				responseFile.mExistCallLog = responseFile.mTotalCallLog - responseFile.mSucceededCallLog;
			}

			// update phone logs.
			if (insertedLogs > 0) {
				// The phone's logs are refreshed only when at least one entry was inserted.
				LogManager.instance().updatePhoneLogs(progressListener);
			}

		} catch (Exception e) {
			ExceptionHandling.handleException(e);
			responseFile.mSucceedd = false;
			responseFile.mErrorDescription = e.getMessage();
		}
	}

	/**
	 * Fills allLogs from the storage named by storageInfo and turns any exception into a false
	 * return, so callers only test the boolean.
	 */
	protected static boolean getBackupList(BackupStorageInfo storageInfo, ArrayList<LogInfo> allLogs, IBackupProgressListener progressListener) {
		boolean succeededd = false;
		try {
			if (null != allLogs) {
				allLogs.clear();
			}

			StorageBase storage = storageInfo.getStorage();
			storage.clearLastError();

			succeededd = storage.readFileBackup(storageInfo, allLogs, progressListener);

		} catch (Exception e) {
			ExceptionHandling.handleException(e);
			succeededd = false;
		}
		return (succeededd);
	}

	/**
	 * Fills response.mBackupFileInfo with the files the storage reports. onEnd runs in the finally
	 * block whatever happens.
	 */
	public static void getBackupFiles(RequestOpBackup.Storage request, ResponseOpBackup.GetFiles response, IBackupProgressListener progressListener) {
		try {
			if (null == request || null == request.mStorageInfo) {
				BackupRestoreErrors.throwException(0, null);
			}

			if (null != progressListener) {
				progressListener.onStart(IBackupProgressListener.TaskType.BACKUP_GETFILES);
			}

			StorageBase storage = request.mStorageInfo.getStorage();
			storage.clearLastError();
			response.mBackupFileInfo = storage.getBackupFiles(request.mStorageInfo);

			// A null list from the storage is treated as failure, with error code 5.
			if (null == response.mBackupFileInfo) {
				BackupRestoreErrors.throwException(5, storage.getLastError());
			}

		} catch (Exception e) {
			ExceptionHandling.handleException(e);

			response.mSucceedd = false;
			response.mErrorDescription = e.getMessage();

		} finally {
			if (null != progressListener) {
				progressListener.onEnd(IBackupProgressListener.TaskType.BACKUP_GETFILES);
			}
		}
	}

	/**
	 * Asks the storage to delete the file described by the request's storage info; a false result
	 * becomes error code 6.
	 */
	public static void deleteBackupFiles(RequestOpBackup.Storage request, ResponseOpBackup response, IBackupProgressListener progressListener) {
		try {
			if (null == request || null == request.mStorageInfo) {
				BackupRestoreErrors.throwException(0, null);
			}

			if (null != progressListener) {
				progressListener.onStart(IBackupProgressListener.TaskType.BACKUP_DELETEFILE);
			}

			StorageBase storage = request.mStorageInfo.getStorage();
			storage.clearLastError();

			if (!storage.deleteBackupFile(request.mStorageInfo)) {
				BackupRestoreErrors.throwException(6, storage.getLastError());
			}

		} catch (Exception e) {
			ExceptionHandling.handleException(e);

			response.mSucceedd = false;
			response.mErrorDescription = e.getMessage();

		} finally {
			if (null != progressListener) {
				progressListener.onEnd(IBackupProgressListener.TaskType.BACKUP_DELETEFILE);
			}
		}
	}

	/**
	 * Reads the backup straight into response.mCallLogs without touching the phone's logs.
	 */
	public static void getCallLogs(RequestOpBackup.Storage request, ResponseOpBackup.GetCallLog response, IBackupProgressListener progressListener) {
		try {
			if (null == request || null == request.mStorageInfo) {
				BackupRestoreErrors.throwException(0, null);
			}

			StorageBase storage = request.mStorageInfo.getStorage();
			storage.clearLastError();

			if (!getBackupList(request.mStorageInfo, response.mCallLogs, progressListener)) {
				BackupRestoreErrors.throwException(3, storage.getLastError());
			}

		} catch (Exception e) {
			ExceptionHandling.handleException(e);
			response.mSucceedd = false;
			response.mErrorDescription = e.getMessage();
		}
	}

	/**
	 * For phone storage, only the file path is reported. Other storage requires mounted external
	 * storage (error code 12). The storage's stream is then copied into the app's external files
	 * directory under the backup's file name, overwriting any file of that name.
	 */
	public static void downloadBackup(RequestOpBackup.Storage request, ResponseOpBackup.GetStream response, IBackupProgressListener progressListener) {
		FileOutputStream fos = null;
		InputStream bis = null;
		try {
			if (null == request || null == request.mStorageInfo) {
				BackupRestoreErrors.throwException(0, null);
			}

			if (request.mStorageInfo.mStorageType == BackupStorageInfo.StorageType.STORAGE_PHONE) {
				// phone storage.
				File phoneFile = new File(request.mStorageInfo.mFilePath, request.mStorageInfo.mFileName);
				response.mStreamFilePath = phoneFile.getPath();

				return;
			}

			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				BackupRestoreErrors.throwException(12, null);
			}

			StorageBase storage = request.mStorageInfo.getStorage();
			storage.clearLastError();

			bis = storage.readBackupStream(request.mStorageInfo, progressListener);

			// write to the sdcard
			File sdFile = new File(AppContext.getAppContext().getExternalFilesDir(null), request.mStorageInfo.mFileName);
			fos = new FileOutputStream(sdFile, false);

			// Copies in 1024-byte chunks until read returns -1; only count bytes of each chunk are
			// written, because the last read may fill the buffer only partly.
			byte[] buffer = new byte[1024];
			while (true) {
				int count = bis.read(buffer);
				if (count == -1) {
					break;
				}

				fos.write(buffer, 0, count);
			}
			// The output is closed before the path is published, so the file is complete when a
			// caller opens it.
			fos.close();
			response.mStreamFilePath = sdFile.getPath();

		} catch (Exception e) {
			ExceptionHandling.handleException(e);

			response.mSucceedd = false;
			response.mErrorDescription = e.getMessage();

		} finally {
			CloseableUtil.closeableClose(fos);
			CloseableUtil.closeableClose(bis);
		}
	}
}
