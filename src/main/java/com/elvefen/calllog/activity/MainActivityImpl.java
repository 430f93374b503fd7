/*
 * Runs the main tabbed screen: the tab header calls onItemClick, which creates at most one
 * fragment per tab id on first use and swaps it into the container with an animation whose
 * direction depends on the old and new tab ids. Data and view refreshes go out to whichever
 * fragments already exist. Results from other screens arrive in onActivityResult: speed-dial and
 * favorite updates, a number held for the dialer until onResume, and backup/restore authentication
 * that starts a backup task or opens the backup file list. The open tab is saved on destroy and
 * reselected on create, and free builds count screen creations to decide whether to show a
 * purchase prompt on resume.
 */
package com.elvefen.calllog.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.backup.DataStorageUtil;
import com.elvefen.calllog.backup.IBackupRestoreResponseListener;
import com.elvefen.calllog.backup.OpAsyncTask;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.backup.ResponseOpBackup;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.controls.TabHeaderBase;
import com.elvefen.calllog.controls.TabHeaderMain;
import com.elvefen.calllog.dialog.BackupOpDlg;
import com.elvefen.calllog.fragment.BaseFragment;
import com.elvefen.calllog.fragment.CallLogFragment;
import com.elvefen.calllog.fragment.ContactsFragment;
import com.elvefen.calllog.fragment.DialerFragment;
import com.elvefen.calllog.fragment.FavoritesFragment;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.service.MonitorService;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ModulesUtil;

public class MainActivityImpl extends BaseActivity implements TabHeaderBase.OnTabListener, IBackupRestoreResponseListener {
		
	public static final String RES_DIAL_NUMBER = "elvefen.RES_DIAL_NUMBER";

	/**
	 * True between onSaveInstanceState and the next onResume; onItemClick ignores tab changes in
	 * that window, because committing a fragment transaction after state is saved throws
	 * IllegalStateException.
	 */
	private boolean mSaveInstance = false;	
	/**
	 * -1 means no tab has been shown yet; onItemClick compares it with the new tab id to pick the
	 * animation direction.
	 */
	private int mSelectedTab = -1;
	
	private TabHeaderMain mTabHeader;
	private DialerFragment mDialerFragment = null;
	private ContactsFragment mContactsFragment = null;
	private FavoritesFragment mFavoritesFragment = null;
	private CallLogFragment mLogFragment = null;		
	private BaseFragment mSelectedFragment = null;
	
	/**
	 * Read once through getDialNumber, which clears it.
	 */
	private String mDialNumber = null;
	/**
	 * Number returned by another screen, held until onResume can pass it to addNumberToDialer.
	 */
	private String mDialNumberResume = null;
	
	/**
	 * Set by updateShowProDlg, cleared by showProDlg once the prompt is shown.
	 */
	private boolean mShowProDlg = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

        startService (new Intent (this, MonitorService.class));

		mTabHeader = (TabHeaderMain)findViewById(R.id.tabHeaderMain);
		mTabHeader.setOnTabListener(this);

		// tab 13 is the call log tab
		int openTabId = AppPrefereces.getIntPref("pref.view.tablast", 13);
		mTabHeader.selectTabId(openTabId);	
		
        if (!ModulesUtil.instance().isProVersion()) 
        {
        	updateShowProDlg();
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		mSaveInstance = true;
		
		super.onSaveInstanceState(outState);
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		mSaveInstance = false;
		
		if (mDialNumberResume != null) 
		{
			addNumberToDialer(mDialNumberResume);
			mDialNumberResume = null;
		}
		
        if (!ModulesUtil.instance().isProVersion() && mShowProDlg) 
        {
        	showProDlg();
        }
	}

	@Override
	protected final void refreshData(int refreshType) 
	{
		if (mStatus.isRefresh(refreshType)) 
		{
			// Fragments not yet created are skipped; refreshDone is called only after every
			// existing fragment has been told.
			if (mDialerFragment != null) mDialerFragment.onDataRefresh(refreshType);
			if (mContactsFragment != null) mContactsFragment.onDataRefresh(refreshType);
			if (mFavoritesFragment != null) mFavoritesFragment.onDataRefresh(refreshType);
			if (mLogFragment != null) mLogFragment.onDataRefresh(refreshType);
			
			mStatus.refreshDone(refreshType);
		}
	}

	@Override
	protected final void refreshView() {
		if (mContactsFragment != null) mContactsFragment.refreshView();
		if (mLogFragment != null) mLogFragment.refreshView();
	}
	
    @Override
    protected void onDestroy() 
    {
        // A configured start tab other than -1 replaces the tab the user was on, so the next
        // launch opens the configured tab; -1 keeps the last tab used.
        int settingOpenTab = AppPrefereces.getIntPref("pref.view.tabsetting", 13);
        if (settingOpenTab != -1)
        {
            mSelectedTab = settingOpenTab;
        }
        AppPrefereces.setIntPref("pref.view.tablast", mSelectedTab);
        
    	super.onDestroy();    	
    }
    
	@Override
    public void onBackPressed() 
	{
		// The shown fragment handles back first; false means it did not consume the press.
		if (mSelectedFragment == null || mSelectedFragment.onBackPressed() == false) 
		{
			super.onBackPressed();
		} 
    }	
	
    private void replaceFragment(BaseFragment fragment, boolean aniLeft)
    {
        try
        {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            // The first fragment placed gets no animation, since nothing is leaving.
            if (mSelectedFragment != null) 
            {
                if (aniLeft)
                {
                    fragmentTransaction.setCustomAnimations(R.animator.enter_left, R.animator.exit_right);
                }
                else
                {
                    fragmentTransaction.setCustomAnimations(R.animator.enter_right, R.animator.exit_left);
                }
            }
            
            fragmentTransaction.replace(R.id.containerFragment, fragment).commit();

            // Updated only after commit; if the transaction throws, the previous fragment stays
            // recorded.
            mSelectedFragment = fragment;
        }
        catch(Exception ex)
        {
            ExceptionHandling.handleException(ex);
        }
    }
    
	@Override
	public void onItemClick(int itemTabId) 
	{
		if (!mSaveInstance && mSelectedTab != itemTabId)
		{
			// Direction follows tab order, e.g. from 13 to 11: 13 < 11 is false, so aniLeft is
			// true; from 10 to 12 it is false. The dialer always enters from the left, the call
			// log from the right.
			boolean aniLeft = true;

			// tabs: 10 dialer, 11 contacts, 12 favorites, 13 call log
			switch (itemTabId) 
			{
			case 10:
				if (mDialerFragment == null) mDialerFragment = new DialerFragment();
				replaceFragment(mDialerFragment, true);
				break;
			case 11:
				if (mContactsFragment == null) mContactsFragment = new ContactsFragment();
				aniLeft = (mSelectedTab < 11) ? false : true;
				replaceFragment(mContactsFragment, aniLeft);
				break;
			case 12:
				if (mFavoritesFragment == null) mFavoritesFragment = new FavoritesFragment();
				aniLeft = (mSelectedTab < 12) ? false : true;
				replaceFragment(mFavoritesFragment, aniLeft);
				break;
			case 13:
				if (mLogFragment == null) mLogFragment = new CallLogFragment();
				replaceFragment(mLogFragment, false);
				break;
			}

			// Also recorded for ids outside 10 to 13, even though no fragment is replaced for
			// them.
			mSelectedTab = itemTabId;
		}
	}	
	
    @Override
    protected PopupMenuView getOptionsMenu()
    {
        return (mSelectedFragment != null) ? mSelectedFragment.getOptionsMenu() : null;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
		// speed dial setup
		case 1001:
			if (resultCode == RESULT_OK)
			{
				String contactNumber = data.getStringExtra("elvefen.RES_PHONE_NUMBER");
				int dialKey = data.getIntExtra("elvefen.RES_EXTRA_INT", -1);
				// Saved only when a number is present and the key is 0 or more; -1 marks a missing
				// key.
				if (!TextUtils.isEmpty(contactNumber) && dialKey >= 0) 
				{
					AppPrefereces.setSpeedDialNumber(dialKey, contactNumber);
				}
			}
			break;
		// contact picked for favorites
		case 1002:
			if (resultCode == RESULT_OK)
			{
				// 0 marks a missing contact id.
				int contactId = data.getIntExtra("elvefen.RES_CONTACT_ID", 0);
				if (contactId != 0)
				{
					ContactManager.instance().updateContactFavorite(contactId, true);
					if (mFavoritesFragment != null) mFavoritesFragment.onDataRefresh(0);
				}
			}
			break;
		// number to put into the dialer on resume
		case 1005:
			if (resultCode == RESULT_OK)
			{
				String dialNumber = data.getStringExtra(RES_DIAL_NUMBER);
				if (!TextUtils.isEmpty(dialNumber)) 
				{
					// onActivityResult runs before onResume, so the number is held here and handed
					// to the dialer in onResume.
					mDialNumberResume = dialNumber;
				}
			}
			break;
		// backup / restore storage authentication
		case 1006:
			if (data != null) 
			{
				RequestOpBackup.Storage request = RequestOpBackup.Storage.fromIntent(data);
				
				// Authentication counts as passed only when the result is RESULT_OK and the extra
				// is true.
				boolean authOK = (resultCode == RESULT_OK) ? data.getBooleanExtra("elvefen.calllog.RES_AUTH_OK", false) : false;
				if (authOK) 
				{
					switch(request.mOperationType)
					{
					case 0:
						// Operation type 0 runs the backup or restore task with this activity as
						// listener, so onOperationFinish is called with its result.
						OpAsyncTask.newBackupRestoreTask(request, this, this);
						break;
					case 1:
						startActivityBackupFiles(request);
						break;
					}
				}
				else
				{
					String errorMessage = data.getStringExtra("elvefen.calllog.RES_AUTH_MESSAGE");
					
					BackupOpDlg.showConnectionError(this, request.mStorageInfo.mStorageType, errorMessage);	
				}				
			}
			else
			{
				// Without result data there is no request to read, so a generic error is shown
				// with storage type -1.
				BackupOpDlg.showConnectionError(this, -1, null);	
			}
			break;
		}
	}
	
	
    /**
     * One-shot: returns the pending number and clears it, so a second call gives null.
     */
    public String getDialNumber()
    {
    	String dialNumber = mDialNumber;
    	mDialNumber = null;
    	
    	return dialNumber;
    }
    
    public void addNumberToDialer (String number)
    {               
    	mDialNumber = number;
    	
        // Stores the number, then switches to tab 10, the dialer.
        mTabHeader.selectTabId(10);
    }    
    
	@Override
	public void onOperationFinish(RequestOpBackup request, ResponseOpBackup result) 
	{
		try
		{
			result.displayResult(this, request);
	
			// The last backup is recorded only for a successful type 0 operation whose request is
			// exactly of class RequestOpBackup.Storage; subclasses do not match.
			if (result.mSucceedd && request.mOperationType == 0 && request != null && request.getClass() == RequestOpBackup.Storage.class)
			{
				RequestOpBackup.Storage backupReq = (RequestOpBackup.Storage)request;
				DataStorageUtil.setLastBackup(backupReq.mStorageInfo);
			}
		}
		catch(Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
	}
	
	private final void updateShowProDlg() 
	{
		mShowProDlg = false;
		
		if (!ModulesUtil.instance().isProVersion()) 
		{
			boolean isMoreLogs = AppPrefereces.getBoolPref("pref.lite.morelogs", false);
			if (isMoreLogs) 
			{
				int showCount = AppPrefereces.getIntPref("pref.lite.showpro.count", 0);
				showCount++;
				
				// The prompt is flagged only on the 20th count: stored 19 becomes 20 and sets the
				// flag. Saves stop after 21, so the stored value stays at 21, is never 20 again,
				// and the prompt is flagged only once.
				if (showCount == 20) 
				{
					mShowProDlg = true;
				}
			
				if (showCount <= 21) 
				{
					AppPrefereces.setIntPref("pref.lite.showpro.count", showCount);
				}
			}
		}
	}
	
	private final void showProDlg() 
	{
        if (!ModulesUtil.instance().isProVersion() && mShowProDlg)
        {
        	// Cleared before showing, so a later onResume does not show the prompt again.
        	mShowProDlg = false;
        	
        	showPurchaseProDlg(false);
        }
	}
	
}
