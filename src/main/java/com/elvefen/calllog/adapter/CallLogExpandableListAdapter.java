package com.elvefen.calllog.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.ImageCache;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.swipe.ISwipeListener;
import com.elvefen.calllog.swipe.SwipeViewGroup;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.view.CustomCheckBox;
import com.elvefen.calllog.view.QuickActionContact;

import java.util.Locale;

/**
 * Expandable list over a GroupDataSetAdapter. Each row caches its child views in a holder stored
 * as the view's tag, and a recycled row is refilled on every bind.
 */
public class CallLogExpandableListAdapter extends BaseExpandableListAdapter {
	public boolean			    mInScroll = false;
	protected final LayoutInflater mInflater;
	protected final GroupDataSetAdapter mDataSet;
	
	QuickActionContact.IContactQuickActionListener mQuickActionListener;
	ISwipeListener mSwipeListener;

	public CallLogExpandableListAdapter(LayoutInflater inflater) {
		mInflater = inflater;

		mDataSet = new GroupDataSetAdapter();
	}
	
	public final GroupDataSetAdapter getDataSet() {
		return mDataSet;
	}
	
	/**
	 * The activity must implement both listener interfaces. Otherwise a ClassCastException is
	 * thrown that names the missing one. Until this is called, both listeners stay null, and no
	 * quick action click handlers are attached.
	 */
	public final  void setListeners(Activity activity) {
        try {
        	mQuickActionListener = (QuickActionContact.IContactQuickActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IContactQuickActionListener");
        }  
        
        try {
        	mSwipeListener = (ISwipeListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ISwipeListener");
        } 
        
	}	
	
	@Override
	public GroupBaseAdapter getGroup(int groupPosition) {
		return mDataSet.getGroup(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mDataSet.getGroupCount();
	}

	/**
	 * Ids are the positions themselves.
	 */
	@Override
	public long getGroupId(int groupPosition) {		
		return groupPosition;
	}

	@Override
	public LogManager.CallLogInfo getChild(int groupPosition, int childPosition) {		
		GroupBaseAdapter group = mDataSet.getGroup(groupPosition);
		return group == null ? null : group.getChild(childPosition);
	}

	/**
	 * Ids are the child positions themselves.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		GroupBaseAdapter group = mDataSet.getGroup(groupPosition);
		return group == null ? 0 : group.getChildCount();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View holderView = convertView;
		final GroupBaseAdapter group = getGroup(groupPosition);
		// When the group is missing, convertView is returned as given.
		if (group != null) {
			// retrieve the views
			if (holderView == null) {
				// get UI group resource layout
				int layoutGroup = group.getGroupResLayout();
				// create holder view
				holderView = mInflater.inflate(layoutGroup, null);
				// create view holder and fill held views
				GroupViewHolder holder = new GroupViewHolder();
				holder.mGroupCheck = (CustomCheckBox)holderView.findViewById(R.id.groupCheck);
				holder.mGroupImage = (ImageView)holderView.findViewById(R.id.groupImage);
				holder.mGroupImageBk = (ImageView)holderView.findViewById(R.id.groupImageBk);
				holder.mGroupTitle = (TextView)holderView.findViewById(R.id.groupTitle);
				holder.mGroupCount = (TextView)holderView.findViewById(R.id.groupCount);  
				// store holder
				holderView.setTag(holder);   
			}
			// retrieve view holder
			GroupViewHolder holder = (GroupViewHolder)holderView.getTag();

			// Group check codes: 0 is unchecked, 1 is checked, 2 is indeterminate. Any other value
			// leaves the recycled box unchanged. The tag carries the group position, which the
			// activity's group-check callback reads back.
			if (holder.mGroupCheck.getVisibility() == View.VISIBLE) {
				// retrieve group check
				int groupCheck = mDataSet.getGroupCheck(groupPosition);
				// apply check
				switch(groupCheck)  {
					case 0: {
						holder.mGroupCheck.setChecked(false);
						break;
					}
					case 1: {
						holder.mGroupCheck.setChecked(true);
						break;
					}
					case 2: {
						holder.mGroupCheck.setIndeterminate();
						break;
					}
				}
				// set tag
				holder.mGroupCheck.setTag(groupPosition);
				// refresh drawable state
				holder.mGroupCheck.refreshDrawableState();
			}

			// retrieve and store image (only if have preferences value)
			final Bitmap image = group.getImage();
			// Each field is filled only when the inflated layout shows it, because group layouts
			// can hide any of these views.
			if (holder.mGroupImage.getVisibility() == View.VISIBLE) {
				holder.mGroupImage.setImageBitmap(image);
			}

			// action listener for quick action
			if (holder.mGroupImageBk.getVisibility() == View.VISIBLE && 
				mQuickActionListener != null) {
				// The listener is attached again on each bind so a recycled row opens the quick
				// action for its current group. It uses the group's first child, and does nothing
				// when the group has no child.
				holder.mGroupImageBk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// get first available child
						LogManager.CallLogInfo callLogInfo = group.getFirstChild();
						// show quick action
						if (callLogInfo != null) {
							mQuickActionListener.onShowQuickAction(v, callLogInfo.mNumber, callLogInfo.getContactInfo());
						}
					}						
				});
			}

			// retrieve and store title (only if have preferences value)
			final String title = group.getTitle();
			if (holder.mGroupTitle.getVisibility() == View.VISIBLE &&
				title != null) {

				holder.mGroupTitle.setText(title);
			}

			// retrieve and store item count (only if have preferences value)
			String itemsCount = String.format(Locale.getDefault(), "(%d)", group.getChildCount());
			if (holder.mGroupCount.getVisibility() == View.VISIBLE &&
				itemsCount != null) {

				holder.mGroupCount.setText(itemsCount);
			}
		}
		return holderView;
	}


	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		
		View holderView = convertView;
		final LogManager.CallLogInfo callLogInfo = getChild(groupPosition, childPosition);
		// When the child is missing, convertView is returned as given. Otherwise the group is
		// present as well, so getGroup below yields a layout.
		if (callLogInfo != null) {
		
			// get UI child resource layout
			final int layoutChild = getGroup(groupPosition).getChildResLayout();
	
			// retrieve the views
			if (holderView == null) {
		
				// create holder view
				holderView = mInflater.inflate(layoutChild, null);
		
				// create view holder and fill held views
				ChildViewHolder holder = new ChildViewHolder();
				holder.mCallCheck = (CustomCheckBox)holderView.findViewById(R.id.callCheck);
				holder.mContactImage = (ImageView)holderView.findViewById(R.id.contactImage);
				holder.mContactImageBk = (ImageView)holderView.findViewById(R.id.contactImageBk);
				holder.mContactName = (TextView)holderView.findViewById(R.id.contactName);
				holder.mContactSubname = (TextView)holderView.findViewById(R.id.contactSubname); 
				holder.mCallDate = (TextView)holderView.findViewById(R.id.callDate);
				holder.mCallDuration = (TextView)holderView.findViewById(R.id.callDuration);
				holder.mCallDirection = (ImageView)holderView.findViewById(R.id.callDirection);
				holder.mCallType = (ImageView)holderView.findViewById(R.id.callType);	
				// store holder
				holderView.setTag(holder);
			}
			
			// synch swipe listener and data
			if (SwipeViewGroup.class.isInstance(holderView)) {
				((SwipeViewGroup)holderView).initialize(
						mSwipeListener, 
						callLogInfo.mId,
						callLogInfo.mNumber, 
						callLogInfo.getContactInfo(),
						callLogInfo.mCacheName,
						R.id.itemBackground);
			}
	
			// retrieve view holder
			ChildViewHolder holder = (ChildViewHolder)holderView.getTag();
	
			// retrieve user interface data
			final boolean isCheck = mDataSet.getIsCheck(callLogInfo.mId);
	
			// retrieve and store check (only if have preferences value)
			if (holder.mCallCheck.getVisibility() == View.VISIBLE) {
				holder.mCallCheck.setChecked(isCheck);
				// The tag carries the call log id, which the activity's child-check callback reads
				// back.
				holder.mCallCheck.setTag(callLogInfo.mId);
			}
	
			// retrieve and store image (only if have preferences value)
			if (holder.mContactImage.getVisibility() == View.VISIBLE) {	
				// mInScroll is set from outside. While it is true, only photos already in the
				// cache are used, so scrolling does not load new images.
				if (mInScroll == false) {
					holder.mContactImage.setImageBitmap(ImageCache.instance()
												   .getContactImage(callLogInfo.getContactInfo().mPhotoId));
				} else {
					// while scrolling only use images that are already cached
					holder.mContactImage.setImageBitmap(ImageCache.instance()
							   					   .getContactImageCached(callLogInfo.getContactInfo().mPhotoId));
				}			
			}
	
			// action listener for quick action
			if (holder.mContactImageBk.getVisibility() == View.VISIBLE && 
				mQuickActionListener != null) {
				// Re-attached on each bind so the captured callLogInfo belongs to this row.
				holder.mContactImageBk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mQuickActionListener.onShowQuickAction(v, callLogInfo.mNumber, callLogInfo.getContactInfo());
					}						
				});
			}
	
			// retrieve and store contact name (only if have preferences value)
			if (holder.mContactName.getVisibility() == View.VISIBLE) {
				// get name
				String name = GUIWrapperUtil.getContactName(callLogInfo); 
				// set text
				holder.mContactName.setText(name);
			}
			// retrieve and store contact subname (only if have preferences value)
			if (holder.mContactSubname.getVisibility() == View.VISIBLE) {
				// The no-image child layout shows the raw number as the subname. Other layouts use
				// the formatted subname.
				if (layoutChild == R.layout.list_child_noimage) {
					holder.mContactSubname.setText(callLogInfo.mNumber);
				} else {
					// get subname
					String subname = GUIWrapperUtil.getContactSubname(callLogInfo);  
					// set subname
					holder.mContactSubname.setText(subname);
				}
			}
			
			// retrieve and store duration (only if have preferences value)
			if (holder.mCallDuration.getVisibility() == View.VISIBLE) {
				holder.mCallDuration.setText(DateTimeUtil.getDuration(callLogInfo.mDuration));
			}
			// retrieve and store date (only if have preferences value)
			if (holder.mCallDate.getVisibility() == View.VISIBLE) {
				// get date				
				holder.mCallDate.setText(DateTimeUtil.getDateTimeFormat(callLogInfo.mDateLong));
			}
	
			// retrieve and store call direction (only if have preferences value)
			if (holder.mCallDirection.getVisibility() == View.VISIBLE) {
				// get call direction
				Bitmap bitmap = GUIWrapperUtil.getCallDirectionBitmap(callLogInfo.mDirection);
				holder.mCallDirection.setImageBitmap(bitmap);
			}
	
			// retrieve and store call type (only if have preferences value)
			if (holder.mCallType.getVisibility() == View.VISIBLE) {
				// get call type
				Bitmap bitmap = GUIWrapperUtil.getCallTypeBitmap(callLogInfo.mType);
				holder.mCallType.setImageBitmap(bitmap);
			}
		}
		return holderView;
	}
	//#######################################################################
	// CHILD VIEW HOLDER CLASS
	//#######################################################################
	static class ChildViewHolder {
		protected CustomCheckBox		mCallCheck;
		protected ImageView       		mContactImage;
		protected ImageView       		mContactImageBk;
		protected TextView				mContactName;
		protected TextView				mContactSubname;
		protected TextView				mCallDate;
		protected TextView				mCallDuration;
		protected ImageView       		mCallDirection;
		protected ImageView       		mCallType;
	}
	//#######################################################################
	
	//#######################################################################
	// GROUP VIEW HOLDER CLASS
	//#######################################################################
	static class GroupViewHolder {
		protected CustomCheckBox		mGroupCheck;
		protected ImageView       		mGroupImage;
		protected ImageView       		mGroupImageBk;
		protected TextView				mGroupTitle;
		protected TextView				mGroupCount;
	}
	//#######################################################################

}
