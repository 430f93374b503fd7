/*
 * Shows one contact's call log as a list. onCreateView inflates the layout, attaches a
 * HistoryListAdapter and asks mStatus for refresh message 1. Once setData has supplied the
 * details, refreshData toggles the empty-list placeholder and loads the call logs into the
 * adapter. Message 0 only redraws the rows already in the adapter.
 */
package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.adapter.HistoryListAdapter;
import com.elvefen.calllog.data.ContactDetailsInfo;

public final class ContactHistoryFragment extends BaseFragment
{
	// init
	private ContactDetailsInfo mContactDetails = null;
	private HistoryListAdapter mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_contact_history, container, false);
		
		// add action	
		mActionListener = new IActionListener(getBaseActivity(), 0, 1, 0);
		
		// add adapter to list
		mAdapter = new HistoryListAdapter(inflater, mActionListener);
		ListView list = (ListView)root.findViewById(R.id.listViewCallLog);
		list.setAdapter(mAdapter);
		
		// update data
    	mStatus.onDataRefresh(1);
    	
		return root;
	}
	
	public final void setData(ContactDetailsInfo contactDetails)
	{
		// Only stores the reference; nothing is redrawn until a later refresh message reaches
		// refreshData.
		mContactDetails = contactDetails;
	}
	
	@Override
	protected void refreshData(int message)
	{
		if (mStatus.isRefresh(message))
		{
			// Both must exist: the details come from setData and the adapter from onCreateView. If
			// either is missing, the message is still passed to refreshDone below.
			if (mContactDetails != null && mAdapter != null)
			{
				switch (message)
				{
					case 0:
						refreshView();
						break;
						
					case 1:
					case 3:
					{
						// update no call log layout
				        View logNoItems = getView().findViewById(R.id.logNoItems);
				        // The placeholder is hidden when at least one log exists; for example,
				        // size 3 gives GONE and size 0 gives VISIBLE.
				        logNoItems.setVisibility(mContactDetails.getCallLogsSize() > 0 ? View.GONE : View.VISIBLE);
				        
						mAdapter.updateResult(mContactDetails.getCallLogs());
				        
						refreshView();
						break;
					}
					
					default:
						break;
				}
			}
			
			mStatus.refreshDone(message);
		}
	}
	
	@Override
	public final void refreshView()
	{
		if (mAdapter != null)
		{
			mAdapter.notifyDataSetChanged();
		}
	}
}
