/*
 * Shows the details of one phone number, read from the REQ_LOG_NUMBER extra into a single
 * ContactDetailsInfo that every fragment shares. A tab header swaps the container between a
 * history tab (id 20) and a statistics tab (id 21), creating each fragment once and reusing it
 * afterwards; a ContactInfoFragment is wired up when it attaches. Refresh messages from the base
 * class reload the shared info, update the title and forward the refresh type to each fragment
 * that exists.
 */
package com.elvefen.calllog.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.TabHeaderBase;
import com.elvefen.calllog.controls.TabHeaderContact;
import com.elvefen.calllog.data.ContactDetailsInfo;
import com.elvefen.calllog.fragment.BaseFragment;
import com.elvefen.calllog.fragment.ContactHistoryFragment;
import com.elvefen.calllog.fragment.ContactInfoFragment;
import com.elvefen.calllog.fragment.StatisticsFragment;
import com.elvefen.calllog.util.ExceptionHandling;

public class ContactDetailsActivity extends BaseActivity implements TabHeaderBase.OnTabListener {
	public static final String REQ_LOG_NUMBER = "elvefen.LOG_NUMBER";	
	
	private ContactInfoFragment mInfoFragment = null;
	private ContactHistoryFragment mHistoryFragment = null;
	private StatisticsFragment mStatisticsFragment = null;
	private ContactDetailsInfo mContactDetailInfo = null;
	private TabHeaderContact mTabHeader = null;
	/**
	 * True between onSaveInstanceState and the next onResume; fragment transactions committed in
	 * that window throw IllegalStateException, so tab clicks are ignored then.
	 */
	private boolean mSaveInstance = false;
	private int mSelectedTab = -1;
	private BaseFragment mSelectedFragment = null;
	

	@Override protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		mContactDetailInfo = new ContactDetailsInfo();
		mContactDetailInfo.setStatisticsForContact(true);
		mContactDetailInfo.setData(getIntent().getStringExtra(REQ_LOG_NUMBER));
		
		setContentView(R.layout.activity_contact_details);
		
		initView();
		
		mTabHeader = (TabHeaderContact)findViewById(R.id.tabHeaderContact);
		mTabHeader.setOnTabListener(this);
		// Selecting tab 20 calls onItemClick, which builds and shows the history fragment.
		mTabHeader.selectTabId(20);
		
		// Reports refresh type 1 to mStatus before the first onResume, whose loop calls
		// refreshData for each type mStatus holds registered.
		mStatus.onDataRefresh(1);
	}
	
	@Override public void onAttachFragment(Fragment fragment) { 
		super.onAttachFragment(fragment);
		// The info fragment is not created in code here, so it gets the shared details when it
		// attaches.
		if(ContactInfoFragment.class.isInstance(fragment)) {
			mInfoFragment = (ContactInfoFragment)fragment;
			mInfoFragment.setData(mContactDetailInfo);
		}
	}
	
	@Override protected void onSaveInstanceState(Bundle outState) {
		mSaveInstance = true;
		super.onSaveInstanceState(outState);
	}
	
	@Override protected void onResume() {
		super.onResume();
		mSaveInstance = false;
	}
	
	@Override protected final void refreshData(int refreshType) {
		// Only runs when mStatus says this type is due; refreshDone at the end clears it.
		if(mStatus.isRefresh(refreshType)) {
			mContactDetailInfo.refresh();
			((ActionBarCustom)findViewById(R.id.actionBar)).setTitleText(mContactDetailInfo.getContactName());
			
			if(mInfoFragment != null)
				mInfoFragment.onDataRefresh(refreshType);
			if(mStatisticsFragment != null)
				mStatisticsFragment.onDataRefresh(refreshType);
			if(mHistoryFragment != null)
				mHistoryFragment.onDataRefresh(refreshType);		
			
			mStatus.refreshDone(refreshType);
		}
	}
	
	@Override protected final void refreshView() {
		if(mHistoryFragment != null)
			mHistoryFragment.refreshView();
	}
	
	private void replaceFragment(BaseFragment fragment, boolean animLeftRight) {
		try {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// No animation for the first fragment; afterwards history slides in from the left and
			// statistics from the right.
			if(mSelectedFragment != null) {				
				if(animLeftRight)
					transaction.setCustomAnimations(R.animator.enter_left, R.animator.exit_right);	
				else
					transaction.setCustomAnimations(R.animator.enter_right, R.animator.exit_left);
			}
			transaction.replace(R.id.containerTabFragment, fragment).commit();
			mSelectedFragment = fragment;
		} catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
	
	@Override public void onItemClick(int tabId) {
		if(mSaveInstance)
			return;		
		// Reselecting the current tab does nothing, which avoids replacing a fragment with itself.
		if(mSelectedTab == tabId)
			return;
		
		switch(tabId) {		
		case 20: 			
			if(mHistoryFragment == null) {
				mHistoryFragment = new ContactHistoryFragment();
				mHistoryFragment.setData(mContactDetailInfo);
			}
			replaceFragment(mHistoryFragment, true);
			break;
		case 21: 
			if(mStatisticsFragment == null) {
				mStatisticsFragment = new StatisticsFragment();
				mStatisticsFragment.setData(mContactDetailInfo);
			}
			replaceFragment(mStatisticsFragment, false);
			break;
		
		default: break;
		}
		// Unknown tab ids still become the selected tab, though the container is left unchanged.
		mSelectedTab = tabId;		
	}
}
