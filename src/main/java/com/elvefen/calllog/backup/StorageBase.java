/*
 * Defines the shared base for backup storage back ends. It picks the singleton for a numeric
 * storage type, tracks the sign-in state and the last error text, and stores an account name in
 * preferences under a key that each subclass supplies. The backup format is a zip archive with one
 * XML entry of call logs. To write, writeFileBackup asks the subclass for an output stream, fills
 * it through writeZipArchive, then passes the same stream back to writeBackupStream for delivery.
 * To read, readFileBackup gets a stream from readBackupStream and parses it in readZipArchive.
 * Failures are caught, recorded in mLastError and returned as false or null.
 */
package com.elvefen.calllog.backup;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.XMLExporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class StorageBase {
	/**
	 * Holds -1 until the constructor runs; getInstance maps 0, 1 and 2 to the phone, Dropbox and
	 * Google Drive singletons.
	 */
	protected int mStorageType = -1;
	protected int mAuthState = AuthState.STATE_NONE;
	protected String mLastError = "";
	
	/**
	 * Each constant is sent by setAuthState as the message code to the caller's Handler. The
	 * Dropbox flow moves from NONE to WAIT_AUTHENTIFICATION or CHECK_CONNECTION, and then to
	 * DONE_OK or DONE_FAILED.
	 */
	public class AuthState {
		public static final int STATE_NONE 	= 0;
		public static final int STATE_INIT_SESION	= 1;
		public static final int STATE_WAIT_AUTHENTIFICATION	= 2;
		public static final int STATE_CHECK_AUTHENTIFICATION = 3;
		public static final int STATE_CHECK_CONNECTION = 4;
		public static final int STATE_DONE_OK = 5;
		public static final int STATE_DONE_FAILED = 6;
	}
	
	public StorageBase(int storageType) {
		mStorageType = storageType;
		mLastError = "";
		mAuthState = AuthState.STATE_NONE;
	}
	
	/**
	 * Returns null for any type other than 0, 1 or 2, so callers must check the result. Each
	 * subclass's instance() creates its object lazily.
	 */
	public static synchronized StorageBase getInstance(int storageType) {
		switch (storageType) {
		case 0:
			return StoragePhone.instance();
		case 1:
			return StorageDropBox.instance();
		case 2:
			return StorageGoogleDrive.instance();			
		}

		return null;
	}
	
	public int getStorageType() {
		return mStorageType;
	}
	
	public abstract String getStorageName();
	
	public abstract String getLocation();
	
	public String getLastError() {
		return mLastError;		
	}
	
	public void setLastError(String error) {
		mLastError = error;
	}
	
	public void clearLastError() {
		mLastError = "";
	}
	
	/**
	 * Picks the error text in order: the localized message, then the plain message, then the
	 * generic text for code -1. This way mLastError is never left null. Subclasses may override
	 * this to map their own exception types.
	 */
	protected void handleException(Exception ex) {
		ExceptionHandling.handleException(ex);
		
		mLastError = ex.getLocalizedMessage();
		if (mLastError==null)
			mLastError = ex.getMessage();
		if (mLastError==null)
			mLastError = BackupRestoreErrors.getErrorText(-1);
	}
	
	public int getAuthState() {
		return mAuthState;
	}
	
	/**
	 * The new state is stored first, so a handler that reads getAuthState sees the value it was
	 * sent. A null handler just updates the state silently.
	 */
	public void setAuthState(int authState, Handler notifyChangeState) {
		mAuthState = authState;
		
		if (notifyChangeState!=null) {
			notifyChangeState.sendEmptyMessage(mAuthState);		
		}
	}
	
	public void logOut() {
		mAuthState = AuthState.STATE_NONE;
	}
	
	/**
	 * The base default reports a login. StorageDropBox overrides it to check for a stored access
	 * token.
	 */
	public boolean hasLogIn() {
		return true;
	}
	
	
	public abstract void initSession(Activity activity, Handler notifyChangeState);
	public abstract void checkAuthentication(Handler notifyChangeState);
	public abstract boolean validateSession();
	public abstract void checkConnection(Activity activity, Handler notifyChangeState);
	public abstract void cancelCheckConnection();
	public abstract OutputStream getBackupWriteStream(BackupStorageInfo storageInfo);
	public abstract InputStream readBackupStream(BackupStorageInfo storageInfo, IBackupProgressListener fileOperationProgressListener);
	public abstract boolean writeBackupStream(BackupStorageInfo storageInfo, OutputStream ostream, IBackupProgressListener fileOperationProgressListener);
	public abstract ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo storageInfo);
	public abstract boolean deleteBackupFile(BackupStorageInfo storageInfo);	

	public void setAccountName(String accountName, Activity activity, Handler notifyChangeState) {
	}
	
	protected abstract String getStoreAcountNameKey();
	
	/**
	 * Returns null when the subclass key is empty or the preference read throws.
	 */
	public String getAccountName() {
		String accountName = null;
		
		try {
			String key = getStoreAcountNameKey();
			if (!TextUtils.isEmpty(key)) {
				accountName = AppPrefereces.getStringPref(key, null);
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		
		return accountName;
	}
	
	protected void storeAccountName(String accountName) {
		try {
			String key = getStoreAcountNameKey();
			if (!TextUtils.isEmpty(key)) {
				AppPrefereces.setStringPref(key, accountName);
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	protected void clearAccountName() {
		try {
			String key = getStoreAcountNameKey();
			if (!TextUtils.isEmpty(key)) {
				AppPrefereces.removePref(key);
				
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}	
	
	
	/**
	 * The finally block always pairs onEnd(7) with onStart(7), even on an early return. On success
	 * the stream is closed here and then set to null, so the closeableClose in finally does
	 * nothing. On failure, finally closes it. If the listener cancels after the archive is built,
	 * the method returns true without calling writeBackupStream.
	 */
	public final boolean writeFileBackup(BackupStorageInfo storageInfo, Collection<LogInfo> callLogs, AtomicInteger succeededWrite, IBackupProgressListener fileOperationProgressListener) {
		OutputStream backupStream = null;

		try {
			if (fileOperationProgressListener!=null)
				fileOperationProgressListener.onStart(7);
			
			backupStream = getBackupWriteStream(storageInfo);
			if (backupStream==null)
				return false;

			if (!writeZipArchive(backupStream, callLogs, succeededWrite, fileOperationProgressListener))
				return false;
			
			if (fileOperationProgressListener!=null && fileOperationProgressListener.isCancel())
				return true;
			
			if (!writeBackupStream(storageInfo, backupStream, fileOperationProgressListener))
				return false;
			
			backupStream.close();
			backupStream = null;
			
			return true;
		}
		catch (Exception ex) {
			handleException(ex);
			return false;
		}
		finally {
			if (fileOperationProgressListener!=null)
				fileOperationProgressListener.onEnd(7);		
			
			CloseableUtil.closeableClose(backupStream);			
		}
	}
	
	protected final boolean writeZipArchive(OutputStream ostream, Collection<LogInfo> callLogs, AtomicInteger succeededWrite, IBackupProgressListener fileOperationProgressListener) throws IOException 
	{
		ZipOutputStream zipStream = null;

		try {
			// Reset before any work, so the caller reads 0 on every failure path, including a null
			// callLogs.
			succeededWrite.set(0);

			if (callLogs==null)
				return false;

			try {
				zipStream = new ZipOutputStream(ostream);

				ZipEntry zipEntry = new ZipEntry("CallLogBackup.xml");
				zipStream.putNextEntry(zipEntry);

				// A negative result counts as failure. A value of zero or more is the number of
				// logs written, and it is copied into succeededWrite.
				int succeeded = XMLExporter.getXMLFromCallLogs(zipStream, callLogs, fileOperationProgressListener);
				if (succeeded<0) {
					zipStream.closeEntry();
					return false;
				}

				succeededWrite.set(succeeded);
				
				zipStream.closeEntry();

				return true;
			}
			catch (Exception ex) {
				handleException(ex);
				return false;			
			}
		}
		finally {
			CloseableUtil.closeableClose(zipStream);	
		}
	}
	
	public final boolean readFileBackup(BackupStorageInfo storageInfo, ArrayList<LogInfo> callLogs, IBackupProgressListener fileOperationProgressListener) {
		InputStream backupStream = null;
		
		try {
			// Cleared first so a stale message from an earlier operation is not reported after a
			// read that succeeds.
			mLastError = "";

			if (fileOperationProgressListener!=null)
				fileOperationProgressListener.onStart(8);

			backupStream = readBackupStream(storageInfo, fileOperationProgressListener);
			if (backupStream==null)
				return false;
			
			// The parsed logs are added to the caller's callLogs list.
			return readZipArchive(backupStream, callLogs, fileOperationProgressListener);
		}
		catch (Exception ex) {
			handleException(ex);
			return false;
		}
		finally {
			if (fileOperationProgressListener!=null)
				fileOperationProgressListener.onEnd(8);

			CloseableUtil.closeableClose(backupStream);
		}
	}
	
	/**
	 * Parses only the first entry named CallLogBackup.xml or UnlimitedCallLogBackup.xml and
	 * ignores any entries after it. Its result becomes the method's result. An exception while
	 * reading falls through to return false.
	 */
	protected final boolean readZipArchive(InputStream istream, ArrayList<LogInfo> callLogs, IBackupProgressListener fileOperationProgressListener) throws IOException 
	{
		ZipInputStream zipStream = null;

		try {
			zipStream = new ZipInputStream(istream);
			
			ZipEntry zipEntry;

			while ((zipEntry=zipStream.getNextEntry())!=null) {
				if (zipEntry.getName().equals("CallLogBackup.xml") || zipEntry.getName().equals("UnlimitedCallLogBackup.xml"))
				{
					return XMLExporter.getCallLogsFromXML(zipStream, callLogs, fileOperationProgressListener);
				}
			}

			// archive without a backup entry counts as success
			return true;
		}
		catch (Exception ex) {
			handleException(ex);
		}
		finally {
			CloseableUtil.closeableClose(zipStream);
		}

		return false;
	}

}
