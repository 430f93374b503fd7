/*
 * Hosts the main call-log screen and routes user actions to the attached CallGroupListFragment and
 * the shared LogManager and ContactManager singletons. onCreate starts MonitorService, builds the
 * search mode and decides whether to show the rate prompt; the delete mode is built only once the
 * list fragment attaches, so fragment-dependent calls run after that point. Menu items, checkbox
 * clicks, swipe gestures and search text each update the fragment's grouping, sorting, checks or
 * filter, then ask DeleteActionMode to recount the selection. Pending log and contact refreshes
 * are applied through flags from the base activity.
 */
package com.elvefen.calllog.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllog.R;
import com.elvefen.calllog.actionmode.DeleteActionMode;
import com.elvefen.calllog.actionmode.IDeleteActionModeListener;
import com.elvefen.calllog.actionmode.ISearchActionModeListener;
import com.elvefen.calllog.actionmode.SearchActionMode;
import com.elvefen.calllog.core.ContactManager;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.dialog.FilterDateDlg;
import com.elvefen.calllog.dialog.GroupByDlg;
import com.elvefen.calllog.dialog.SortByDlg;
import com.elvefen.calllog.fragment.CallGroupListFragment;
import com.elvefen.calllog.service.MonitorService;
import com.elvefen.calllog.swipe.ISwipeListener;
import com.elvefen.calllog.util.CustomActions;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.view.QuickActionContact;

import java.util.HashSet;

public class MainActivityInner extends CallLogBaseActivity implements CallGroupListFragment.IGroupListFragmentListener,			
																	  QuickActionContact.IContactQuickActionListener, 
																	  IDeleteActionModeListener,
																	  ISearchActionModeListener,
																	  ISwipeListener {
	
	/**
	 * Set in onAttachFragment and cleared in onDestroy; menu and check handlers dereference it
	 * without a null check.
	 */
	private CallGroupListFragment 	mGroupListFragment = null;
	
	/**
	 * Holds at most one open contact popup, so a new popup can dismiss the old one before
	 * replacing it.
	 */
	private QuickActionContact		mQuickActionContact = null;
	/**
	 * Needs the list fragment, so it stays null until that fragment attaches; callers test it for
	 * null.
	 */
	private DeleteActionMode  		mDeleteActionMode = null;
	private SearchActionMode  		mSearchActionMode = null;
	
	/**
	 * Set by updateOpenRate in onCreate and consumed once by showRateDlg during onResume.
	 */
	private boolean        			mShowRateDlg = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// start the monitor service
		Intent intent = new Intent(this, MonitorService.class);
		startService(intent);
		// create search mode
		mSearchActionMode = new SearchActionMode(this);
		// get rate
		updateOpenRate();
	}
	
	@Override
	public void onAttachFragment(Fragment fragment) {		
		super.onAttachFragment(fragment);
		// Compares the exact class, so a subclass of CallGroupListFragment would not be picked up.
		if (fragment.getClass() == CallGroupListFragment.class) {
			mGroupListFragment = (CallGroupListFragment) fragment;
			// create delete mode
			mDeleteActionMode = new DeleteActionMode(this, mGroupListFragment, this);			
		}
		
	}
	
	@Override
	protected void onResume() {		
		super.onResume();
		// show rate dialog if needed
		if (mShowRateDlg) {
			// showRateDlg clears the flag first, so later resumes of the same instance do not show
			// the dialog again.
			showRateDlg();
		}
		
		// Runs on every resume, so a change to the dialer setting takes effect when the user
		// returns here.
		showDialerButton();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		// close quick actions        
		closeQuickActions();
        // clean up references
		mSearchActionMode = null;
        mDeleteActionMode = null;
        mGroupListFragment = null;
	}
	
	private void closeQuickActions() {
		// close quick actions        
        if (mQuickActionContact != null) {
        	mQuickActionContact.dismiss();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {				
		//  Inflate options menu
		getSupportMenuInflater().inflate(R.menu.mainactivity_option_menu, menu);		
		// Returning false when search mode is missing tells the framework not to show the menu.
		return (mSearchActionMode != null) ? mSearchActionMode.createSearchMenu(menu, getResources().getString(R.string.query_hint_contact_number)) : false;		
	}
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
			switch (item.getItemId()) {
				// Before the popup submenu opens, its group-by and sort-by titles are rewritten
				// from the fragment's current values so they show the active choice.
				case R.id.menuitem_popupview: {
					// get the submenu and update it
					item.getSubMenu()
						.findItem(R.id.menuitem_groupby)
						.setTitle(GUIWrapperUtil.getGroupByTitle(mGroupListFragment.getGroupBy()));
					item.getSubMenu()
						.findItem(R.id.menuitem_sortby)
						.setTitle(GUIWrapperUtil.getSortByTitle(mGroupListFragment.getSortBy()));
					return super.onOptionsItemSelected(item);
				}
					
				case R.id.menuitem_groupby:  {
					// display dialog
					GroupByDlg dlgGroupBy = GroupByDlg.newInstance(mGroupListFragment.getGroupBy());
					// The dialog only reports the chosen value; the fragment applies the new
					// grouping itself.
					dlgGroupBy.setOnChangeListener(new GroupByDlg.OnChangeListener() {
						@Override
						public void onChangeGroupBy(int groupBy) {
							mGroupListFragment.setGroupBy(groupBy);
						}
					});
					dlgGroupBy.show(getSupportFragmentManager(), "groupByFragment");
					break;
				}
						
				case R.id.menuitem_sortby:  {
					// display dialog
					SortByDlg dlgSortBy = SortByDlg.newInstance(mGroupListFragment.getSortBy());
					dlgSortBy.setOnChangeListener(new SortByDlg.OnChangeListener() {
						@Override
						public void onChangeSortBy(int sortBy) {
							mGroupListFragment.setSortBy(sortBy);
						}
					});
					dlgSortBy.show(getSupportFragmentManager(), "sortByFragment");
					break;
				}
				
				case R.id.menuitem_select:  {					
					// start date defaults to the first log date
					long firstDate = LogManager.instance().getFirstDate();
					// display dialog
					FilterDateDlg dlgFilterDate = FilterDateDlg.newInstance(firstDate,
																			 firstDate,
																			 System.currentTimeMillis(),
																			 true, 
																			 true);
					// Changing the date range alters which items are checked, so the delete mode
					// is asked to recount afterwards.
					dlgFilterDate.setOnChangeListener(new FilterDateDlg.OnChangeListener() {
						@Override
						public void onChangeDate(long startDate, long endDate) {
							mGroupListFragment.setCheckDate(startDate, endDate);
							if (mDeleteActionMode != null) {
								mDeleteActionMode.updateDeleteActionMode();
							}
						}
					});
					dlgFilterDate.show(getSupportFragmentManager(), "filterDateFragment");
					break;								
				}				
				
				case R.id.menuitem_expand: {					
					mGroupListFragment.expandCollapseAll(true);
					break;					
				}
				
				case R.id.menuitem_collapse: {  					
					mGroupListFragment.expandCollapseAll(false);
					break;
				}
				
				case R.id.menuitem_autodelete: {  					
					CustomActions.actionStartDeleteRule(this); 
					break;
				}
				
				case R.id.menuitem_fakecall: {  					
					startActivity(new Intent(this, FakeCallActivity.class));
					break;
				}
				
				case R.id.menuitem_fakesms: {  					
					startActivity(new Intent(this, FakeSmsActivity.class));
					break;
				}
				
				case R.id.menuitem_savelog: { 
					exportLog();
					break;
				}
				
				case R.id.menuitem_statistics: {
    		        startActivity(new Intent(this, LogStatisticsActivity.class));
					break;
				}
										
				case R.id.menuitem_settings: {
    		        startActivity(new Intent(this, SettingsActivity.class));
					break;
				}
				
				// Unhandled ids go to the base class; handled ones fall out of the switch and
				// return true.
				default: {
					return super.onOptionsItemSelected(item);
				}				
			}
			
		return true;                 
	}	         

	@Override
	public void onListChildCheck(View view) {
		// The adapter tags each child checkbox with its call log id, and that id is passed back
		// here.
		mGroupListFragment.setCheckChild((Integer)view.getTag());
		if (mDeleteActionMode != null) {
			mDeleteActionMode.updateDeleteActionMode();
		}
	}

	@Override
	public void onListGroupCheck(View view) {
		// Group checkbox tags hold the group position, not an id.
		mGroupListFragment.setCheckGroup((Integer)view.getTag());
		if (mDeleteActionMode != null) {
			mDeleteActionMode.updateDeleteActionMode();
		}
	}	

	@Override
	public void onShowQuickAction(View ancor, String number, ContactManager.ContactInfo contactInfo) {		
		// close quick actions        
        closeQuickActions();
        // create new quick action and show it
        mQuickActionContact = new QuickActionContact(this, number, contactInfo); 
        // The previous popup is dismissed first, so only one quick action shows at a time.
        mQuickActionContact.show(ancor);
	}

	@Override
	public void onSwipeAction(int actionType, String number, ContactManager.ContactInfo contactInfo) {
		CustomActions.actionSwipe(this, actionType, number, contactInfo);		
	}

	@Override
	public void onSwipeClickAction(View caller, int callId, String logNumber, ContactManager.ContactInfo contactInfo, String logCachedName) {
		// Any failure while building or launching the details intent goes to ExceptionHandling
		// rather than crashing the screen.
		try {
			// create intent
			Intent intent = new Intent(this, ContactDetailsActivity.class);
			// add log data
			intent.putExtra("elvefen.calllogmanager.LOG_NUMBER", logNumber);
			intent.putExtra("elvefen.calllogmanager.LOG_CACHENAME", logCachedName);
			// start details activity
			startActivity(intent);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The popup is dismissed on every configuration change, such as a rotation.
		super.onConfigurationChanged(newConfig);

		// close quick actions        
		closeQuickActions();		
			
	}

	@Override
	protected final void refreshLogData() {
		// Runs only while the base class flag is set; the flag is cleared after the fragment
		// reloads, so repeated calls do nothing until it is set again.
		if (mLogDataRefresh == true) {
			// refresh list
			mGroupListFragment.refreshLogData(true);
			mLogDataRefresh = false;
			// update delete action mode
			if (mDeleteActionMode != null) {
				mDeleteActionMode.updateDeleteActionMode();
			}
		}
	}

	@Override
	protected final void refreshContactData() {
		// The contact lookup is refreshed first, because the list reads contact data through
		// ContactManager.
		if (mContactDataRefresh == true) {
			// update contacts look up table
			ContactManager.instance().refreshContactLookup();
			// refresh list
			if (mLogDataRefresh == false) {
				// Skipped while a log refresh is still pending, so the list does not do a separate
				// contact-only refresh at that point.
				mGroupListFragment.refreshContactData();				
			}
			mContactDataRefresh = false;
		}
	}

	@Override
	public void onActionModeDelete(HashSet<Integer> deleteIds) {
		// A null set is ignored; otherwise LogManager deletes the given ids.
		if (deleteIds != null) {			
			LogManager.instance().actionDeleteLogs(deleteIds);
		}		
	}

	@Override
	public void onSearchText(String searchText) {	
		// Guarded because search text can arrive before the fragment attaches or after onDestroy
		// clears it.
		if (mGroupListFragment != null) {
			mGroupListFragment.setFilterText(searchText);
		}		
	}
	
	private final void exportLog() {
		// action export 
		CustomActions.actionExportCallLog(this, LogManager.instance().getAggregatedLog());
	}
	
	/**
	 * Counts app opens in private preferences. For example, a stored 9 becomes 10, which sets the
	 * flag and is saved. On the next open the stored 10 becomes 11, which is neither equal to 10
	 * nor saved, so the count stays at 10 and the prompt never returns.
	 */
	private final void updateOpenRate() {
		// Reset first so that a failed preference read leaves the prompt off.
		mShowRateDlg = false;
		try {
			// get the private shared preferences
			SharedPreferences sharedPrefs =  getSharedPreferences("elvefen.calllogmanager.settings", MODE_PRIVATE);
			// increment the open count
	        long lOpenCount = sharedPrefs.getLong(getString(R.string.settings_open_count_key), 0) + 1;
	        // compare if value is 10 -> will display rate dialog
	        if (lOpenCount == 10) {
	        	mShowRateDlg  = true;
	        }
	        // store the open count
	        if (lOpenCount <= 10) {
		        SharedPreferences.Editor editor = sharedPrefs.edit();
		        editor.putLong(getString(R.string.settings_open_count_key), lOpenCount);
		        editor.commit();
	        }		
	        		
		} catch (Exception ex) {
			mShowRateDlg  = false;
			ExceptionHandling.handleException(ex);
		}	
	}
	
	private final void showRateDlg() {
		try {
			// The flag is cleared before the dialog is built, so the prompt is attempted at most
			// once per flag even if building it throws.
			if (mShowRateDlg) {
				mShowRateDlg = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);				
				builder.setMessage(R.string.dialog_rateus_message)
							.setPositiveButton(R.string.dialog_rateus_btn, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The positive button hands off to AboutActivity.rateApp; the
									// negative button only closes the dialog.
									AboutActivity.rateApp(MainActivityInner.this);
								}										
							})
							.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}										
							}).show();	
			}
		} catch (Exception ex) {
			mShowRateDlg = false;
			ExceptionHandling.handleException(ex);
		}
	}
	
	private void showDialerButton() {
		Context context = CallLogApplication.getAppContext();
        // Uses the same preference file as updateOpenRate, reached through the application
        // context.
        SharedPreferences sharedPrefs = context.getSharedPreferences("elvefen.calllogmanager.settings", Context.MODE_PRIVATE);				
		// Defaults to true, so the dialer button shows until the setting is turned off.
		boolean showDialer = sharedPrefs.getBoolean(context.getString(R.string.settings_view_dialer_key), true);
		findViewById(R.id.dialerButton).setVisibility(showDialer == true ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * A public method that takes a View, so a layout can bind it as a click handler; it opens the
	 * dialer through CustomActions with no number filled in.
	 */
	public void onDialerClick(View view) {
		CustomActions.actionDial(MainActivityInner.this, "");
	}

}
