/*
 * Shows phone groups sorted under account header rows. The constructor rebuilds the input so that
 * each distinct account name and type pair gets one header entry followed by its groups. Rows
 * whose mId is -1 are drawn from a separate header layout and are reported as disabled. getView
 * reuses a recycled view only when its kind matches, which it reads from the tag: null for a
 * header, the group id for an item.
 */
package com.elvefen.calllog.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.manager.PhoneGroupManager;
import com.elvefen.calllog.manager.PhoneGroupManager.PhoneGroupInfo;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.ArrayList;

public final class PhoneGroupListAdapter extends BaseAdapter {
	protected ArrayList<PhoneGroupInfo> mResult;

	protected final LayoutInflater mInflater;

	public PhoneGroupListAdapter(LayoutInflater layoutInflater, ArrayList<PhoneGroupInfo> result) {
		mInflater = layoutInflater;
		mResult = new ArrayList<PhoneGroupInfo>();

		// Example input: A1 (account X), B1 (account Y), A2 (account X). This yields [X header,
		// A1, Y header, B1]. A2 then matches the X header at index 0 and is inserted at 1, giving
		// [X header, A2, A1, Y header, B1], so later groups of an account come before earlier
		// ones.
		for (final PhoneGroupInfo phoneGroupInfoSrc : result) {
			boolean bFound = false;
			int idxGroup = -1;
			for (final PhoneGroupInfo phoneGroupInfoDst : mResult) {
				idxGroup++;
				if (phoneGroupInfoDst.mAccountName.equals(phoneGroupInfoSrc.mAccountName) &&
					phoneGroupInfoDst.mAccountType.equals(phoneGroupInfoSrc.mAccountType)) {
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				mResult.add(new PhoneGroupInfo(phoneGroupInfoSrc.mAccountName, phoneGroupInfoSrc.mAccountType));
				mResult.add(phoneGroupInfoSrc);
			} else {
				mResult.add(idxGroup+1, phoneGroupInfoSrc);
			}
		}
	}

	@Override
	public int getCount() {
		return mResult == null ? 0 : mResult.size();
	}

	@Override
	public PhoneGroupInfo getItem(int position) {
		return mResult != null && position < mResult.size() ? mResult.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// A ListView does not let the user click or select a row for which this returns false, so
		// headers are inert.
		return mResult.get(position).mId != -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhoneGroupInfo phoneGroupInfo = getItem(position);
		if (phoneGroupInfo != null) {
			View view = convertView;
			// && binds tighter than ||. A new view is inflated when there is none, when a header
			// view would show an item, or when an item view would show a header.
			boolean changeView = view == null || view.getTag() == null && phoneGroupInfo.mId != -1|| (view.getTag() != null && phoneGroupInfo.mId == -1);			
			if (changeView) {
				if (phoneGroupInfo.mId == -1) {
					view = mInflater.inflate(R.layout.list_phone_group_type, null);					
				} else {
					view = mInflater.inflate(R.layout.list_phone_group_item, null);
					ThemeUtils.instance().setPressedBackgroundTrans(view);					
				}
			}
			
			TextView textInfo = (TextView) view.findViewById(R.id.phoneGroupInfo);
			TextView textDescr = (TextView) view.findViewById(R.id.phoneGroupDescr);
			
			if (phoneGroupInfo.mId == -1) {
				textInfo.setText(PhoneGroupManager.resolveAccountType(phoneGroupInfo.mAccountType));
				textDescr.setText(phoneGroupInfo.mAccountName);
				// The tag is rewritten on every bind because the kind check above reads it when
				// the view is recycled.
				view.setTag(null);				
			} else {
				textInfo.setText(phoneGroupInfo.mName);
				textDescr.setText("(" + phoneGroupInfo.mNoPhones + ")");
				view.setTag(phoneGroupInfo.mId);
			}
			convertView = view;
		}
		return convertView;
	}
}
