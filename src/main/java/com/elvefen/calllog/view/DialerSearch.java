/*
 * Shows a one-line preview of contact search results for the text typed into the dialer. It
 * inflates three containers (a best match, a match count and an add option), all hidden until
 * setFilter runs. setFilter lowercases the filter, asks ContactManager for one match and the total
 * count, then shows either the add container alone, when nothing matched, or the match together
 * with its count. Clicks on each container are passed to the listener, with the displayed number
 * for the match.
 */
package com.elvefen.calllog.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.data.DialerSearchInfo;
import com.elvefen.calllog.manager.ContactImageManager;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a simple result when trying to search
 */
public final class DialerSearch extends LinearLayout {

	/**
	 * Callbacks, one per container: add, the shown match with its number, and the count.
	 */
	public interface OnDialerListener {

		public void onDialerSearchAdd();

		public void onDialerSearchClick(String number);

		public void onDialerSearchResult();
	}

	// max dialer search for count
	private static final int MAX_DIALER_SEARCH = 100;

	private View mContainerResult = null;
	private View mContainerCount = null;
	private View mContainerAdd = null;

	/**
	 * Read at click time; while null, clicks on the containers do nothing.
	 */
	private OnDialerListener mListener = null;

	public void setOnDialerListener(OnDialerListener li) {
		mListener = li;
	}

	public DialerSearch(Context context) {
		this(context, null);
	}

	public DialerSearch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialerSearch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		// Runs in every constructor path, including the layout editor, so the containers exist
		// before any setFilter call.
		initView(context);

	}

	protected void initView(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		LayoutInflater.from(context).inflate(R.layout.view_dialer_search, this, true);

		mContainerResult = findViewById(R.id.dialerSearchContainerResult);

		// cool touch effect
		ThemeUtils.instance().setPressedBackgroundTrans(mContainerResult);

		// Hidden at start, so nothing shows until setFilter receives a non-empty filter.
		mContainerResult.setVisibility(View.GONE);
		mContainerResult.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// Reads the number back from the view, so the listener gets whatever setFilter
					// last displayed, as plain text without highlight spans.
					TextView tvNumber = (TextView) findViewById(R.id.dialerSearchNumber);
					mListener.onDialerSearchClick(tvNumber.getText().toString());
				}

			}
		});

		mContainerCount = findViewById(R.id.dialerSearchContainerCount);

		// cool touch effect
		ThemeUtils.instance().setPressedBackgroundTrans(mContainerCount, R.attr.color_mainfade, 0, true);

		mContainerCount.setVisibility(View.GONE);
		mContainerCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mListener != null) {
					mListener.onDialerSearchResult();
				}

			}
		});

		mContainerAdd = findViewById(R.id.dialerSearchContainerAdd);

		// cool touch effect
		ThemeUtils.instance().setPressedBackgroundTrans(mContainerAdd);

		mContainerAdd.setVisibility(View.GONE);
		mContainerAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onDialerSearchAdd();
				}

			}
		});
	}

	/**
	 * set the filter so we apply search, etc
	 * 
	 * @param filter
	 */
	@SuppressLint("DefaultLocale")
	public void setFilter(String filter) {

		// Returns without changes if any of the three containers was not found in the inflated
		// layout.
		if (mContainerResult == null || mContainerCount == null || mContainerAdd == null) {
			return;
		}

		// A null or empty filter hides all three containers.
		if (TextUtils.isEmpty(filter)) {
			mContainerResult.setVisibility(View.GONE);
			mContainerCount.setVisibility(View.GONE);
			mContainerAdd.setVisibility(View.GONE);
		}
		else {
			String filterLower = filter.toLowerCase();
			// Passed as a holder the search call can fill with the total number of matches; the
			// returned info is the single match that gets shown.
			AtomicInteger count = new AtomicInteger(0);
			DialerSearchInfo dialerSearchInfo = ContactManager.instance().getSmallDialSeach(filterLower, count, MAX_DIALER_SEARCH);

			int totalCount = count.get();

			// No matches, or no match info, offers only the add option.
			if (totalCount == 0 || dialerSearchInfo == null) {
				mContainerResult.setVisibility(View.GONE);
				mContainerCount.setVisibility(View.GONE);
				mContainerAdd.setVisibility(View.VISIBLE);
			}
			else {
				mContainerAdd.setVisibility(View.GONE);
				mContainerResult.setVisibility(View.VISIBLE);
				mContainerCount.setVisibility(View.VISIBLE);

				String strCount = String.valueOf(totalCount);
				// The label is capped, so a total of 150 shows as 100+ while exactly 100 shows as
				// 100.
				if (totalCount > MAX_DIALER_SEARCH) {
					strCount = String.valueOf(MAX_DIALER_SEARCH) + "+";
				}

				TextView text = (TextView) mContainerCount.findViewById(R.id.dialerSearchCount);
				text.setText(String.valueOf(strCount));

				ImageView imageView = (ImageView) mContainerResult.findViewById(R.id.dialerSearchImage);
				imageView.setImageDrawable(ContactImageManager.instance().getContactImage(getContext(), dialerSearchInfo.mPhotoId));

				text = (TextView) mContainerResult.findViewById(R.id.dialerSearchName);
				// The name is highlighted against the lowercased filter for any filter length.
				text.setText(Utils.getTextHighlight(getContext(), dialerSearchInfo.mContactName, filterLower, true, true));

				// highlight the number only if the filter has at least 3 characters
				if (filterLower.length() >= 3) {
					text = (TextView) mContainerResult.findViewById(R.id.dialerSearchNumber);
					text.setText(Utils.getTextHighlight(getContext(), dialerSearchInfo.mNumber, filterLower, false, false));
				}
				else {
					// Filters of one or two characters show the number unhighlighted.
					text = (TextView) mContainerResult.findViewById(R.id.dialerSearchNumber);
					text.setText(dialerSearchInfo.mNumber);
				}
			}
		}

	}

}
