/*
 * Backs a flat list of call-log entries. updateResult swaps in a new list. getView inflates
 * list_log_contact only for a new view and caches its six subviews in a ViewHolder tag. It then
 * fills relative time, number, date, direction and type icons, and duration from the LogInfo at
 * that position. When the root view is a SwipeViewGroup, it is also given the entry and the action
 * listener.
 */
package com.elvefen.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.controls.SwipeViewGroup;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.ArrayList;

public final class HistoryListAdapter extends BaseAdapter {
	protected ArrayList<LogInfo> mResult;
	protected boolean mUseSmallTime = false;	

	protected final LayoutInflater mInflater;
	protected final IActionListener mActionListener;

	public HistoryListAdapter(LayoutInflater layoutInflater, IActionListener actionListener) {
		mInflater = layoutInflater;
		mActionListener = actionListener;
		// Screens 321 dp wide or narrower get the compact date format that getView picks.
		if (Utils.getScreenDpWidth() <= 321)
			mUseSmallTime = true;
	}

	public final void updateResult(ArrayList<LogInfo> result) {
		mResult = result;		
	}

	@Override
	public int getCount() {
		return mResult == null ? 0 : mResult.size();
	}

	@Override
	public LogInfo getItem(int position) {
		// Returns null when there is no list or the position is past its end.
		return mResult != null && position < mResult.size() ? mResult.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		protected TextView mCallRelTime;
		protected TextView mCallNumber;
		protected ImageView mCallType;
		protected ImageView mCallDirection;
		protected TextView mCallDuration;
		protected TextView mCallDate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = mInflater.inflate(R.layout.list_log_contact, null);

			ViewHolder holder = new ViewHolder();
			holder.mCallRelTime = (TextView) view.findViewById(R.id.callRelTime);
			holder.mCallNumber = (TextView) view.findViewById(R.id.callNumber);
			holder.mCallDate = (TextView) view.findViewById(R.id.callDate);
			holder.mCallType = (ImageView) view.findViewById(R.id.callType);
			holder.mCallDuration = (TextView) view.findViewById(R.id.callDuration);
			holder.mCallDirection = (ImageView) view.findViewById(R.id.callDirection);

			view.setTag(holder);
		}

		final LogInfo logInfo = getItem(position);
		// Without an entry the view is returned as it was, with no rebinding.
		if (logInfo != null) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			final Context context = view.getContext();
							
			holder.mCallRelTime.setText(DateTimeUtil.getRelativeTimeFormat(logInfo.mDate));
			holder.mCallNumber.setText(logInfo.mNumber);
			if (mUseSmallTime) {
				holder.mCallDate.setText(DateTimeUtil.getDateTimeFormatSmall(logInfo.mDate));				
			} else {
				holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(logInfo.mDate));
			}
			holder.mCallDirection.setImageDrawable(ThemeUtils.instance().getCallDirection(context, logInfo.mDirection));
			holder.mCallType.setImageDrawable(ThemeUtils.instance().getCallType(context, logInfo.mType));
			holder.mCallDuration.setText(DateTimeUtil.getDuration(logInfo.mDuration));
			
			// The isInstance check lets the layout root be a plain view. Only a SwipeViewGroup
			// root receives the entry and the listener.
			if (SwipeViewGroup.class.isInstance(view)) {
				SwipeViewGroup swipeGroup = (SwipeViewGroup)view;
				swipeGroup.setLogInfo(logInfo, mActionListener);
			}				
		}
		return view;
	}
}
