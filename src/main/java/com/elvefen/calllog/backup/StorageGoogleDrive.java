/*
 * Stores call log backups as zip files in one Drive folder through the Drive v2 client, with
 * instance() lazily creating one shared object. initSession builds the OAuth credential and, when
 * an account name is saved, the Drive service; otherwise it launches the account picker, and
 * setAccountName later builds the service. checkConnection then finds or creates the backup folder
 * on a background task and caches its id in mParentFolderId, which upload, download, listing and
 * lookup all read. The Drive service sits in a static field, so all instances share one session,
 * while each instance has its own credential.
 */
package com.elvefen.calllog.backup;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public final class StorageGoogleDrive extends StorageBase
{
	/**
	 * Request codes passed to startActivityForResult so the activity can tell the account picker
	 * result apart from the authorization result.
	 */
	public static final int RQS_ACCOUNT_PICKER = 1002;
	public static final int RQS_REQUEST_AUTHORIZATION = 1003;

	public static final String DRIVE_MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
	public static final String DRIVE_MIME_TYPE_ZIP = "application/zip";
	/**
	 * Templates for String.format: the first finds a non-trashed folder by title
	 * (checkParentFolder applies it to the root's children), the second lists all non-trashed zips
	 * under a parent id, the third finds a zip by title under a parent id.
	 */
	public static final String DRIVE_PARENT_FOLDER_QUERY = "mimeType = '%s' and title = '%s' and trashed = false";
	public static final String DRIVE_FILES_QUERY = "mimeType = '%s' and '%s' in parents and trashed = false";
	public static final String DRIVE_FILE_NAME_QUERY = "mimeType = '%s' and title = '%s' and '%s' in parents and trashed = false";

	private GoogleAccountCredential mCredential;
	/**
	 * Static, so a logOut on any instance clears the session for all of them; null means no
	 * session, and validateSession checks only this.
	 */
	private static Drive mService;
	/**
	 * Id of the backup folder, set by checkConnection and checkParentFolder and used by getFile
	 * and getBackupFiles as the parent in their queries.
	 */
	protected String mParentFolderId = null;
	/**
	 * The pending connection check, kept so cancelCheckConnection can stop it; cleared when it
	 * finishes or is cancelled.
	 */
	private AsyncTask<Void, Void, AsyncTaskResult> mCheckConnectionTask = null;

	/**
	 * Carries the outcome from the background thread to onPostExecute: a success flag, and the
	 * intent to start when Drive needs the user to grant access.
	 */
	protected static final class AsyncTaskResult
	{
		public boolean mSucceedd = true;
		public String mErrorDescription = "";
		public Intent mIntent = null;
	}

	static StorageGoogleDrive sInstance;

	/**
	 * synchronized so two threads calling at once can't each create an instance.
	 */
	public static synchronized StorageGoogleDrive instance()
	{
		if (sInstance == null)
			sInstance = new StorageGoogleDrive();
		return sInstance;
	}

	public StorageGoogleDrive()
	{
		super(2);
	}

	public String getStorageName()
	{
		return AppContext.getResString(R.string.storagetype_googledrive);
	}

	public String getLocation()
	{
		return "<Google Drive>/CallLogMonitor/";
	}

	public String getStoreAcountNameKey()
	{
		return "pref.backup.googledrive.accountname";
	}

	/**
	 * Intializes the Google Api Client
	 */
	@SuppressWarnings("deprecation")
	public void initSession(Activity activity, Handler notifyChangeState)
	{
		try
		{
			// The credential is built once and reused; it requests the full Drive scope and
			// retries with exponential back-off.
			if (mCredential == null)
			{
				mCredential = GoogleAccountCredential.usingOAuth2(AppContext.getAppContext(), Arrays.asList(DriveScopes.DRIVE))
						.setBackOff(new ExponentialBackOff());
			}
			// A service left from an earlier call is kept, so a repeated call only reports state 4
			// again.
			if (mService == null)
			{
				String accountName = getAccountName();
				// A saved account starts the session without asking the user; with none, state 2
				// is reported and the account picker is launched, and no service is built until an
				// account is chosen.
				if (accountName != null && accountName.length() > 0)
				{
					mCredential.setSelectedAccountName(accountName);
					mService = getDriveService(mCredential);
					setAuthState(4, notifyChangeState);
				} else
				{
					setAuthState(2, notifyChangeState);
					activity.startActivityForResult(mCredential.newChooseAccountIntent(), RQS_ACCOUNT_PICKER);
				}
			} else
				setAuthState(4, notifyChangeState);
		} catch (Exception ex)
		{
			// Any failure is passed to handleException and ends in state 6.
			handleException(ex);
			setAuthState(6, notifyChangeState);
		}
	}
	
	@Override
	public void logOut()
	{
		try
		{
			// Dropping the static service makes validateSession fail on every instance until an
			// account is chosen again; the credential is kept, so setAccountName can rebuild the
			// service.
			super.logOut();
			if (mService != null)
				mService = null;
			clearAccountName();
		}catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	public boolean hasLogIn()
	{
		boolean hasAccount = false;		
		try
		{
			String savedName = getAccountName();
			// Only the saved name is checked, so this can be true while mService is still null,
			// for example before initSession has run.
			hasAccount = (savedName != null && savedName.length() > 0);
		} catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
			hasAccount = false;
		}
		return hasAccount;
	}

	@SuppressWarnings("deprecation")
	public void setAccountName(String accountName, Activity activity, Handler notifyChangeState)
	{
		try
		{
			// initSession must run first; without a credential no service can be built, so error 7
			// is stored and state 6 reported.
			if (mCredential == null)
			{
				mLastError =  BackupRestoreErrors.getErrorText(7);
				setAuthState(6, notifyChangeState);
			}
			else if (accountName != null && accountName.length() != 0)
			{
				// The name is applied to the credential before the service is built, then saved so
				// the next initSession can skip the picker.
				mCredential.setSelectedAccountName(accountName);
				mService = getDriveService(mCredential);
				storeAccountName(accountName);
				setAuthState(4, notifyChangeState);
			} else
			{
				// An empty name counts as a failed pick, and the Play services status picks the
				// message: a missing, outdated or disabled service gets its own text, otherwise
				// error 9 is used.
				int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
				if (errCode != ConnectionResult.SUCCESS)
					mLastError = getPlayServiceError(errCode);
				else
					mLastError = BackupRestoreErrors.getErrorText(9);				
				setAuthState(6, notifyChangeState);
			}
		} catch (Exception ex)
		{
			handleException(ex);
			setAuthState(6, notifyChangeState);
		}
	}

	public void checkAuthentication(Handler notifyChangeState)
	{
		// Do nothing just return because we do not have to check for Google Drive
	}

	/**
	 * Check weather the connection to manageable storage is initialized and is valid
	 * or not. Here we are checking that the account permission and "CallLogMonitor/" folder at root
	 * of google drive. The check itself runs in a background task.
	 */
	public void checkConnection(final Activity activity, final Handler notifyChangeState)
	{
		try
		{
			// Without a service the check fails at once with state 6 and no task is started.
			if (validateSession() == false)
				setAuthState(6, notifyChangeState);
			else
			{
				mCheckConnectionTask = new AsyncTask<Void, Void, AsyncTaskResult>()
				{
					@Override
					protected AsyncTaskResult doInBackground(Void... params)
					{
						final AsyncTaskResult res = new AsyncTaskResult();
						try
						{
							// Runs off the UI thread: looks among the root's children for a
							// non-trashed folder with the backup title, takes the first match or
							// creates the folder, and caches its id.
							ChildList child = mService.children().list("root").setQ(String.format(DRIVE_PARENT_FOLDER_QUERY, DRIVE_MIME_TYPE_FOLDER, "CallLogMonitor/")).execute();
							if (child.getItems().isEmpty())
							{
								File file = new File();
								file.setTitle("CallLogMonitor/");
								file.setMimeType(DRIVE_MIME_TYPE_FOLDER);
								mParentFolderId = mService.files().insert(file).execute().getId();
							} else
								mParentFolderId = child.getItems().get(0).getId();
						}catch (UserRecoverableAuthIOException ex)
						{
							// Drive needs the user's consent here; the intent it carries is handed
							// back so onPostExecute can open the consent screen, and if reading it
							// fails the result has no intent and the check ends in state 6.
							handleException(ex);
							res.mSucceedd = false;
							try
							{
								res.mIntent = ex.getIntent();
							} catch (Exception ex1)
							{
							}
						} catch (Exception ex)
						{
							handleException(ex);
							res.mSucceedd = false;
							// For a Play services failure only, the status text is appended to
							// mLastError.
							if (ex instanceof GooglePlayServicesAvailabilityIOException)
							{
								int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
								if (errCode != ConnectionResult.SUCCESS)
									mLastError += getPlayServiceError(errCode);
							}
						}
						return res;
					}
	
					// Runs on the UI thread: success reports state 5, a consent intent starts the
					// authorization screen with RQS_REQUEST_AUTHORIZATION without reporting a
					// state, and any other failure reports state 6.
					protected void onPostExecute(AsyncTaskResult result)
					{
						super.onPostExecute(result);
						// Cleared before reporting so a later cancelCheckConnection finds no task
						// to cancel.
						mCheckConnectionTask = null;
						if (result.mSucceedd)
							setAuthState(5, notifyChangeState);
						else if (result.mIntent != null)
							activity.startActivityForResult(result.mIntent, RQS_REQUEST_AUTHORIZATION);
						else
							setAuthState(6, notifyChangeState);
					};
	
					@Override
					protected void onCancelled(AsyncTaskResult result)
					{
						// AsyncTask calls neither onPostExecute nor a state report for a cancelled
						// task, so clearing the field is all that happens.
						mCheckConnectionTask = null;
					};
	
					@Override
					protected void onCancelled()
					{
						mCheckConnectionTask = null;
					}
				};
				mCheckConnectionTask.execute((Void[])null);
			}
		} catch (Exception ex)
		{
			handleException(ex);
			setAuthState(6, notifyChangeState);
		}
	}

	public void cancelCheckConnection()
	{
		try
		{
			if (mCheckConnectionTask != null)
			{
				// cancel(true) also interrupts the worker thread; the field is cleared here so a
				// new check can start right away.
				mCheckConnectionTask.cancel(true);
				mCheckConnectionTask = null;
			}
		} catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * Checks that the known parent folder still exists and is not trashed. Otherwise looks up
	 * the "CallLogMonitor" folder at the root of the google drive and creates it when missing.
	 * @throws IOException
	 */
	protected void checkParentFolder() throws IOException
	{
		// The cached id is verified with a get request; a non-folder, a trashed folder or any
		// failure of the request clears it so the lookup below runs.
		if (mParentFolderId != null)
		{
			try
			{
				File folder = mService.files().get(mParentFolderId).execute();
				if ((folder.getMimeType().equals(DRIVE_MIME_TYPE_FOLDER) == false) || (folder.getLabels().getTrashed()))
					mParentFolderId = null;
			}catch (Exception ex)
			{
				mParentFolderId = null;
			}
		}
		// Same lookup as in checkConnection's task, run on the caller's thread: the first matching
		// folder under root is taken, or a new one is created.
		if (mParentFolderId == null)
		{
			// A failure goes to the caller, which reports it.
			ChildList child = mService.children().list("root").setQ(String.format(DRIVE_PARENT_FOLDER_QUERY, DRIVE_MIME_TYPE_FOLDER, "CallLogMonitor/")).execute();
			if (child.getItems().isEmpty())
			{
				File file = new File();
				file.setTitle("CallLogMonitor/");
				file.setMimeType(DRIVE_MIME_TYPE_FOLDER);
				mParentFolderId = mService.files().insert(file).execute().getId();
			} else
				mParentFolderId = child.getItems().get(0).getId();
		}
	}

	/**
	 * Builds a new <code>Drive</code> instance.
	 * 
	 * @param credential
	 *            the account credential to use
	 * @return a service that be used to access Drive.
	 */
	private Drive getDriveService(GoogleAccountCredential credential)
	{
		// The root URL is read from a preference with Drive.DEFAULT_ROOT_URL as the default, so
		// requests can be pointed at another host.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential).setApplicationName(AppContext.getResString(R.string.app_name))
				.setRootUrl(AppPrefereces.getStringPref(AppPrefereces.PrefKey.BACKUP_GOOGLEDRIVE_ROOT_URL, Drive.DEFAULT_ROOT_URL)).build();
	}

	// Checks that the Drive service is still initialized
	public boolean validateSession()
	{
		// Only mService is tested, not the token or the folder; on failure the text of error 7 is
		// left in mLastError.
		boolean valid = true;
		if (mService == null)
		{
			valid = false;
			mLastError =  BackupRestoreErrors.getErrorText(7);
		}
		return valid;
	}

	public boolean uploadFile(String fileName, ByteArrayOutputStream output)
	{
		boolean succeeded = false;
		try
		{
			if (validateSession())
			{
				// checkParentFolder must run before getFile so its query uses a current folder id.
				checkParentFolder();
				// The whole backup is copied into one byte array and uploaded from memory.
				byte[] byteArray = output.toByteArray();
				ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
				File file = new File();
				file.setTitle(fileName);
				file.setMimeType(DRIVE_MIME_TYPE_ZIP);
				ParentReference parent = new ParentReference().setId(mParentFolderId);
				file.setParents(Arrays.asList(parent));
				InputStreamContent content = new InputStreamContent(DRIVE_MIME_TYPE_ZIP, is);
				// A zip with the same title already in the folder is overwritten through update,
				// so repeated backups under one name keep one file; otherwise a new file is
				// inserted.
				File existFile = getFile(fileName);
				if (existFile != null)
					mService.files().update(existFile.getId(), file, content).execute();
				else
					mService.files().insert(file, content).execute();
				succeeded = true;
			}
		} catch (Exception ex)
		{
			handleException(ex);
			succeeded = false;
		}
		return succeeded;
	}

	public InputStream downloadFile(String fileName)
	{
		InputStream is = null;
		try
		{
			if (validateSession())
			{
				checkParentFolder();
				File downFile = getFile(fileName);
				if (downFile != null)
				{
					// The content stream of the GET response is returned as it is, so the backup
					// is read from the network after this method returns; a missing file or
					// download URL goes to throwException with code 11 and leaves the result null.
					if (downFile.getDownloadUrl() != null && downFile.getDownloadUrl().length() > 0)
					{
						HttpResponse resp = mService.getRequestFactory().buildGetRequest(new GenericUrl(downFile.getDownloadUrl())).execute();
						is = resp.getContent();
					} else
						BackupRestoreErrors.throwException(11, null);
				} else
					BackupRestoreErrors.throwException(11, null);
			}
		} catch (Exception ex)
		{
			// Any failure returns null after handleException.
			handleException(ex);
			is = null;
		}
		return is;
	}

	/**
	 * A failed lookup goes to the caller, which reports it; null means no such file.
	 */
	protected File getFile(String fileName) throws IOException
	{
		File resFile = null;
		if (validateSession())
		{
			// escape the title for use inside a quoted query string
			String queryName = (fileName != null) ? fileName.replace("\\", "\\\\").replace("'", "\\'") : null;
			// Example: the title a'b.zip is queried as a\'b.zip, and a null name is formatted as
			// the text null. mParentFolderId is used as cached, so a caller that skips
			// checkParentFolder depends on an earlier call having set it.
			Drive.Files.List  request = mService.files().list().setQ(String.format(DRIVE_FILE_NAME_QUERY, DRIVE_MIME_TYPE_ZIP, queryName, mParentFolderId));
			FileList files = request.execute();
			// If several zips share the title, only the first in the result is returned.
			resFile = (files.getItems().size() > 0) ? files.getItems().get(0) : null;
		}
		return resFile;
	}

	public OutputStream getBackupWriteStream(BackupStorageInfo info)
	{
		ByteArrayOutputStream output = null;
		try
		{
			// The backup is collected in memory; writeBackupStream later uploads this buffer.
			output = new ByteArrayOutputStream();
		} catch (Exception ex)
		{
			handleException(ex);
		}
		return output;
	}

	public boolean writeBackupStream(BackupStorageInfo info, OutputStream output, final IBackupProgressListener backupProgress)
	{
		// Progress is reported only as the start and end of step 5, with nothing in between.
		if (backupProgress != null)
			backupProgress.onStart(5);
		// The cast needs the stream from getBackupWriteStream; any other type throws
		// ClassCastException here, outside uploadFile's catch.
		boolean res = uploadFile(info.mFileName, (ByteArrayOutputStream)output);
		if (backupProgress != null)
			backupProgress.onEnd(5);
		return res;
	}

	public InputStream readBackupStream(BackupStorageInfo info, final IBackupProgressListener backupProgress)
	{
		if (backupProgress != null)
			backupProgress.onStart(6);
		// Download is reported as the start and end of step 6; a null stream means it failed.
		InputStream res = downloadFile(info.mFileName);
		if (backupProgress != null)
			backupProgress.onEnd(6);
		return res;
	}

	public ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo info)
	{
		ArrayList<BackupFileInfo> result = null;
		try
		{
			if (validateSession())
			{
				checkParentFolder();
				result = new ArrayList<BackupFileInfo>();
				// Drive returns results in pages; the loop sets the next page token and repeats
				// while it is non-empty. Example: a first page with a token and a second without
				// one give two requests.
				Drive.Files.List request = mService.files().list().setQ(String.format(DRIVE_FILES_QUERY, DRIVE_MIME_TYPE_ZIP, mParentFolderId));
				do
				{
					FileList files = request.execute();
					for (File fileBox : files.getItems())
					{
						String title = fileBox.getTitle();
						// Only titles accepted by isBackupFile are listed; a missing modified date
						// is recorded as 0.
						if (BackupStorageInfo.isBackupFile(title))
						{
							long lastModifyDate = 0;
							DateTime dLastModifyTime = fileBox.getModifiedDate();
							if (dLastModifyTime != null)
								lastModifyDate = dLastModifyTime.getValue();
							result.add(new BackupFileInfo(title, fileBox.getFileSize(), lastModifyDate));
						}
					}
					request.setPageToken(files.getNextPageToken());
				} while (request.getPageToken() != null && request.getPageToken().length() > 0);
			}
		} catch (Exception ex)
		{
			handleException(ex);
			// A failure on any page discards the partial list and returns null.
			result = null;
		}
		return result;
	}

	@Override
	public boolean deleteBackupFile(BackupStorageInfo info)
	{
		boolean succeeded = false;
		try
		{
			if (validateSession())
			{
				// The file is moved to Drive's trash rather than removed; checkParentFolder isn't
				// called, so the lookup uses the cached folder id.
				File downFile = getFile(info.mFileName);
				if (downFile != null)
					mService.files().trash(downFile.getId()).execute();
				else
					BackupRestoreErrors.throwException(11, null);
				succeeded = true;
			}
		} catch (Exception ex)
		{
			handleException(ex);
			succeeded = false;
		}
		return succeeded;
	}

	protected String getPlayServiceError(int errCode)
	{
		String error = "";
		// SUCCESS yields an empty string. Example: SERVICE_MISSING yields the install message, a
		// newline and the library's text for that code; if reading a resource fails, only the
		// library's text is returned.
		if (errCode != ConnectionResult.SUCCESS)
		{
			try
			{
				switch (errCode)
				{
					case ConnectionResult.SERVICE_MISSING:
						error = AppContext.getResString(R.string.errmessage_googleplay_install);
						break;
					case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
						error = AppContext.getResString(R.string.errmessage_googleplay_update);
						break;
					case ConnectionResult.SERVICE_DISABLED:
						error = AppContext.getResString(R.string.errmessage_googleplay_enable);
						break;
					default:
						error = AppContext.getResString(R.string.errmessage_googleplay_unknown);
				}
				error += (GUIWrapperUtil.newLine() + GooglePlayServicesUtil.getErrorString(errCode));
			}catch (Exception ex) 
			{
				error = GooglePlayServicesUtil.getErrorString(errCode);
			}
		}
		return error;
	}
}
