/*
 * Runs the sign-in and connection check for one backup storage (phone, Dropbox or Google Drive)
 * and returns the outcome to the activity that started it. onCreate picks the storage from the
 * request's type and shows a progress dialog that can be cancelled, and onResume starts or resumes
 * the storage's auth state. The storage receives NotifyChangeHandler, and the message codes that
 * arrive there move the flow through session start, authentication check and connection check
 * until a success or failure result. Every exit goes through finishAndReturnInternal, which closes
 * the dialog and finishes.
 */
package com.elvefen.calllog.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.elvefen.calllog.R;
import com.elvefen.calllog.backup.BackupRestoreErrors;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.backup.StorageBase;
import com.elvefen.calllog.backup.StorageDropBox;
import com.elvefen.calllog.backup.StorageGoogleDrive;
import com.elvefen.calllog.backup.StoragePhone;
import com.elvefen.calllog.util.ExceptionHandling;

import java.lang.ref.WeakReference;

public class ExtStorageAuthActivity extends Activity {

	/**
	 * Result extra keys: the result code is always RESULT_OK, so callers must read RES_AUTH_OK to
	 * tell success from failure.
	 */
	public static final String RES_AUTH_OK = "elvefen.calllog.RES_AUTH_OK";
	public static final String RES_AUTH_MESSAGE = "elvefen.calllog.RES_AUTH_MESSAGE";
	
	private StorageBase mExtStorage;
	private RequestOpBackup.Storage mRequest;
	/**
	 * Created in a field initializer, so it belongs to the main thread's looper and is ready
	 * before onCreate hands it to the storage.
	 */
	private final NotifyChangeHandler mNotifyChangeState = new NotifyChangeHandler(this);
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mRequest = RequestOpBackup.Storage.fromIntent(getIntent());
		
		// Storage types 0, 1 and 2 choose the phone, Dropbox and Google Drive storages; any other
		// value ends the activity at once with error text 1.
		switch (mRequest.mStorageInfo.mStorageType) {
			case 0 :
				mExtStorage = StoragePhone.instance();
				break;
			case 1 :
				mExtStorage = StorageDropBox.instance();
				break;
			case 2 :
				mExtStorage = StorageGoogleDrive.instance();
				break;
			default : {
				finishAndReturnInternal(false, BackupRestoreErrors.getErrorText(1));
				return;
			}
		}
		
		// Resets the shared storage singleton to state 0, so onResume always starts a fresh
		// authentication even if an earlier attempt left it in another state.
		mExtStorage.setAuthState(0, null);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(mExtStorage.getStorageName());
		mProgressDialog.setMessage(getString(R.string.operation_connect));
		// Not cancelable, so the only way to abort is the Cancel button, which also stops a
		// pending connection check before returning a failure.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
		    @Override
			public void onClick(DialogInterface dialog, int which) { 
		        if (mExtStorage != null)
		        	mExtStorage.cancelCheckConnection(); 
		        finishAndReturnInternal(false, getString(R.string.errmessage_operation_canceled));
		    }
		});
		mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mProgressDialog.show();
	}
	
	public StorageBase getExtStorage() {
		return mExtStorage;
	}
	
	/**
	 * Single exit point: dismisses the dialog if it is still shown, copies the request back into
	 * the reply with toIntent so the caller can match it, and finishes; setting mProgressDialog to
	 * null keeps a second call from dismissing it twice.
	 */
	public void finishAndReturnInternal(boolean succeeded, String errDescription) {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex); 
		}
		
		Intent response = new Intent();
		response.putExtra(RES_AUTH_OK, succeeded);
		response.putExtra(RES_AUTH_MESSAGE, errDescription);
		mRequest.toIntent(response);
		setResult(Activity.RESULT_OK, response);
		finish();
	}
	
	/**
	 * Posts the finish on a new Handler of the calling thread's looper, 100 ms later, instead of
	 * finishing inside the current handleMessage call.
	 */
	public void finishAndReturn(final boolean succeeded, final String errDescription) {
		new Handler().postDelayed(new Runnable() { 
		    @Override
			public void run() {
		    	finishAndReturnInternal(succeeded, errDescription);
		    } 
		}, 100L);
	}
	
	@Override
	protected void onResume() {
		// onResume also runs when returning from the Dropbox sign-in screen, which is why state 2
		// for storage type 1 is moved on to state 3 here.
		super.onResume();
		
		// start authentication process
		if (mExtStorage.getAuthState() == 0)
			mExtStorage.setAuthState(1, mNotifyChangeState);
		// complete last steps for Dropbox
		else if (mExtStorage.getStorageType() == 1 && 
				 mExtStorage.getAuthState() == 2) {
			
				mExtStorage.setAuthState(3, mNotifyChangeState);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// account selection result
		if (requestCode == 1002) {
			// A cancelled picker gives null data, and the null account name is still passed on to
			// the storage so that it handles the outcome.
			String accountName = null;
			if (data != null)
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			mExtStorage.setAccountName(accountName, this, mNotifyChangeState);
		}

		// account authorization result
		if (requestCode == 1003) {
			if (resultCode == Activity.RESULT_OK)
				mExtStorage.setAuthState(4, mNotifyChangeState);
			else {
				mExtStorage.setLastError(BackupRestoreErrors.getErrorText(7));
				mExtStorage.setAuthState(6, mNotifyChangeState);
			}
		}
	}

	/**
	 * Static, with only a weak link to the activity, so the handler does not keep a finished
	 * activity alive; messages that arrive after the activity is gone are dropped.
	 */
	private static class NotifyChangeHandler extends Handler {

		private final WeakReference<ExtStorageAuthActivity> mActivity;

		public NotifyChangeHandler(ExtStorageAuthActivity activity) {
			mActivity = new WeakReference<ExtStorageAuthActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ExtStorageAuthActivity activity = mActivity.get();
			if (activity != null) {
				StorageBase extStorageBase = activity.getExtStorage();
				switch (msg.what) {
			
					case 1:
						// start the storage session
						if (extStorageBase != null)
							extStorageBase.initSession(activity, this);
						break;
					case 3:
						// verify the authentication
						if (extStorageBase != null)
							extStorageBase.checkAuthentication(this);
						break;
					case 4:{
						// proceed to the next step: check connection
						if (extStorageBase != null)
							extStorageBase.checkConnection(activity, this);
						break;
					}
					// Success finishes at once, while failure (case 6) goes through the delayed
					// finishAndReturn.
					case 5 : {
						// access to external storage is now available
						activity.finishAndReturnInternal(true, null);
						break;
					}
					case 6 : {
						// authentication failed, return the last error message
						String lastErr = null;
						if (extStorageBase != null)
							lastErr = extStorageBase.getLastError();
						activity.finishAndReturn(false, lastErr);
						break;
					}
				}
			}
		}
	};
	
	
};
