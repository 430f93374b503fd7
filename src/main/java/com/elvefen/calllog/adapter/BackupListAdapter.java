/*
 * Shows a list of backup files, each row with an icon for the list's storage type, the file name,
 * the last modified date and the size. updateResult stores the list and storage type for getView
 * to read. It does not notify the list, so the caller has to trigger a redraw. Tapping a row
 * passes the file name to the action listener through onSwipeClick.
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
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.backup.BackupFileInfo;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.ArrayList;

///////////////////////////////////////////////////////////////////////////////////////////

public final class BackupListAdapter
		extends BaseAdapter
{
	// * Members *
	protected final LayoutInflater mInflater;
	protected final IActionListener mActionListener;
	/**
	 * Null until updateResult is first called; getCount and getItem treat null as an empty list.
	 */
	protected ArrayList<BackupFileInfo> mResult; 
	/**
	 * A single storage type for the whole list, so every row shows the same icon.
	 */
	protected int mStorageType;
	
	// * Construction *
	public BackupListAdapter(final LayoutInflater inflater, final IActionListener actionListener)
	{
		super();
		
		this.mInflater = inflater;
		this.mActionListener = actionListener;
	}
	
	// * Methods *
	
	// ****************************************************************************************
	// Method: updateResult
	// ****************************************************************************************
	public final void updateResult(final ArrayList<BackupFileInfo> result, final int storageType)
	{
		// Keeps the caller's list object itself, so later changes the caller makes to it show up
		// at the next redraw.
		this.mResult = result;
		this.mStorageType = storageType;
	}
	
	// ****************************************************************************************
	// Method: getCount
	// ****************************************************************************************
	@Override
	public int getCount()
	{
		return (this.mResult == null) ? 0 : this.mResult.size();
	}
	
	// ****************************************************************************************
	// Method: getItem
	// ****************************************************************************************
	@Override
	public BackupFileInfo getItem(final int position)
	{
		return (this.mResult == null || position >= this.mResult.size()) ? null : this.mResult.get(position);
	}
	
	// ****************************************************************************************
	// Method: getItemId
	// ****************************************************************************************
	@Override
	public long getItemId(final int position)
	{
		// Uses the position as the id. hasStableIds keeps BaseAdapter's default of false, so ids
		// are not expected to survive data changes.
		return position;
	}
	
	// ****************************************************************************************
	// Method: getView
	// ****************************************************************************************
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		if(convertView == null)
		{
			convertView = this.mInflater.inflate(R.layout.list_backup_file, null);
			// The pressed background is set once when the row is created; recycled rows keep it.
			ThemeUtils.instance().setPressedBackgroundTrans(convertView);
			
			final ViewHolder holder = new ViewHolder();
			holder.mType = (ImageView)convertView.findViewById(R.id.backupFileImage);
			holder.mName = (TextView)convertView.findViewById(R.id.backupFileName);
			holder.mDate = (TextView)convertView.findViewById(R.id.backupFileDate);
			holder.mSize = (TextView)convertView.findViewById(R.id.backupFileSize);
			convertView.setTag(holder);
		}
		
		final BackupFileInfo backupFileInfo = this.getItem(position);
		if(backupFileInfo != null)
		{
			final ViewHolder holder = (ViewHolder)convertView.getTag();
			final Context context = convertView.getContext();
			
			// Type
			holder.mType.setImageDrawable(ThemeUtils.instance().getStorageType(context, this.mStorageType));
			
			// Name
			holder.mName.setText(backupFileInfo.mFileName);
			
			// Last modify date
			holder.mDate.setText(DateTimeUtil.getDateTimeFormat(backupFileInfo.mLastModifyDate));
			
			// Size
			holder.mSize.setText(String.valueOf(backupFileInfo.getStringSize()));
			
			// The listener is reset on every bind so a recycled row reports the file it currently
			// shows, not the one it was created for.
			convertView.setOnClickListener
			(
				new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						if(BackupListAdapter.this.mActionListener != null)
						{
							// A plain row tap is sent through onSwipeClick, carrying only the file
							// name.
							BackupListAdapter.this.mActionListener.onSwipeClick(ActionData.fromBackupFile(backupFileInfo.mFileName));
						}
					}
				}
			);
		}
		return convertView;
	}
	
	/**
	 * Caches one row's child views in its tag so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder
	{
		protected ImageView mType;
		protected TextView mName;
		protected TextView mDate;
		protected TextView mSize;
	}
}

///////////////////////////////////////////////////////////////////////////////////////////
