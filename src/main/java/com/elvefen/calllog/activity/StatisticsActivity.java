/*
 * Shows call statistics across all contacts, limited by a date range the user picks in a filter
 * dialog. onCreate builds one ContactDetailsInfo for every contact with the filter's start and end
 * dates. It adds a filter button to the action bar and requests a type 1 refresh through mStatus.
 * The StatisticsFragment gets that same object when it attaches. refreshData reloads it, updates
 * the filter indicator, then passes the refresh on to the fragment. The dialog callback writes the
 * new date range back into the object and triggers the same refresh path.
 */
package com.elvefen.calllog.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.data.ContactDetailsInfo;
import com.elvefen.calllog.data.FilterData;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.FilterDlg;
import com.elvefen.calllog.fragment.StatisticsFragment;
import com.elvefen.calllog.util.DateTimeUtil;

////////////////////////////////////////////////////////////////////////////////////

public final class StatisticsActivity
		extends BaseActivity
		implements ActionBarCustom.OnActionBarListener
{
	// * Members *
	public ContactDetailsInfo mContactDetailInfo = null;
	private FilterData mFilterData = new FilterData();
	/**
	 * Holds the emptiness last shown by the action bar filter icon, so updateFilter recolors the
	 * icon only when emptiness actually changes.
	 */
	private boolean mEmptyFilter = true;
	private StatisticsFragment mStatisticsFragment = null;
	
	private ActionBarCustom mActionBar = null;
	
	// ****************************************************************************************
	// Method: onCreate
	// ****************************************************************************************
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Built before setContentView because onAttachFragment hands this object to the fragment,
		// and fragments declared in the layout can attach during inflation.
		mContactDetailInfo = new ContactDetailsInfo();
		mContactDetailInfo.setStatisticsForContact(false);
		mContactDetailInfo.setStatisticsDate(mFilterData.mDateStart, mFilterData.mDateEnd);
		mEmptyFilter = mFilterData.isEmpty();
		
		setContentView(R.layout.activity_statistics);
		
		// item 3 is the filter button
		this.mActionBar = (ActionBarCustom)this.findViewById(R.id.actionBar);
		// Id 3 must match the case in onActionBarItemClick and the item recolored in updateFilter.
		this.mActionBar.addRightItem(3, R.drawable.ic_filter, R.string.title_filter);
		
		this.initView();
		
		// The boolean result is ignored here, unlike the dialog callback, which calls refreshData
		// itself only when this returns true.
		this.mStatus.onDataRefresh(1);
	}
	
	// ****************************************************************************************
	// Method: onAttachFragment
	// ****************************************************************************************
	@Override
	public void onAttachFragment(final Fragment fragment)
	{
		super.onAttachFragment(fragment);
		
		// Only a StatisticsFragment gets the shared data; any other attached fragment is passed to
		// the base class alone.
		if(StatisticsFragment.class.isInstance(fragment) == true)
		{
			this.mStatisticsFragment = (StatisticsFragment)fragment;
			this.mStatisticsFragment.setData(this.mContactDetailInfo);
		}
	}
	
	// ****************************************************************************************
	// Method: onActionBarItemClick
	// ****************************************************************************************
	@Override
	public boolean onActionBarItemClick(final int itemBarId, final View v)
	{
		// The base class sees every click first; only ids it does not handle fall through to the
		// switch, and unknown ids still return false.
		boolean ret = super.onActionBarItemClick(itemBarId, v);
		if(ret == false)
		{
			ret = true;
			switch(itemBarId)
			{
				case 3:
				{
					final FilterDlg dialog = FilterDlg.newStatisticsFilterInstance(this.mFilterData);
					dialog.setOnDialogResultListener
					(
						new DialogBase.OnDialogResultListener()
						{
							@Override
							public boolean onDialogResult(final int result)
							{
								// 1: apply, 0: reset
								if(result == 1)
								{
									// Result 1 replaces the filter with the dialog's data, and
									// result 0 clears the current one in place. Any other result
									// keeps the filter but still reapplies its dates and asks for
									// a refresh.
									StatisticsActivity.this.mFilterData = dialog.getFilterData();
								}
								if(result == 0)
								{
									StatisticsActivity.this.mFilterData.reset();
								}
								
								StatisticsActivity.this.mContactDetailInfo.setStatisticsDate(StatisticsActivity.this.mFilterData.mDateStart,
										                                                     StatisticsActivity.this.mFilterData.mDateEnd);
								
								// refreshData runs only when mStatus accepts the type 1 request;
								// otherwise the dates are stored and applied at a later refresh.
								if(StatisticsActivity.this.mStatus.onDataRefresh(1) == true)
								{
									refreshData(1);
								}
								
								return true;
							}
						}
					);
					dialog.show(StatisticsActivity.this.getFragmentManager(), "");
				}
				break;
				
				default:
				{
					ret = false;
				}
				break;
			}
		}
		return ret;
	}
	
	/******************************************************************************************
	 * Method: refreshData
	 ******************************************************************************************/
	@Override
	protected final void refreshData(final int refreshType)
	{
		// Work runs only while mStatus reports this type as pending, and refreshDone is called
		// last, after the fragment has updated.
		if(this.mStatus.isRefresh(refreshType) == true)
		{
			// Order matters: reload the data with the current dates, then update the filter label,
			// then let the fragment redraw from the reloaded object.
			this.mContactDetailInfo.refresh();
			
			this.updateFilter();
			
			if(this.mStatisticsFragment != null)
			{
				this.mStatisticsFragment.onDataRefresh(refreshType);
			}
			this.mStatus.refreshDone(refreshType);
		}
	}
	
	// ****************************************************************************************
	// Method: updateFilter
	// ****************************************************************************************
	private void updateFilter()
	{
		if(this.mContactDetailInfo != null)
		{
			// Example: the activity starts with an empty filter. Setting a start date makes
			// isEmpty false, which differs from the cached true, so the icon switches to
			// color_main. Later applies that keep the filter non-empty skip the recolor.
			if(this.mEmptyFilter != this.mFilterData.isEmpty())
			{
				this.mEmptyFilter = this.mFilterData.isEmpty();
				
				if(this.mEmptyFilter == true)
				{
					this.mActionBar.updateBarItemColor(this.mActionBar.getRightContiner(), 3, R.attr.color_frontmedium);
				}
				else
				{
					this.mActionBar.updateBarItemColor(this.mActionBar.getRightContiner(), 3, R.attr.color_main);
				}
			}
			
			// The label is rebuilt on every refresh, even when only the dates changed and
			// emptiness did not.
			if(this.mFilterData.isEmpty() == true)
			{
				this.findViewById(R.id.statistics_filter).setVisibility(View.GONE);
			}
			else
			{
				final TextView filterView = (TextView)this.findViewById(R.id.statistics_filter);
				filterView.setVisibility(View.VISIBLE);
				
				final StringBuilder filterText = new StringBuilder();
				filterText.append(this.getString(R.string.filter_title));
				filterText.append(": ");
				
				// A zero date is an open bound and is left out. A filter with only a start date
				// reads as title, colon, the start date, then " -> " with nothing after it.
				if(this.mFilterData.mDateStart != 0L)
				{
					filterText.append(DateTimeUtil.getDateFormat(this.mFilterData.mDateStart, false));
				}
				
				filterText.append(" -> ");
				if(this.mFilterData.mDateEnd != 0L)
				{
					filterText.append(DateTimeUtil.getDateFormat(this.mFilterData.mDateEnd, false));
				}
				filterView.setText(filterText.toString());
			}
		}
	}
	
	// ****************************************************************************************
}

////////////////////////////////////////////////////////////////////////////////////
