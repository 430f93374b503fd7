/*
 * Shows call log statistics in LogStatisticsFragment, optionally limited to a date range. One
 * ContactDetailsInfo object is handed to the fragment in onCreate and is the state both sides
 * share. The filter dialog writes its start and end dates into that object; updateData then shows
 * the filter text, refreshes the object and asks the fragment to redraw. A start and end of 0 both
 * mean no filter. On resume the data is reloaded only when the inherited mLogDataRefresh flag is
 * set.
 */
package com.elvefen.calllog.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.elvefen.calllog.R;
import com.elvefen.calllog.adapter.ContactDetailsInfo;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.dialog.FilterDateDlg;
import com.elvefen.calllog.fragment.LogStatisticsFragment;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.view.ActionBarCustomButton;

public final class LogStatisticsActivity extends CallLogBaseActivity {

	/**
	 * Shared with the fragment; holds the date range and the statistics the fragment displays.
	 */
	public ContactDetailsInfo mContactDetailInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logstatistics);
        
        mContactDetailInfo = new ContactDetailsInfo();
        // Contact statistics are switched off and the range starts at (0, 0), which updateData and
        // the filter button treat as no filter.
        mContactDetailInfo.setStatisticsForContact(false);
        mContactDetailInfo.setStatisticsDate(0, 0);
        
        // initialize the fragment with the log statistics info
        LogStatisticsFragment statisticsFragment = (LogStatisticsFragment)getSupportFragmentManager().findFragmentById(R.id.logstatistics_fragment_container);
        // The fragment comes from the layout; if it is absent the screen still works but shows no
        // statistics.
        if(statisticsFragment != null)
        	statisticsFragment.setData(mContactDetailInfo);
        
        customizeActionBar();
    }
    
	/******************************************************************************
	 * Customize the actionbar using the custom view ActionBarCustomButton
	 */
	@SuppressLint("DefaultLocale")
	private final void customizeActionBar() {
		setActionBarTitle(R.attr.ic_statistics, R.string.statistics_title);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.view_actionbar_custombutton);
	
		ActionBarCustomButton barCustomButton = (ActionBarCustomButton)actionBar.getCustomView();
		
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's filter icon attribute to a drawable resource id for the custom
		// button.
		getTheme().resolveAttribute(R.attr.ic_filter, typedValue, true);
		barCustomButton.setDisplayOptions(
				getString(R.string.filter_title).toUpperCase(), 
				this.getResources().getDrawable(typedValue.resourceId));
		barCustomButton.setOnCutomButtonListener(new ActionBarCustomButton.OnCutomButtonListener() {
			
			@Override
			public void onClick() {
		        // The earliest log date is the lower bound for the dialog.
		        long lFirstDate = LogManager.instance().getFirstDate();
		        
		        long lStartDate = mContactDetailInfo.getStatisticsStartDate();
		        long lEndDate = mContactDetailInfo.getStatisticsEndDate();
		        
		        boolean bNoFilter = lStartDate == 0 && lEndDate == 0;
		        // With no filter set, the dialog opens on the full span, from the first log date
		        // to now.
		        if(bNoFilter) {
			        lStartDate = lFirstDate;
			        lEndDate = System.currentTimeMillis();
		        }
		        
		        FilterDateDlg dlgFilterDate = FilterDateDlg.newInstance(lFirstDate, lStartDate, lEndDate, bNoFilter, false);
		        dlgFilterDate.setOnChangeListener(new FilterDateDlg.OnChangeListener() {
		        	
		        	@Override
		        	public void onChangeDate(long lStartDate, long lEndDate) {
						// The chosen range replaces the stored one, and updateData applies it at
						// once.
						mContactDetailInfo.setStatisticsDate(lStartDate, lEndDate);
						updateData();
		        	}
				});
		        
		        dlgFilterDate.show(getSupportFragmentManager(), "filterDateFragment");
			}
		});
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		// Defers to refreshLogData, which skips the reload unless the log data was marked changed.
		refreshLogData();
	}

    /******************************************************************************
     * handle the actionbar-home button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bRet = false;
        switch (item.getItemId()) {
            case android.R.id.home:
        		bRet = true;
                finish();
                break;

        }
        
        // Home closes the screen; other items go to the superclass.
        return bRet == false ? super.onOptionsItemSelected(item) : bRet;
    }

    /******************************************************************************
	 * refresh the display in case of log data changed
	 */
    @Override
    protected final void refreshLogData() {
		// The flag is cleared after the update, so repeated resumes without new log data do no
		// work.
		if(mLogDataRefresh) {
			updateData();
					
			mLogDataRefresh = false;
		}
    }
    
	/******************************************************************************
	 * update the filter text and the log statistics
	 */
	private final void updateData() {
		long lStartDate = mContactDetailInfo.getStatisticsStartDate();
		long lEndDate = mContactDetailInfo.getStatisticsEndDate();
		
		// The filter line is hidden when both dates are 0, i.e. no filter.
		if(lStartDate == 0 && lEndDate == 0)
			findViewById(R.id.statistics_filter).setVisibility(View.GONE);
		else {
			TextView filterView = (TextView)findViewById(R.id.statistics_filter); 
			filterView.setVisibility(View.VISIBLE);
			
			StringBuilder szFillter = new StringBuilder();
			szFillter.append(getString(R.string.filter_title));
			szFillter.append(": ");
			// A zero bound is left blank, e.g. only an end date gives "<filter title>:  -> <end
			// date>".
			if(lStartDate != 0)
				szFillter.append(DateTimeUtil.getDateFormat(lStartDate, false));
			szFillter.append(" -> ");
			if(lEndDate != 0)
				szFillter.append(DateTimeUtil.getDateFormat(lEndDate, false));

			filterView.setText(szFillter.toString());
		}
		
		// The shared info is recomputed before the fragment is told to redraw, so the fragment
		// reads the new range's figures.
		mContactDetailInfo.refresh();
		
        LogStatisticsFragment statisticsFragment = (LogStatisticsFragment)getSupportFragmentManager().findFragmentById(R.id.logstatistics_fragment_container);
        if(statisticsFragment != null)
        	statisticsFragment.refreshLogData();
	}

}
