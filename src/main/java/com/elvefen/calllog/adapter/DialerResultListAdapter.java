/*
 * Lists dialer search results together with the filter that produced them, both fixed at
 * construction, and also acts as the list's scroll listener. Each row shows the contact photo, the
 * name with the filter highlighted, and the number, which is highlighted only once the filter has
 * at least three characters. The scroll listener takes photos from the cache during a fling and
 * rebinds all rows when scrolling settles.
 */
package com.elvefen.calllog.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.data.DialerSearchInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.ArrayList;

public final class DialerResultListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

	protected final LayoutInflater mInflater;
	protected final ArrayList<DialerSearchInfo> mResult;
	/**
	 * The filter must be non-null, because getView calls length on it.
	 */
	protected final String mFilter;
	protected boolean mInScroll;

	public DialerResultListAdapter(final LayoutInflater inflater, final ArrayList<DialerSearchInfo> result, final String filter) {
		mInflater = inflater;
		mResult = result;
		mFilter = filter;
		mInScroll = false;
	}

	@Override
	public int getCount() {
		return mResult == null ? 0 : mResult.size();
	}

	@Override
	public DialerSearchInfo getItem(final int position) {
		return mResult == null ? null : mResult.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final DialerSearchInfo searchInfo = getItem(position);

		// Inflation and binding happen only for a non-null result; otherwise convertView is
		// returned unchanged.
		if (searchInfo != null) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_dialer_result, null);
				ThemeUtils.instance().setPressedBackgroundTrans(convertView);

				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.mContactImage = (ImageView) convertView.findViewById(R.id.dialerListImage);
				viewHolder.mContactName = (TextView) convertView.findViewById(R.id.dialerListName);
				viewHolder.mNumber = (TextView) convertView.findViewById(R.id.dialerListNumber);
				convertView.setTag(viewHolder);
			}

			final ViewHolder holder = (ViewHolder) convertView.getTag();
			final Context context = convertView.getContext();

			if (mInScroll) {
				// The photo is set as image content directly rather than as a themed background.
				holder.mContactImage.setImageDrawable(ContactImageManager.instance().getContactImageCached(context, searchInfo.mPhotoId));
			} else {
				holder.mContactImage.setImageDrawable(ContactImageManager.instance().getContactImage(context, searchInfo.mPhotoId));
			}
			// The name uses highlight flags true, true, while the number uses false, false.
			holder.mContactName.setText(Utils.getTextHighlight(convertView.getContext(), searchInfo.mContactName, mFilter, true, true));

			// The number is highlighted only once the filter reaches three characters; for
			// example, "12" leaves the number plain and "123" highlights it.
			if (mFilter.length() >= 3) {
				holder.mNumber.setText(Utils.getTextHighlight(convertView.getContext(), searchInfo.mNumber, mFilter, false, false));
			} else {
				holder.mNumber.setText(searchInfo.mNumber);
			}
		}

		return convertView;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		// A fling sets the in-scroll flag; idle or touch scrolling clears it and notifies the
		// list, so rows shown with cached photos are rebound with full ones.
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
		protected TextView mNumber;
	}

}
