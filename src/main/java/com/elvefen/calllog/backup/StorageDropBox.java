/*
 * Implements the Dropbox back end as a singleton of storage type 1, built on the Dropbox client2
 * SDK. Sign-in runs in three calls. initSession builds a session from any stored token and starts
 * OAuth2 if it is not linked. checkAuthentication finishes OAuth, saves the token and moves to
 * CHECK_CONNECTION. checkConnection runs a background task that fetches the account name and
 * reports DONE_OK or DONE_FAILED. All backup data is held in memory: the write stream is a byte
 * buffer uploaded as a whole, and a download is fully buffered before it is returned. Every remote
 * call goes through mApi behind validateSession, and handleException turns Dropbox errors into
 * user text.
 */
package com.elvefen.calllog.backup;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxFileSizeException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AppKeyPair;
import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public final class StorageDropBox extends StorageBase {
	
	/**
	 * Stays null until initSession runs and becomes null again after logOut. While it is null,
	 * validateSession rejects every remote operation.
	 */
	private DropboxAPI<AndroidAuthSession> mApi;   
	/**
	 * Non-null only while a connection check is running. It is cleared in onPostExecute, in both
	 * onCancelled overloads, and in cancelCheckConnection.
	 */
	private AsyncTask<Void, Void, Boolean> mCheckConnectionTask = null;

	
	static StorageDropBox sInstance;
	
	public StorageDropBox() {
		super(1);
	}

	public String getStorageName() {
		return AppContext.getResString(R.string.storagetype_dropbox);
	}

	public String getLocation() {
		return "<Dropbox>/Apps/CallLogMonitor/";
	}

	/**
	 * Used by the base class helpers that read, store and clear the account name.
	 */
	public String getStoreAcountNameKey() {
		return "pref.backup.dropbox.accountname"; 
	}

	/**
	 * Reuses an existing mApi. Because buildSession restores a saved token, a session that is
	 * already linked skips OAuth and goes straight to CHECK_CONNECTION.
	 */
	public void initSession(Activity activity, Handler notifyChangeState) {
		try {
			if (mApi==null) {
				AndroidAuthSession session = buildSession();
				mApi = new DropboxAPI<AndroidAuthSession>(session);
			}

			if (!mApi.getSession().isLinked()) {
				// If this check fails, no OAuth is started and the state becomes DONE_FAILED with
				// the error text for code 8.
				if (!AuthActivity.checkAppBeforeAuth(activity, "YOUR_DROPBOX_APP_KEY", false)) {
					mLastError = BackupRestoreErrors.getErrorText(8);
					setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
					return;
				}

				// OAuth continues in the Dropbox activity. After it returns, the caller must call
				// checkAuthentication to finish linking.
				mApi.getSession().startOAuth2Authentication(activity);				
				setAuthState(AuthState.STATE_WAIT_AUTHENTIFICATION, notifyChangeState);
			}
			else {
				setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);		
			}
		}
		catch (Exception ex) {
			handleException(ex);
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}
	
	/**
	 * The steps run in this order: reset the base state, unlink and drop the session, remove the
	 * saved token, and clear the account name. Exceptions are only logged and mLastError is left
	 * unchanged.
	 */
	public void logOut() {
		try {
			super.logOut();
			
			if (mApi!=null) {
				if (mApi.getSession()!=null)
					mApi.getSession().unlink();
				mApi = null;
			}
			AppPrefereces.removePref("pref.backup.dropbox.accesstoken");
			
			clearAccountName();
		}
		catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	
	}

	/**
	 * Checks only for a saved token, not whether the live session still works.
	 */
	public boolean hasLogIn() {
		try {
			String accessToken = AppPrefereces.getStringPref("pref.backup.dropbox.accesstoken", null);
			if (!TextUtils.isEmpty(accessToken))
				return true;
		}
		catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	
		return false;		
	}
	
	/**
	 * Needs the mApi created by initSession. An IllegalStateException from finishAuthentication is
	 * passed to BackupRestoreErrors.throwException with code 8, and whatever that throws reaches
	 * the outer catch and ends in DONE_FAILED.
	 */
	public void checkAuthentication(Handler notifyChangeState) {

		try {
			if (!validateSession()) {
				setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
				return;
			}

			AndroidAuthSession session = mApi.getSession();

			if (session.authenticationSuccessful()) {
				try {
					// Mandatory call to complete the auth
					session.finishAuthentication();

					// Store it locally in our app for later use
					String accessToken = session.getOAuth2AccessToken();
					if (!TextUtils.isEmpty(accessToken)) 
						AppPrefereces.setStringPref("pref.backup.dropbox.accesstoken", accessToken);
				} catch (IllegalStateException e) {
					BackupRestoreErrors.throwException(8, e.getLocalizedMessage());
				}
			}


			// Catches the case where no OAuth result was pending and no saved token had linked the
			// session.
			if (!mApi.getSession().isLinked()) {
				mLastError = BackupRestoreErrors.getErrorText(7);
				setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
				return;
			}

			setAuthState(AuthState.STATE_CHECK_CONNECTION, notifyChangeState);		
		}
		catch (Exception ex) {
			handleException(ex);
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
		}
	}

	/**
	 * The account lookup is a network call, so it runs in doInBackground. The state message is
	 * sent from onPostExecute.
	 */
	public void checkConnection(final Activity activity, final Handler notifyChangeState) {
		if (!validateSession()) {
			setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
			return;
		}

		mCheckConnectionTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Errors pass through this class's handleException. An unlinked or 401
					// response there also logs the user out.
					DropboxAPI.Account accountInfo = mApi.accountInfo();
					if (accountInfo!=null) {
						storeAccountName(accountInfo.displayName);
					}
				}
				catch (Exception ex) {
					handleException(ex);
					return false;
				}
	
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				mCheckConnectionTask = null;

				if (result) 
					setAuthState(AuthState.STATE_DONE_OK, notifyChangeState);
				else
					setAuthState(AuthState.STATE_DONE_FAILED, notifyChangeState);
			}

			@Override
			protected void onCancelled(Boolean result) {
				// Cancellation only clears the task reference; no state message is sent.
				mCheckConnectionTask = null;
			}

			@Override
			protected void onCancelled() {
				mCheckConnectionTask = null;				
			}
		};

		mCheckConnectionTask.execute((Void[])null);		
	}
	
	public void cancelCheckConnection() {
		try {
			if (mCheckConnectionTask!=null) {
				mCheckConnectionTask.cancel(true);
				mCheckConnectionTask = null;			
			}
		}
		catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}		
	}
	
	/**
	 * Compares exact classes, so a subclass of these exception types falls through to the base
	 * message logic. Unlinked and 401 errors call logOut, which removes the token, so hasLogIn
	 * then returns false. For example, a server error with another code uses the body's userError,
	 * then error, then "Dropbox error.". Any exception raised while mapping is swallowed.
	 */
	protected void handleException(Exception dbEx) {
		try {
			ExceptionHandling.handleException(dbEx);

			if (dbEx.getClass() == DropboxUnlinkedException.class) {
				mLastError = BackupRestoreErrors.getErrorText(7);
				logOut();
			}
			else if (dbEx.getClass() == DropboxFileSizeException.class) {
				mLastError = "This file is too big to upload.";
			}
			else if  (dbEx.getClass() == FileNotFoundException.class) {
				mLastError = BackupRestoreErrors.getErrorText(11);
			}
			else if (dbEx.getClass() == DropboxServerException.class) {
				switch (((DropboxServerException)dbEx).error) {
				case DropboxServerException._401_UNAUTHORIZED:
					// Unlinked, or the access token was invalidated,
					// The user needs to relink their Dropbox account.
					mLastError = "Unauthorized.";
					logOut();
					break;

				case DropboxServerException._403_FORBIDDEN:
					// Unable to access this file or folder.
					mLastError = "Not allowed to access this.";
					break;

				case DropboxServerException._404_NOT_FOUND:
					// The file or folder you tried to access is not in the
					// user's Dropbox.
					mLastError = "Path not found.";
					break;

				case DropboxServerException._507_INSUFFICIENT_STORAGE:
					// The user is over their Dropbox quota.
					mLastError = "Over quota.";
					break;

				default:
					// Some sort of error occurred.
					mLastError = ((DropboxServerException)dbEx).body.userError;
					if (mLastError==null)
						mLastError = ((DropboxServerException)dbEx).body.error;
					if (mLastError==null)
						mLastError = "Dropbox error.";
					break;
				}

			}
			else if (dbEx.getClass() == DropboxIOException.class) {
				mLastError = "Network error.";
			}
			else {
				super.handleException(dbEx);
			}
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Checks only that a session object exists, not that it is linked.
	 */
	public boolean validateSession() {
		if (mApi==null) {
			mLastError = BackupRestoreErrors.getErrorText(7);
			return false;
		}

		return true;
	}

	/**
	 * Restores the saved OAuth2 token so that a linked account survives an app restart without
	 * repeating OAuth.
	 */
	protected AndroidAuthSession buildSession() {
		AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
		
		String accessToken = AppPrefereces.getStringPref("pref.backup.dropbox.accesstoken", null);
		if (!TextUtils.isEmpty(accessToken))
			session.setOAuth2AccessToken(accessToken);

		return session;
	}

	/**
	 * Copies the whole buffer to an array and uploads its exact length. putFileOverwrite replaces
	 * any existing file with the same name.
	 */
	public boolean uploadFile(String fileName, ByteArrayOutputStream ostream) {
		try {
			if (!validateSession())
				return false;

			byte[] bytes = ostream.toByteArray();
			ByteArrayInputStream istream = new ByteArrayInputStream(bytes);
			mApi.putFileOverwrite(fileName, istream, bytes.length, null);
			
			return true;
		}
		catch (Exception ex) {
			handleException(ex);
			return false;
		}
	}

	/**
	 * The whole file is downloaded into memory before a stream is returned. On any failure it
	 * returns null with mLastError set.
	 */
	public InputStream downloadFile(String fileName) {
		try {
			if (!validateSession())
				return null;

			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			mApi.getFile(fileName, null, ostream, null);
			
			ByteArrayInputStream istream = new ByteArrayInputStream(ostream.toByteArray());
			return istream;
		}
		catch (Exception ex) {
			handleException(ex);
			return null;
		}
	}
	
	/**
	 * The bytes stay in memory until writeBackupStream. writeFileBackup passes this same object
	 * back, which is what makes the ByteArrayOutputStream cast there hold.
	 */
	public OutputStream getBackupWriteStream(BackupStorageInfo storageInfo)  {
		try {
			return new ByteArrayOutputStream();
		}
		catch (Exception ex) {
			handleException(ex);
			return null;
		}
	}
	
	/**
	 * The onStart(5)/onEnd(5) pair covers the upload, nested inside the base class's code 7 pair.
	 */
	public boolean writeBackupStream(BackupStorageInfo storageInfo, OutputStream ostream, IBackupProgressListener fileOperationProgressListener) {
		if (fileOperationProgressListener!=null)
			fileOperationProgressListener.onStart(5);
		
		boolean res = uploadFile(storageInfo.mFileName, (ByteArrayOutputStream)ostream);
		
		if (fileOperationProgressListener!=null)
			fileOperationProgressListener.onEnd(5);
		
		return res;
	}

	/**
	 * The onStart(6)/onEnd(6) pair covers the download, nested inside the base class's code 8
	 * pair.
	 */
	public InputStream readBackupStream(BackupStorageInfo storageInfo, IBackupProgressListener fileOperationProgressListener) {
		if (fileOperationProgressListener!=null)
			fileOperationProgressListener.onStart(6);
		
		InputStream res = downloadFile(storageInfo.mFileName);
		
		if (fileOperationProgressListener!=null)
			fileOperationProgressListener.onEnd(6);
		
		return res;
	}
	
	/**
	 * A null result means failure (no session or an exception), while an empty list means no
	 * backups were found. Only files that are not deleted and whose names pass isBackupFile are
	 * kept. The modified time falls back to 0 when the date cannot be parsed.
	 */
	public ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo storageInfo) {
		ArrayList<BackupFileInfo> files = null;

		try {
			if (!validateSession()) {
				files = null;
			}
			else {
				files = new ArrayList<BackupFileInfo>();

				DropboxAPI.Entry dirEnt = mApi.metadata("/", 0, null, true, null);
				if ( dirEnt.isDir && dirEnt.contents != null ) {
					for ( DropboxAPI.Entry ent: dirEnt.contents ) {
						if ( !ent.isDir && !ent.isDeleted ) {

							String fileName = ent.fileName();
							if (BackupStorageInfo.isBackupFile(fileName)) {
								long fileSize = ent.bytes;
								long lastModifyDate = 0;

								Date dLastModifyTime = RESTUtility.parseDate(ent.modified);
								if (dLastModifyTime!=null)
									lastModifyDate = dLastModifyTime.getTime();

								files.add(new BackupFileInfo(fileName, fileSize, lastModifyDate));
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			handleException(ex);
			files = null;
		}

		return files;
	}
	
	/**
	 * Deletes by file name and returns false when there is no session or the call throws.
	 */
	public boolean deleteBackupFile(BackupStorageInfo storageInfo) {
		try {
			if (!validateSession())
				return false;

			mApi.delete(storageInfo.mFileName);

			return true;
		}
		catch (Exception ex) {
			handleException(ex);
		}
		
		return false;
	}
	
	/**
	 * Synchronized lazy creation; getInstance(1) routes here, so callers share one object.
	 */
	public static synchronized StorageDropBox instance() {
		if (sInstance==null)
			sInstance = new StorageDropBox();
		
		return sInstance;
	}	
	
}
