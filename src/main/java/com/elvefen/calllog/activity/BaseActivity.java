/*
 * Base screen for the app's activities: it applies the current theme, listens on a local
 * "calllog.message" broadcast, and keeps a RefreshStatus that decides when the subclass hooks
 * refreshData and refreshView run. Refresh messages arrive through the receiver and are replayed
 * in onResume for every refresh type still registered, so a hidden screen catches up when shown.
 * It owns the progress dialog and the single popup menu held in mMenu, and routes shared menu
 * items to other screens. Backup entry points go through a pro check, then a storage choice, then
 * storage authorisation. In-app purchase runs through InAppHelper, which onActivityResult also
 * feeds.
 */
package com.elvefen.calllog.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.backup.BackupStorageInfo;
import com.elvefen.calllog.backup.DataStorageUtil;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.backup.StorageBase;
import com.elvefen.calllog.backup.StoragePhone;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.data.RefreshStatus;
import com.elvefen.calllog.dialog.BackupOpDlg;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.ProVersionDlg;
import com.elvefen.calllog.dialog.SelectBackupStorageDlg;
import com.elvefen.calllog.inapputil.InAppHelper;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.AppTheme;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.ThemeUtils;

public abstract class BaseActivity extends Activity implements ActionBarCustom.OnActionBarListener, PopupMenuView.OnPopupMenuListener {
	/**
	 * Boolean intent extra; when true, onCreate starts InAppHelper setup with no listener.
	 */
	public final static String REQ_CHECK_VERSION = "elvefen.REQ_CHECK_VERSION";
	/**
	 * Request codes telling onActivityResult which started screen is answering; RQS_INAPP_PURCASE
	 * results go to InAppHelper first.
	 */
	public final static int RQS_SELECT_CONTACT_SPEEDDIAL = 1001;
	public final static int RQS_SELECT_CONTACT_FAVORITE = 1002;
	public final static int RQS_SELECT_CONTACT = 1003;
	public final static int RQS_SELECT_GROUP = 1004;
	public final static int RQS_VIEW_CONTACT_DETAILS = 1005;	
	public final static int RQS_AUTH_STORAGE = 1006;
	public final static int RQS_WELCOME = 1009;
	public final static int RQS_INAPP_PURCASE = 1010;

	/**
	 * Tracks visibility, the theme id the screen was built with, and which refresh types are
	 * pending or registered.
	 */
	protected final RefreshStatus mStatus = new RefreshStatus();
	protected ProgressDialog mProgressDialog = null;
	/**
	 * Message type 0 asks for a refresh of "calllog.refresh.type", run only when
	 * mStatus.onDataRefresh allows it now; type 1 carries a task status where 0 shows and 2 hides
	 * the progress dialog; type 2 rebuilds contact info. Unknown types and statuses are ignored.
	 */
	private final BroadcastReceiver mOnDataRefreshed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			if(intent != null) {
				int messageType = intent.getIntExtra("calllog.message.type", -1);
				switch(messageType) {
				case 0:
					int refreshType = intent.getIntExtra("calllog.refresh.type", -1);
					if(mStatus.onDataRefresh(refreshType))
						refreshData(refreshType);
					
					break;
				case 2: ContactManager.instance().buildContactInfoAsync(); break;
				case 1: 
					int taskStatus = intent.getIntExtra("calllog.task.status", -1);
					switch(taskStatus) {
					case 0: showProgressDialog(); break;
					case 2: hideProgressDialog(); break;
					}
					break;
				}
			}
		}
	};
	/**
	 * The one popup this screen holds; showPopupMenu and hideMenu keep it as the only live menu.
	 */
	protected PopupMenuView mMenu = null;
	/**
	 * Set through setRefreshViewOnResume and consumed once by the next onResume.
	 */
	protected boolean mRefreshViewOnResume = false;
	protected InAppHelper mInAppHelper = null;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and any view inflation; its id is stored so
		// onResume can notice a later theme change.
		setTheme(AppTheme.instance().getThemeRes());
		mStatus.setThemeId(AppTheme.instance().getThemeId());
		super.onCreate(savedInstanceState);		
		// Registered here and unregistered in onDestroy, so messages keep arriving while the
		// screen is paused and are queued in mStatus.
		LocalBroadcastManager.getInstance(this).registerReceiver(mOnDataRefreshed, new IntentFilter("calllog.message"));
		
		Intent intent = getIntent();
		if(intent != null && intent.getBooleanExtra(REQ_CHECK_VERSION, false)) {
			// check in app purchase
			mInAppHelper = new InAppHelper(this);
			mInAppHelper.startSetup(null);
		}
	}
	
	@Override protected void onDestroy() {
		// Passing true dismisses and drops the dialog so it does not outlive the window.
		hideProgressDialog(true);
		if(mOnDataRefreshed != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mOnDataRefreshed);
		if(mInAppHelper != null) {
			mInAppHelper.destroy();
			mInAppHelper = null;
		}
		super.onDestroy();
	}
	
	@Override protected void onResume() {		
		super.onResume();
		
		int themId = AppTheme.instance().getThemeId(); 
		// A theme change made on another screen is applied by restarting with the same intent; the
		// return skips the refresh work for the instance that is closing.
		if(themId != mStatus.getThemeId()) {
			Intent recreate = getIntent();
			finish();
			startActivity(recreate);
			return;			
		} 

		mStatus.setIsVisible(true);		
		DateTimeUtil.updateCurrentDay();
		// Refresh types 0 to 3 are checked, and each one mStatus still holds registered is
		// reloaded now that the screen is visible.
		for(int i = 0; i < 4; i++) {
			if(mStatus.isRegisterForRefresh(i)) 
				refreshData(i);				
		}
		
		if(mRefreshViewOnResume) {
			mRefreshViewOnResume = false;
			refreshView();
		}
		
		ContactManager.instance().buildContactInfoAsync();
	}
	
	@Override protected void onPause() {		
		super.onPause();		
		mStatus.setIsVisible(false);		
		hideMenu();		
	}
	
	/**
	 * Default only marks the type done; subclasses that override it must call refreshDone
	 * themselves or the type stays pending.
	 */
	protected void refreshData(int refreshType) { mStatus.refreshDone(refreshType); } // override in derived
	protected void refreshView() { } // override in derived
	
	protected void showProgressDialog() {
		try {
			if(mProgressDialog == null || !mProgressDialog.isShowing()) {
				// Indeterminate and cancelable, with an empty title; a new dialog is created only
				// if none is showing, so repeated start messages do not stack dialogs.
				mProgressDialog = ProgressDialog.show(this, "", AppContext.getResString(R.string.progress_message), true, true);				
			} 
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	public void hideProgressDialog() {
		try {			
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			} 
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	/**
	 * With dismiss false the dialog is only hidden and kept for reuse; with true it is dismissed
	 * and cleared.
	 */
	protected void hideProgressDialog(boolean dismiss) {
		try {
			if(mProgressDialog != null) {
				if(mProgressDialog.isShowing())
					mProgressDialog.hide();
				if(dismiss) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			}
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	protected void initView() {
		// Layouts without R.id.actionBar give null, and then no listener is set.
		ActionBarCustom actionBar = (ActionBarCustom)findViewById(R.id.actionBar);
		if(actionBar != null)
			actionBar.setOnActionBarListener(this);
	}
	
	/**
	 * For the screens that show the framework action bar: the icon from a theme attribute, the
	 * title, and home as up.
	 */
	protected void setActionBarTitle(int iconAttr, int titleId) {
		ActionBar actionBar = getActionBar();
		if(actionBar == null) return;
		actionBar.setIcon(ThemeUtils.instance().getDrawableAttribute(this, iconAttr));
		actionBar.setTitle(titleId);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Only item 1 is handled here, and it closes the screen; other ids return false so a subclass
	 * can take them.
	 */
	@Override public boolean onActionBarItemClick(final int itemBarId, View itemView) {
		boolean handled = true;		
		// item 1 is the back button
		if(1 == itemBarId) finish();			
		else handled = false;		
		return handled;
	}
	

	protected void hideMenu() {
		if (mMenu != null) {
			if(mMenu.isShowing())
				mMenu.dismiss();
		}
		mMenu = null;		
	}
	
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;		
				
		switch(keyCode) {
		// The menu key toggles the popup: a showing menu is dismissed, otherwise a fresh menu is
		// asked from getOptionsMenu and shown over the root view. A null menu means the screen has
		// none and nothing is shown.
		case KeyEvent.KEYCODE_MENU: 
			try {
				if (mMenu != null) {
					if(mMenu.isShowing()) {
						mMenu.dismiss();
						mMenu = null;
					} else {
						mMenu = null;
						mMenu = getOptionsMenu();
						if(mMenu != null) {
							showPopupMenu(mMenu, getWindow().getDecorView().getRootView(), BaseActivity.this);
						}
					}
				} else {
					mMenu = null;
					mMenu = getOptionsMenu();
					if(mMenu != null) {
						showPopupMenu(mMenu, getWindow().getDecorView().getRootView(), BaseActivity.this);
					}
				}
			} catch(Exception ex) {
				ExceptionHandling.handleException(ex);
			}			
			break;				
		// Every other key keeps the framework's handling and its return value.
		default: handled = super.onKeyUp(keyCode, event); break;
		} 
		
		
		return handled;
	}
	
	protected PopupMenuView getOptionsMenu() { return null; } // override in derived class

	

	public void showPopupMenu(PopupMenuView menu, View ancorView, PopupMenuView.OnPopupMenuListener listener) {
		if (menu != null && ancorView != null) {
			try {
				// Any earlier popup is dismissed first, so mMenu never loses track of a showing
				// menu.
				hideMenu();
				mMenu = menu;				
				mMenu.setOnPopupMenuListener(listener);
				mMenu.show(ancorView);
			} catch(Exception ex) {
				ExceptionHandling.handleException(ex);
			}
		}
	}	
	

	/**
	 * Ids shared by every screen. Items 17 and 18 start the backup flow with operation type 0 and
	 * 1; unknown ids return false.
	 */
	@Override public boolean onMenuItemClick(int menuId, View ancorView) {
		boolean handled = true;
		switch (menuId) {
		case 1: startActivity(new Intent(this, SettingsActivity.class)); break;
		case 2: startActivity(new Intent(this, AboutActivity.class)); break;
		case 3: startActivity(new Intent(this, StatisticsActivity.class)); break;
		
		case 4: CustomActions.actionExportCallLog(this, LogManager.instance().getCopyOfLogs()); break;
		
		case 12: startActivity(new Intent(this, SpeedDialActivity.class)); break;
		case 16: startActivityFavoriteSelect(); break;
		case 17: showSelectBackupStore(0); break;
		case 18: showSelectBackupStore(1); break;
		
		case 19: CustomActions.actionDeleteRule(this, -1, ""); break;
		
		case 20: CustomActions.actionFakeCall(this, -1, ""); break;
		
		default: handled = false;
		}
		return handled;
	}
	
	public final void setRefreshViewOnResume(boolean refresh) { mRefreshViewOnResume = refresh; }
	
	/**
	 * The dial key rides along as REQ_EXTRA_INT and comes back as RES_EXTRA_INT, so the result
	 * tells which key the chosen contact's phone number belongs to.
	 */
	public void startActivitySpeeddialSelect(int dialKey) {
		try {
			Intent selectIntent = new Intent(this, ContactSelectActivity.class);
			selectIntent.putExtra(ContactSelectActivity.REQ_RESPONSE_PHONE, true);
			selectIntent.putExtra(ContactSelectActivity.REQ_EXTRA_INT, dialKey);
			startActivityForResult(selectIntent, RQS_SELECT_CONTACT_SPEEDDIAL);			 
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}		
	}
	
	/**
	 * No phone number is requested, so the result carries only contact id and name.
	 */
	public void startActivityFavoriteSelect() {
		try {				
			Intent selectIntent = new Intent(this, ContactSelectActivity.class);
			selectIntent.putExtra(ContactSelectActivity.REQ_RESPONSE_PHONE, false);
			selectIntent.putExtra(ContactSelectActivity.REQ_DISPLAY_NOFAVORITE, true);
			startActivityForResult(selectIntent, RQS_SELECT_CONTACT_FAVORITE);			 
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	public void startActivityContactDetails(String number) {
		try {
			Intent contactViewIntent = new Intent(this, ContactDetailsActivity.class);
			contactViewIntent.putExtra(ContactDetailsActivity.REQ_LOG_NUMBER, number);
			startActivityForResult(contactViewIntent, RQS_VIEW_CONTACT_DETAILS);
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	public void startActivityAuthStorage(RequestOpBackup.Storage storage) {
		try {				
			Intent authIntent = new Intent(this, ExtStorageAuthActivity.class);		
			storage.toIntent(authIntent);
			startActivityForResult(authIntent, RQS_AUTH_STORAGE);
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}		
	}
	
	public void startActivityBackupFiles(RequestOpBackup.Storage storage) {
		try {
			Intent backupIntent = new Intent(this, BackupFilesActivity.class);
			storage.toIntent(backupIntent);
			startActivity(backupIntent);
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}		
	}
	
	protected void showSelectBackupStore(int opType) {
		try {
			// Without the pro version only the purchase offer is shown. With a default storage
			// (type not -1) the selection dialog is skipped; otherwise the dialog's OK result,
			// code 1, saves the chosen location as "pref.backup.last.location" and continues.
			if(!ModulesUtil.instance().isProVersion()) {
				showPurchaseProDlg(true);
			} else {
				BackupStorageInfo si = DataStorageUtil.getDefaultStorage();
				if(si.mStorageType != -1) {
					RequestOpBackup.Storage storage = new RequestOpBackup.Storage();
					storage.mOperationType = opType;
					storage.mStorageInfo = si;
					// a new backup gets a freshly generated file name
					if(storage.mOperationType == 0)
						storage.mStorageInfo.mFileName = BackupStorageInfo.getBackupNewFileName();
					selectBackupStoreResponse(storage);
				} else {					
					final SelectBackupStorageDlg dlg = SelectBackupStorageDlg.newInstance(opType);				
					dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
						@Override
						public boolean onDialogResult(int result) {
							boolean handled = true;
							if(result == 1) {
								RequestOpBackup.Storage storage = dlg.getSelectedStorage();
								AppPrefereces.setStringPref("pref.backup.last.location", storage.mStorageInfo.mLocation);							
								selectBackupStoreResponse(storage);
							}
							else
								handled = false;
							return handled;
						}
					});
					dlg.show(getFragmentManager(), "");
				}
			}			
		}catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	private void selectBackupStoreResponse(RequestOpBackup.Storage storage) {
		try {
			// Operation type -1 means nothing was chosen, and the request is dropped.
			if(storage.mOperationType != -1) {
				StorageBase store = StorageBase.getInstance(storage.mStorageInfo.mStorageType);
				if(store != null) {						
					// phone storage needs its backup folder to exist
					if(store.getStorageType() == 0) {
						// If the folder cannot be created an error dialog naming the path is shown
						// and authorisation is not started.
						if(!StoragePhone.createBackupPath(storage.mStorageInfo.mFilePath)) {
							BackupOpDlg.show(this, getString(R.string.errmessage_dlg_access_path), storage.mStorageInfo.mFilePath);
							return;
						}
					}
					startActivityAuthStorage(storage);
				}				
			}
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// Only purchase request codes are offered to InAppHelper; when it has no helper or does
		// not handle the result, the framework handler runs as for every other code.
		if(requestCode != RQS_INAPP_PURCASE || mInAppHelper == null || !mInAppHelper.handleActivityPurchase(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The helper is created on first use and reused. On failure the dialog title is the generic
	 * error and its text is the helper's message, or the generic error again when that message is
	 * empty; success shows nothing here.
	 */
	public void purchasePro() {
		if(mInAppHelper == null)
			mInAppHelper = new InAppHelper(this);
		mInAppHelper.startSetup(new InAppHelper.OnPurcaseListener() {
			@Override public void onPurcaseResult(boolean result, String message) {
				if(!result) {
					String dlgMessage = AppContext.getResString(R.string.errmessage_getpro);
					DialogBase dlg = new DialogBase();
					dlg.setTitle(dlgMessage);					
					dlgMessage = TextUtils.isEmpty(message) ? dlgMessage : message;
					dlg.setContentText(dlgMessage);
					dlg.setPositiveText(R.string.dialog_ok);
					dlg.show(getFragmentManager(), "");
				}
			}
		});				
	}
	
	/**
	 * Does nothing on the pro version. specificFeature is passed to the dialog, and its result
	 * code 1 starts purchasePro.
	 */
	protected void showPurchaseProDlg(boolean specificFeature) {
		if(!ModulesUtil.instance().isProVersion()) {
			ProVersionDlg dlg = ProVersionDlg.newInstance(specificFeature);				
			dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
				@Override public boolean onDialogResult(int result) {
					boolean handled = true;
					if(result == 1)
						purchasePro();
					else
						handled = false;
					return handled;
				}
			});
			dlg.show(getFragmentManager(), "");					
		}
	}
	

}
