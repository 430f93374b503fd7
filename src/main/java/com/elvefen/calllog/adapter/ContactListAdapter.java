/*
 * Shows a contact list with each contact's name, photo and star, highlights the current filter in
 * the name, and also acts as the list's scroll listener. updateResult swaps in a new result list
 * and filter, and the caller must refresh the list for the change to show. While the list is
 * flinging, photos are taken from the cache, and when the scroll state changes to idle or touch
 * scrolling, all rows are rebound so full photos load. getPositionFromLetter maps an index letter
 * to the row to jump to.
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
import com.elvefen.calllog.controls.SwipeViewGroup;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.ArrayList;

public final class ContactListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	/**
	 * Null until updateResult is first called, and the count is 0 while it stays null.
	 */
	protected ArrayList<ContactInfo> mResult;
	protected String mFilter;
	protected final LayoutInflater mInflater;
	protected final IActionListener mActionListener;
	/**
	 * When true, swipe rows get a pressed background instead of contact swipe actions.
	 */
	protected final boolean mUseSelect;
	protected boolean mInScroll;
	protected boolean mHasFilter;

	public ContactListAdapter(final LayoutInflater inflater, final IActionListener actionListener, final boolean useSelect) {
		mInflater = inflater;
		mUseSelect = useSelect;
		mActionListener = actionListener;
		mInScroll = false;
		mHasFilter = false;
	}

	@SuppressLint("DefaultLocale")
	public final void updateResult(final ArrayList<ContactInfo> result, final String filter) {
		mResult = result;
		mFilter = filter.toLowerCase();
		mHasFilter = !TextUtils.isEmpty(mFilter);
	}

	@Override
	public int getCount() {
		return mResult == null ? 0 : mResult.size();
	}

	@Override
	public ContactInfo getItem(final int position) {
		// A position past the end yields null instead of throwing; a negative position would still
		// throw.
		return mResult == null || (mResult != null && position >= mResult.size()) ? null : mResult.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// Only one layout is used, so any non-null recycled view can be rebound.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_contact_result, null);

			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.mContactImage = (ImageView) convertView.findViewById(R.id.contactListImage);
			viewHolder.mContactName = (TextView) convertView.findViewById(R.id.contactListName);
			viewHolder.mContactStar = (ImageView) convertView.findViewById(R.id.contactListStar);
			convertView.setTag(viewHolder);
		}

		final Context context = convertView.getContext();

		final ContactInfo contactInfo = getItem(position);
		if (contactInfo != null) {
			final ViewHolder holder = (ViewHolder) convertView.getTag();

			if (mHasFilter) {
				holder.mContactName.setText(Utils.getTextHighlight(context, contactInfo.mContactName, mFilter, false, true));
			} else {
				holder.mContactName.setText(contactInfo.mContactName);
			}

			// During a fling only cached photos are fetched, to keep scrolling light.
			if (mInScroll) {
				ThemeUtils.instance().setViewBackground(holder.mContactImage, ContactImageManager.instance().getContactImageCached(context, contactInfo.mPhotoId));
			} else {
				ThemeUtils.instance().setViewBackground(holder.mContactImage, ContactImageManager.instance().getContactImage(context, contactInfo.mPhotoId));
			}
			final ContactInfo contactInfoClick = contactInfo;
			holder.mContactImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mActionListener != null) {
						mActionListener.onQuickAction(v, ActionData.fromContactInfo(contactInfoClick));
					}
				}
			});

			holder.mContactStar.setVisibility(contactInfo.mIsStared ? View.VISIBLE : View.GONE);

			if (SwipeViewGroup.class.isInstance(convertView)) {
				if (!mUseSelect) {
					((SwipeViewGroup) convertView).setContactInfo(contactInfo, mActionListener);
				} else {
					ThemeUtils.instance().setPressedBackgroundTrans(convertView);
				}
			}
		}

		return convertView;
	}

	/**
	 * Returns the first row whose non-zero search letter is at or after the given letter. For
	 * example, with letters A, B and D, searching for C returns row 2 (D), and searching for Z
	 * matches nothing and falls back to the last row (2). An empty list gives -1 in both branches.
	 */
	public int getPositionFromLetter(final char search) {
		if (mResult != null) {
			for (int i = 0; i < getCount(); i++) {
				final ContactInfo contactInfo = getItem(i);
				if (contactInfo != null && (contactInfo.mSearchLetter != 0) && (search <= contactInfo.mSearchLetter)) {
					return i;
				}
			}
			return getCount() - 1;
		}
		return -1;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		// Only states other than idle and touch scrolling, which means a fling, count as in
		// scroll. Otherwise the flag is cleared and the data set is notified, so rows bound with
		// cached photos are rebound with full photos.
		if (scrollState != SCROLL_STATE_IDLE && scrollState != SCROLL_STATE_TOUCH_SCROLL) {
			mInScroll = true;
		} else {
			mInScroll = false;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		// no implementation necesary
	}

	static class ViewHolder {
		protected ImageView mContactImage;
		protected TextView mContactName;
		protected ImageView mContactStar;
	}
}
