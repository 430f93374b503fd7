/*
 * Feeds an expandable list with up to two groups of contacts, shown three to a row. updateResult
 * stores a favorite list, a frequent list and a filter string. getGroupCount shows only one group
 * when there are no favorites, and the last group is always the frequent one. getChildrenCount
 * turns a list size into a row count, and getSubChild maps a row and column back to a contact.
 * getChildView calls getSubChild once per column to fill a recycled row, and sends taps and long
 * presses on a filled cell to the action listener as ActionData.
 */
package com.elvefen.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.ArrayList;

public class FavoriteGroupAdapter extends BaseExpandableListAdapter {
	/**
	 * Cells per row. getChildrenCount, getSubChild and getChildView all read it, so changing it
	 * changes the row count, the index mapping and the cells built per row together.
	 */
	private final int mColumnsNo = 3;
	
	protected ArrayList<ContactInfo> mFavoriteResult;
	protected ArrayList<ContactInfo> mFrequentlyResult;
	protected String mFilter;

	protected final LayoutInflater mInflater;
	protected final IActionListener mActionListener;

	public FavoriteGroupAdapter(LayoutInflater layoutInflater, IActionListener actionListener) {
		mInflater = layoutInflater;
		mActionListener = actionListener;
	}

	/**
	 * Only the references are stored: the first list holds favorites and the second holds frequent
	 * contacts. If either list is null, getChildrenCount returns 0 and getSubChild returns null
	 * for both groups.
	 */
	public final void updateResult(ArrayList<ContactInfo> arrayList, ArrayList<ContactInfo> arrayList2, String filter) {
		mFavoriteResult = arrayList;
		mFrequentlyResult = arrayList2;
		mFilter = filter;
	}

	
	@Override
	public String getGroup(int groupPosition) {
		// The title is chosen by position relative to the group count. With no favorites, position
		// 0 is the frequent group. With favorites, 0 is favorites and 1 is frequent.
		return groupPosition == (getGroupCount() - 1) 					? AppContext.getResStringUpper(R.string.frequent_title) : 
			   																	  AppContext.getResStringUpper(R.string.tab_main_favorite);
	}

	@Override
	public int getGroupCount() {
		// Only the favorite list decides whether a second group exists. The frequent group is
		// present even when its list is empty.
		boolean favEmpty = (mFavoriteResult == null || mFavoriteResult.size() == 0);
		return favEmpty ? 1 : 2;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public ContactInfo getChild(int groupPosition, int childPosition) {
		// A child row stands for three contacts, so the row's item is its first cell.
		return getSubChild(groupPosition, childPosition, 0);
	}
	
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
    /**
     * Turns a row and column into a flat index into the group's list. For example, row 2, column 1
     * gives 2*3+1 = 7, so a list of 7 or fewer entries yields null and that cell is hidden. Any
     * exception is passed to ExceptionHandling and the method returns null.
     */
    public ContactInfo getSubChild(int groupPosition, int childPosition, int subChild) {
        try {
            int i = 1;
            ContactInfo result = null;
            if (mFavoriteResult != null && mFrequentlyResult != null) {
                int childNo = 0;
                
                // i is 1 for the last group, which reads the frequent list, and 0 otherwise, which
                // reads the favorite list.
                i = groupPosition == getGroupCount() - 1 ?  1 : 0;
                childNo = mFavoriteResult.size();
                childNo = i == 0 ?  childNo : mFrequentlyResult.size();
                
                int resIndex = childPosition * mColumnsNo + subChild;
                result = resIndex >= childNo ?  null : (i == 0 ? mFavoriteResult.get(resIndex) : mFrequentlyResult.get(resIndex));
            }
            return result;
        } catch (Exception e) {
            ExceptionHandling.handleException(e);
            return null;
        }
    }
	

	@Override
	public int getChildrenCount(int groupPosition) {
        int result = 0;
        if (mFavoriteResult != null && mFrequentlyResult != null) {
            int i = mFavoriteResult.size();
            if (groupPosition == getGroupCount() - 1) {
                i = mFrequentlyResult.size();
            }
            // Rounds up so a partly filled last row still appears. For example, 7 contacts give
            // 7/3 = 2 rows plus 1 for the remainder, 3 rows in all; 6 give 2; 0 give 0.
            result = (int) (result + (i / mColumnsNo));
            if (i % mColumnsNo != 0) {
                result++;
            }
        }
        return result;		
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	static class GroupViewHolder {
		protected TextView mFavoriteHeader;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			// The header is inflated and its TextView cached in the tag only for a new view. A
			// recycled view reuses the holder and only has its text reset.
			view = mInflater.inflate(R.layout.list_favorite_header, null);
			ThemeUtils.instance().setPressedBackgroundTrans(view);

			GroupViewHolder holder = new GroupViewHolder();
			holder.mFavoriteHeader = (TextView) view.findViewById(R.id.favoriteHeader);
			view.setTag(holder);
		}

		final GroupViewHolder holder = (GroupViewHolder) view.getTag();
		holder.mFavoriteHeader.setText(getGroup(groupPosition));
		return view;
	}

	static class ChildViewHolder {
		protected View[] mFavoriteItem;
		protected ImageView[] mFavoriteImages;
		protected TextView[] mFavoriteNames;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {			
			// A new row is a LinearLayout holding three cells inflated from list_favorite_child.
			// Each cell's view, image and name are kept in parallel arrays indexed by column.
			LinearLayout viewItem = (LinearLayout) mInflater.inflate(R.layout.list_favorite_row, null);

			ChildViewHolder holder = new ChildViewHolder();
			holder.mFavoriteItem = new View[mColumnsNo];
			holder.mFavoriteImages = new ImageView[mColumnsNo];
			holder.mFavoriteNames = new TextView[mColumnsNo];
			     
			for (int i = 0; i < mColumnsNo; i++) {
				View child = mInflater.inflate(R.layout.list_favorite_child, viewItem, false);
				ThemeUtils.instance().setPressedBackgroundTrans(child);
				
				holder.mFavoriteImages[i] = (ImageView)child.findViewById(R.id.favoriteImage);
				holder.mFavoriteNames[i] = (TextView)child.findViewById(R.id.favoriteName);
				holder.mFavoriteItem[i] = child;
				
				viewItem.addView(child);
			}
			
	        view = viewItem;
			view.setTag(holder);
		}

		final Context context = view.getContext();
		final ChildViewHolder holder = (ChildViewHolder) view.getTag();
		
		for (int i = 0; i < mColumnsNo; i++) {
			final ContactInfo contactInfo = getSubChild(groupPosition, childPosition, i);
			// Cells past the end of the list hide their image and name, but the cell view itself
			// stays in the row.
			holder.mFavoriteImages[i].setVisibility(contactInfo != null ? View.VISIBLE : View.GONE);
			holder.mFavoriteNames[i].setVisibility(contactInfo != null ? View.VISIBLE : View.GONE);
			if (contactInfo != null) {
				ThemeUtils.instance().setViewBackground(holder.mFavoriteImages[i], 
														ContactImageManager.instance().getContactImage(context, contactInfo.mPhotoId, true));
				holder.mFavoriteNames[i].setText(Utils.getTextHighlight(view.getContext(), contactInfo.mContactName, mFilter, false, true));
				// The listener captures this bind's contact. It is replaced every time the row is
				// bound, so a recycled cell acts for the contact it now shows.
				holder.mFavoriteItem[i].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mActionListener != null) {
							mActionListener.onSwipeClick(ActionData.fromContactInfo(contactInfo));
						}
					}				
				});
				holder.mFavoriteItem[i].setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return mActionListener != null ? mActionListener.onSwipeLongClick(ActionData.fromContactInfo(contactInfo)) : false;
					}				
				});
			} else {
				// Clearing both listeners stops an empty cell in a recycled row from acting for
				// the contact it showed before.
				holder.mFavoriteItem[i].setOnClickListener(null);
				holder.mFavoriteItem[i].setOnLongClickListener(null);
			}
		}

		return view;
	}
}
