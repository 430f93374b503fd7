/*
 * A search box that reports every text change to an OnActionSerachListener and swaps a search icon
 * for a delete button once text is present. The constructor inflates nothing, so the views with
 * the used ids must already be in this hierarchy, and initView must run before setSearch,
 * showKeyboard or hideKeyboard, which use mSearchEdit directly. The delete button clears the text
 * through setSearch, which fires the same text watcher.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

public final class SearchWidget extends RelativeLayout {

	/**
	 * Receives the full current text after every change, including an empty string when it is
	 * cleared.
	 */
	public interface OnActionSerachListener {
		public void onSearch(String filter);
	}

	// --------------------------------------------------------------------------------------------
	private EditText mSearchEdit;
	protected OnActionSerachListener mSearchListener;

	// --------------------------------------------------------------------------------------------
	public void setOnActionSerachListener(final OnActionSerachListener listener) {
		mSearchListener = listener;
	}

	// --------------------------------------------------------------------------------------------
	public SearchWidget(final Context context) {
		this(context, null, 0);
	}

	// --------------------------------------------------------------------------------------------
	public SearchWidget(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// --------------------------------------------------------------------------------------------
	public SearchWidget(final Context context, final AttributeSet attrs, final int defStyle) {
		// mSearchEdit stays null here until initView is called.
		super(context, attrs);
	}

	// --------------------------------------------------------------------------------------------
	public void initView() {

		// -- set background color
		ThemeUtils.instance().updatePreLOLBkColor(this, R.attr.color_main, R.attr.color_back);

		// -- text change listener
		mSearchEdit = (EditText) findViewById(R.id.actionBarItemSearch);
		// Each initView call adds another watcher, so it should run once or every change would be
		// reported more than once.
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(final Editable s) {
				// nothing to do
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				// nothing to do
			}

			// This fires for programmatic setText as well as typing, so setSearch also notifies
			// the listener and updates the icons.
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				if (mSearchListener != null) {
					mSearchListener.onSearch(s.toString());
				}
				updateVisibleButtons(s.toString());
			}
		});

		// -- delete click listener
		ThemeUtils.instance().setPressedBackgroundTrans(findViewById(R.id.actionBarItemSearchDel));
		findViewById(R.id.actionBarItemSearchDel).setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				// Clearing reports an empty filter and brings the search icon back through the
				// watcher.
				setSearch("");
			}
		});

		// Matches the icons to any text the field already holds before the first edit.
		updateVisibleButtons(mSearchEdit.getEditableText().toString());
	}

	// --------------------------------------------------------------------------------------------
	public void setQueryHint(final int hintResId) {
		// Ignored for ids of 0 or below, or when called before initView.
		if (hintResId > 0 && mSearchEdit != null) {
			mSearchEdit.setHint("       " + AppContext.getResString(hintResId));
		}
	}

	// --------------------------------------------------------------------------------------------
	public void setSearch(final String filter) {
		// The watcher runs inside setText, before the cursor is moved. For "abc" the cursor then
		// goes to position 3, the end; an empty filter skips setSelection.
		mSearchEdit.setText(filter);

		if (!TextUtils.isEmpty(filter)) {
			mSearchEdit.setSelection(filter.length());
		}
	}

	// --------------------------------------------------------------------------------------------
	private void updateVisibleButtons(final String filter) {
		// Exactly one icon is shown at a time: for "" the delete button is GONE and the search
		// image VISIBLE; for "a" it is the other way round.
		findViewById(R.id.actionBarItemSearchDel).setVisibility(TextUtils.isEmpty(filter) ? GONE : VISIBLE);
		findViewById(R.id.actionBarItemSearchImage).setVisibility((!TextUtils.isEmpty(filter)) ? GONE : VISIBLE);
	}

	// --------------------------------------------------------------------------------------------
	public void showKeyboard() {
		// Focus comes first so that the soft keyboard opens for this field.
		mSearchEdit.requestFocus();
		Utils.showSoftKeyboard(mSearchEdit);
	}

	// --------------------------------------------------------------------------------------------
	public void hideKeyboard() {
		mSearchEdit.clearFocus();
		Utils.hideSoftKeyboard(mSearchEdit);
	}
}
