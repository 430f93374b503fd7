/*
 * Lists every phone group from PhoneGroupManager.GetAllPhoneGroupInfo under one header row per
 * account and returns the tapped group's id. MyListAdapter builds its ordered list once in its
 * constructor, inserting one separator entry before the first group of each account name and type
 * pair. getView tags group rows with their Integer id and separator rows with null. The click
 * listener reads that tag and finishes with RESULT_OK and PARAM_GROUP_ID.
 */
package com.elvefen.calllog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.manager.PhoneGroupManager;

import java.util.ArrayList;
import java.util.List;

public class GroupSelectionActivity extends BaseActivity  {
	/**
	 * Result extra that carries the chosen group id as an Integer.
	 */
	public static final String PARAM_GROUP_ID = "elvefen.RES_GROUP_ID";
	
	MyListAdapter mListAdapter;
	
	public GroupSelectionActivity() {
		mListAdapter = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selection);

		mListAdapter = new MyListAdapter(getLayoutInflater(), PhoneGroupManager.GetAllPhoneGroupInfo());
		ListView listView = (ListView)findViewById(R.id.listSelection);
		listView.setAdapter(mListAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// The tag comes from getView; separator rows carry null, so tapping one returns no
				// result and keeps the screen open.
				Integer nGroupId = (Integer)view.getTag();
				if(nGroupId != null) {
					setResult(RESULT_OK, (new Intent()).putExtra(PARAM_GROUP_ID, nGroupId));
					finish();
				}
			}
		});
		
		initView();
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bRet = false;
        switch (item.getItemId()) {
            case android.R.id.home:
        		bRet = true;
                finish();
                break;
        }
        // Home closes without a result; other items go to the superclass.
        return bRet == false ? super.onOptionsItemSelected(item) : bRet;
    }
    
    
    private class MyListAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	private List<PhoneGroupManager.PhoneGroupInfo> mGroupInfo;

    	public MyListAdapter(LayoutInflater InLayoutInflater, List<PhoneGroupManager.PhoneGroupInfo> InGroupInfo) {
    		mInflater = InLayoutInflater;
    		// Example: input A1 and A2 on account X, then B1 on account Y, gives sepX, A2, A1,
    		// sepY, B1, so groups of one account come out in reverse input order.
    		mGroupInfo = new ArrayList<PhoneGroupManager.PhoneGroupInfo>();
    		// build list with separator
    		int idxGroup;
    		for(PhoneGroupManager.PhoneGroupInfo groupInfoSrc : InGroupInfo) {
    			idxGroup = -1;
    			boolean bFound = false;
    			for(PhoneGroupManager.PhoneGroupInfo groupInfoDst : mGroupInfo) {
    				// The first entry matching the account is always its separator, because the
    				// separator is added before any group of that account, so idxGroup points at
    				// the separator when a match is found.
    				idxGroup ++;
    				if(groupInfoDst.mAccountName.equals(groupInfoSrc.mAccountName) &&
    						groupInfoDst.mAccountType.equals(groupInfoSrc.mAccountType)) { 
    					bFound = true;
    					break;
    				}
    			}
    			
    			if(bFound == false) {
    				PhoneGroupManager.PhoneGroupInfo sepGroupInfo = new PhoneGroupManager.PhoneGroupInfo(groupInfoSrc.mAccountName, groupInfoSrc.mAccountType);
    				mGroupInfo.add(sepGroupInfo);
    				mGroupInfo.add(groupInfoSrc);
    			} else {
    				// Inserting right after the separator keeps each account's groups together,
    				// whatever order the input list has.
    				mGroupInfo.add(idxGroup + 1, groupInfoSrc);
    			}
    		}
    	}
    	
		@Override
		public int getCount() { return mGroupInfo.size(); }

		@Override
		public boolean areAllItemsEnabled() { return false; }

		@Override
		public boolean isEnabled(int position) {
			// Entries with a negative mId are separators and are disabled, so they cannot be
			// selected.
			return mGroupInfo.get(position).mId >= 0;
		}
		
		@Override
		public Object getItem(int position) { return position; }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			PhoneGroupManager.PhoneGroupInfo groupInfo = mGroupInfo.get(position);

			// we check if the convertView is a view that contain a group separator or not
			// the case being that the view pointed by convertView could be reused in the wrong way
			//
			if(v == null || (v .getTag() == null && groupInfo.mId >= 0) || (v.getTag() != null && groupInfo.mId < 0)) {
				if(groupInfo.mId < 0)
					// we create a separator view
					v = mInflater.inflate(R.layout.list_item_group_separator, null);
				else
					v = mInflater.inflate(R.layout.list_item_group_selection, null);
			}
			
			TextView viewInfo = (TextView)v.findViewById(R.id.groupInfo); 
			TextView viewSubInfo = (TextView)v.findViewById(R.id.groupSubInfo); 
			
			if(groupInfo.mId < 0) {
				// we display the group separator
				viewInfo.setText(PhoneGroupManager.resolveAccountType(groupInfo.mAccountType));
				viewSubInfo.setText(groupInfo.mAccountName);
				
				// A null tag marks the row as a separator for the reuse check above and for the
				// click listener.
				v.setTag(null);
			} else {
				// we display the group information
				viewInfo.setText(groupInfo.mName);
				viewSubInfo.setText("(" + groupInfo.mNoPhones + ")");

				v.setTag(Integer.valueOf(groupInfo.mId));
			}
			
			return v;
		}
    }
}
