package com.elvefen.calllog.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.LogManager.CallLogInfo;
import com.elvefen.calllog.swipe.ISwipeListener;
import com.elvefen.calllog.swipe.SwipeViewGroup;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.GUIWrapperUtil;

import java.util.ArrayList;

/**
 * Extension of the base adapter. Used by the contact details activity.
 */
public final class ContactDetailsListAdapter extends BaseAdapter
{
	/**
	 * Holds the sub views of one inflated row in its tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder
	{
		protected TextView mCallRelTime;
		protected TextView mCallNumber;
		protected TextView mCallDate;
		protected ImageView mCallType;
		protected TextView mCallDuration;
		protected ImageView mCallDirection;
	}

	protected final LayoutInflater mInflater;
	protected ArrayList<CallLogInfo> mCallLogs;
	protected ISwipeListener mSwipeListener;

	/**
	 * Constructor. Get the inflater to carry out the layout.
	 */
	public ContactDetailsListAdapter(LayoutInflater inflater)
	{
		mInflater = inflater;
		mCallLogs = new ArrayList<CallLogInfo>();
	}

	/**
	 * New call logs are received for this contact.
	 * 
	 * @param collection
	 */
	public void updateCallLogs(ArrayList<CallLogInfo> collection)
	{
		// Keeps the given list itself and does not call notifyDataSetChanged(), so the caller must
		// do that to redraw. A null list would make getCount() throw.
		mCallLogs = collection;
	}

	/**
	 * Set the event when an item is swipe via left-right. For example, to remove
	 * multiple items. The activity must implement the interface ISwipeListener.
	 * 
	 * @param activity
	 */
	public void setSwipeListener(Activity activity)
	{
		try
		{
			// A null activity casts without error and leaves the listener null.
			mSwipeListener = (ISwipeListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ISwipeListener");
		}
	}

	@Override
	public int getCount()
	{
		return mCallLogs.size();
	}

	@Override
	public CallLogInfo getItem(int position)
	{
		return mCallLogs.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids don't follow a log when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CallLogInfo callLog = this.getItem(position);

		View swipeListItem = convertView;

		if (swipeListItem == null)
		{
			swipeListItem = mInflater.inflate(R.layout.list_calllog_contact, null);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mCallRelTime = (TextView) swipeListItem.findViewById(R.id.callRelTime);
			viewHolder.mCallNumber = (TextView) swipeListItem.findViewById(R.id.callNumber);
			viewHolder.mCallDate = (TextView) swipeListItem.findViewById(R.id.callDate);
			viewHolder.mCallType = (ImageView) swipeListItem.findViewById(R.id.callType);
			viewHolder.mCallDuration = (TextView) swipeListItem.findViewById(R.id.callDuration);
			viewHolder.mCallDirection = (ImageView) swipeListItem.findViewById(R.id.callDirection);

			swipeListItem.setTag(viewHolder);
		}

		// Cast this view to a SwipeViewGroup, you must have swipe items or nothing is
		// done for the swipe action.
		if (SwipeViewGroup.class.isInstance(swipeListItem))
		{
			((SwipeViewGroup) swipeListItem).initialize(mSwipeListener, callLog.mId, callLog.mNumber, callLog.getContactInfo(),
					callLog.mCacheName, R.id.itemFront);
		}

		// Initialize sub views only when needed.
		ViewHolder holder = (ViewHolder) swipeListItem.getTag();

		// Hidden sub views are not formatted. They keep whatever text or image an earlier binding
		// left in them.
		if (holder.mCallRelTime.getVisibility() == View.VISIBLE)
			holder.mCallRelTime.setText(DateTimeUtil.getRelativeTimeFormat(callLog.mDateLong));

		if (holder.mCallNumber.getVisibility() == View.VISIBLE)
			holder.mCallNumber.setText(callLog.mNumber);

		if (holder.mCallDate.getVisibility() == View.VISIBLE)
			holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(callLog.mDateLong));

		if (holder.mCallType.getVisibility() == View.VISIBLE)
			holder.mCallType.setImageBitmap(GUIWrapperUtil.getCallTypeBitmap(callLog.mType));

		if (holder.mCallDirection.getVisibility() == View.VISIBLE)
			holder.mCallDirection.setImageBitmap(GUIWrapperUtil.getCallDirectionBitmap(callLog.mDirection));

		if (holder.mCallDuration.getVisibility() == View.VISIBLE)
			holder.mCallDuration.setText(DateTimeUtil.getDuration(callLog.mDuration));

		return swipeListItem;
	}
}
