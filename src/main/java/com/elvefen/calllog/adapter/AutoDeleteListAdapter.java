/*
 * List adapter for call log entries that supports a lowercase text filter, an edit mode with
 * checkboxes, and a set of checked log ids. updateResult rebuilds the visible rows from a
 * collection through filterText. It keeps only those checks whose logs are still visible.
 * setFilterText therefore has to come before updateResult to affect which rows appear, and neither
 * method calls notifyDataSetChanged. The adapter is also its own scroll listener: during a fling,
 * getView uses only cached contact images, and when scrolling settles all rows are rebound.
 */
package com.elvefen.calllog.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.controls.CheckBoxButton;
import com.elvefen.calllog.controls.SwipeViewGroup;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

///////////////////////////////////////////////////////////////////////////////////////////

public final class AutoDeleteListAdapter
		extends BaseAdapter
		implements AbsListView.OnScrollListener
{
	// * Members *
	protected final LayoutInflater mInflater;
	protected final IActionListener mActionListener;
	/**
	 * True only during a fling, meaning any scroll state other than idle or touch scroll.
	 */
	protected boolean mInScroll;
	/**
	 * Always kept lowercase with Locale.US so it matches the lowercased number and name in
	 * filterText. mHasFilterText is true exactly when it is non-empty.
	 */
	protected String mFilterText = "";
	protected boolean mHasFilterText;
	protected ArrayList<LogInfo> mResult = new ArrayList<LogInfo>(); 
	/**
	 * Ids of checked logs. updateResult trims the set to visible rows, but toggleCheck adds any id
	 * it is given.
	 */
	private HashSet<Integer> mCheckIds = new HashSet<Integer>();
	protected boolean mEditMode;

	public AutoDeleteListAdapter(final LayoutInflater inflater, final IActionListener actionListener)
	{
		super();
		
		this.mInflater = inflater;
		this.mActionListener = actionListener;
	}
	
	// * Methods *
	
	// ****************************************************************************************
	// Method: updateResult
	// ****************************************************************************************
	public final void updateResult(final Collection<LogInfo> autoDeleteLogs)
	{
		// The old checks are copied before clearing so they can be restored for logs that survive
		// the filter. Example: checked {5, 9}, and a new collection has ids 5 and 7 that both
		// pass; the result is checked {5}.
		final HashSet<Integer> savedCheckIds = (HashSet<Integer>)this.mCheckIds.clone();
		this.mCheckIds.clear();
		
		this.mResult.clear();
		
		for(LogInfo logInfo : autoDeleteLogs)
		{
			if(this.filterText(logInfo) == false)
			{
				continue;
			}
			
			if(savedCheckIds.contains(logInfo.mId) == true)
			{
				this.mCheckIds.add(logInfo.mId);
			}
			this.mResult.add(logInfo);
		}
	}
	// ****************************************************************************************
	private boolean filterText(final LogInfo logInfo)
	{
		// With no filter text every log passes. Otherwise a log passes if its lowercased number or
		// contact name contains the filter: filter "12" matches number 5551234. A null number or
		// an empty name simply fails that test.
		boolean ret = true;
		if(this.mHasFilterText == true)
		{
			ret = false;
			// check number
			if(logInfo.mNumber != null && logInfo.mNumber.toLowerCase(Locale.US).contains(this.mFilterText) == true)
			{
				ret = true;
			}
			else
			{
				// check name
				final String contactName = logInfo.getContactName();
				if(TextUtils.isEmpty(contactName) == false && contactName.toLowerCase(Locale.US).contains(this.mFilterText) == true)
				{
					ret = true;
				}
			}
		}
		return ret;
	}
	
	public final int getCheckCount()
	{
		return this.mCheckIds.size();
	}
	
	public final HashSet<Integer> getCheckIds()
	{
		// Returns the live set rather than a copy, so changes the caller makes alter the adapter's
		// checks directly.
		return this.mCheckIds;
	}
	
	public final void clearCheck()
	{
		this.mCheckIds.clear();
	}
	
	public final void setCheckAll()
	{
		// Checks only the rows that passed the current filter, and drops any checked ids outside
		// them.
		this.mCheckIds.clear();
		for(LogInfo logInfo : this.mResult)
		{
			this.mCheckIds.add(logInfo.mId);
		}
	}
	
	public final void toggleCheck(final int logId)
	{
		if(this.mCheckIds.contains(logId) == true)
		{
			this.mCheckIds.remove(logId);
		}
		else
		{
			this.mCheckIds.add(logId);
		}
	}
	
	// ****************************************************************************************
	// Method: getEditMode
	// ****************************************************************************************
	public final boolean getEditMode()
	{
		return this.mEditMode;
	}
	
	public final void setEditMode(final boolean editMode)
	{
		// Does not call notifyDataSetChanged, so rows keep their current checkbox state until the
		// list is redrawn.
		this.mEditMode = editMode;
	}
	
	// ****************************************************************************************
	// Method: getFilterText
	// ****************************************************************************************
	public final String getFilterText()
	{
		return this.mFilterText;
	}
	
	@SuppressLint("DefaultLocale")
	public final void setFilterText(final String filterText)
	{
		// Throws on a null argument. The new text takes effect for row membership only at the next
		// updateResult, though getView highlights with it right away.
		this.mFilterText = filterText.toLowerCase(Locale.US);
		this.mHasFilterText = TextUtils.isEmpty(this.mFilterText) == false;
	}
	
	// ****************************************************************************************
	// Method: getCount
	// ****************************************************************************************
	@Override
	public int getCount()
	{
		// mResult is created with the field and only cleared afterwards, so in this class the null
		// branch does not occur.
		return (this.mResult == null) ? 0 : this.mResult.size();
	}
	
	// ****************************************************************************************
	// Method: getItem
	// ****************************************************************************************
	@Override
	public LogInfo getItem(final int position)
	{
		// A position at or past the end yields null, which getView and getItemId both handle.
		return (this.mResult == null || position >= this.mResult.size()) ? null : this.mResult.get(position);
	}
	
	// ****************************************************************************************
	// Method: getItemId
	// ****************************************************************************************
	@Override
	public long getItemId(final int position)
	{
		final LogInfo logInfo = this.getItem(position);
		// Returns the log id, which is what makes the true from hasStableIds hold across
		// updateResult calls.
		return (logInfo == null) ? AbsListView.INVALID_ROW_ID : logInfo.mId;
	}
	
	// ****************************************************************************************
	// Method: hasStableIds
	// ****************************************************************************************
	@Override
	public boolean hasStableIds()
	{
		return true;
	}
	
	// ****************************************************************************************
	// Method: getView
	// ****************************************************************************************
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		if(convertView == null)
		{
			// Inflating with a null parent means the row's layout params come from the ListView,
			// not from the inflated layout's root.
			convertView = this.mInflater.inflate(R.layout.list_child_image, null);
			
			final ViewHolder holder = new ViewHolder();
			holder.mCallCheck = (CheckBoxButton)convertView.findViewById(R.id.callCheck);
			holder.mCallNoCheck = convertView.findViewById(R.id.callNoCheck);
			holder.mContactImage = (ImageView)convertView.findViewById(R.id.contactImage);
			holder.mContactName = (TextView)convertView.findViewById(R.id.contactName);
			holder.mContactSubname = (TextView)convertView.findViewById(R.id.contactSubname);
			holder.mCallDate = (TextView)convertView.findViewById(R.id.callDate);
			holder.mCallDuration = (TextView)convertView.findViewById(R.id.callDuration);
			holder.mCallDirection = (ImageView)convertView.findViewById(R.id.callDirection);
			holder.mCallType = (ImageView)convertView.findViewById(R.id.callType);
			convertView.setTag(holder);
		}
		
		final LogInfo logInfo = this.getItem(position);
		if(logInfo != null)
		{
			final ViewHolder holder = (ViewHolder)convertView.getTag();
			final Context context = convertView.getContext();
			
			// Check
			if(this.mEditMode == true)
			{
				// In edit mode the checkbox shows membership in mCheckIds. A click only reports
				// the log id to mActionListener and does not change mCheckIds here.
				holder.mCallNoCheck.setVisibility(View.GONE);
				
				holder.mCallCheck.setVisibility(View.VISIBLE);
				holder.mCallCheck.setChecked(this.mCheckIds.contains(logInfo.mId));
				holder.mCallCheck.setOnClickListener
				(
					new View.OnClickListener()
					{
						@Override
						public void onClick(final View v)
						{
							if(AutoDeleteListAdapter.this.mActionListener != null)
							{
								AutoDeleteListAdapter.this.mActionListener.onItemCheck(logInfo.mId);
							}
						}
					}
				);
			}
			else
			{
				// Cleared because recycled rows may still carry a checked state from an earlier
				// bind.
				holder.mCallCheck.setChecked(false);
				holder.mCallCheck.setVisibility(View.GONE);
				
				holder.mCallNoCheck.setVisibility(View.VISIBLE);
			}
			
			// Contact Image
			if(this.mInScroll == true)
			{
				ThemeUtils.instance().setViewBackground(holder.mContactImage,
				                                        ContactImageManager.instance().getContactImageCached(context, logInfo.getContactInfo().mPhotoId));
			}
			else
			{
				ThemeUtils.instance().setViewBackground(holder.mContactImage,
				                                        ContactImageManager.instance().getContactImage(context, logInfo.getContactInfo().mPhotoId));
			}
			// Tapping the contact image asks the listener for a quick action built from this log,
			// whichever mode is active.
			holder.mContactImage.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						if(AutoDeleteListAdapter.this.mActionListener != null)
						{
							AutoDeleteListAdapter.this.mActionListener.onQuickAction(v, ActionData.fromLogInfo(logInfo));
						}
					}
				}
			);
			
			// Contact Name
			final String contactName = GUIWrapperUtil.getContactName(logInfo);
			// With a filter active, the matched text is highlighted in the name and the subname.
			if(this.mHasFilterText == true)
			{
				holder.mContactName.setText(Utils.getTextHighlight(context, contactName, this.mFilterText, false, false));
			}
			else
			{
				holder.mContactName.setText(contactName);
			}
			
			// Contact Subname
			final String contactSubName = GUIWrapperUtil.getContactSubname(logInfo);
			if(this.mHasFilterText == true)
			{
				holder.mContactSubname.setText(Utils.getTextHighlight(context, contactSubName, this.mFilterText, false, false));
			}
			else
			{
				holder.mContactSubname.setText(contactSubName);
			}
			holder.mCallDuration.setText(DateTimeUtil.getDuration(logInfo.mDuration));
			holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(logInfo.mDate));
			
			holder.mCallDirection.setImageDrawable(ThemeUtils.instance().getCallDirection(context, logInfo.mDirection));
			holder.mCallType.setImageDrawable(ThemeUtils.instance().getCallType(context, logInfo.mType));
			
			// Swipe view
			if(SwipeViewGroup.class.isInstance(convertView) == true)
			{
				((SwipeViewGroup)convertView).setLogInfo(logInfo, this.mActionListener);
			}
		}
		return convertView;
	}
	
	/**
	 * Caches one row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		protected CheckBoxButton mCallCheck;
		protected View mCallNoCheck;
		protected ImageView mContactImage;
		protected TextView mContactName;
		protected TextView mContactSubname;
		protected TextView mCallDate;
		protected TextView mCallDuration;
		protected ImageView mCallDirection;
		protected ImageView mCallType;
	}
	
	// ****************************************************************************************
	// Method: onScrollStateChanged
	// ****************************************************************************************
	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState)
	{
		// Both idle and touch scroll clear the fling flag and rebind all rows, so a redraw happens
		// on every change into either state. Only a fling sets the flag.
		switch(scrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			{
				this.mInScroll = false;
				this.notifyDataSetChanged();
			}
			break;
			
			default:
			{
				this.mInScroll = true;
			}
			break;
		}
	}
	
	// ****************************************************************************************
	// Method: onScroll
	// ****************************************************************************************
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount)
	{
	}
}

///////////////////////////////////////////////////////////////////////////////////////////
