/*
 * Shows a dialog fragment for choosing how the call list is sorted: one of four fields plus a
 * direction. The caller passes a single sort code through newInstance, and onCreateDialog splits
 * it into a list index and a direction with updateInternal. The radio list then updates the index,
 * and the Descending or Ascending button sets the direction. getSortBy packs both back into one
 * code for the OnChangeListener.
 */
package com.elvefen.calllog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvefen.calllog.R;

public final class SortByDlg extends DialogFragment {

	public interface OnChangeListener {
		void onChangeSortBy(int sortBy);
	}

	OnChangeListener mListener;
	
	public static SortByDlg newInstance(int sortBy) {
		SortByDlg f = new SortByDlg();

		// Supply sortBy input as an argument.
		Bundle args = new Bundle();
		// Stored in the fragment arguments so that onCreateDialog can read it back.
		args.putInt("sortBy", sortBy);
		f.setArguments(args);

		return f;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}
	
	/**
	 * Index into the four list items, from 0 to 3, in the order of sortByItems; it also preselects
	 * the radio button.
	 */
	int mInternalSortBy = 0;
	boolean mSortDesc = true;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int sortBy = getArguments().getInt("sortBy", 0);

		updateInternal(sortBy);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.sortby_title);
		
		String[] sortByItems = new String[] {
				getResources().getString(R.string.by_date),
				getResources().getString(R.string.by_contact),
				getResources().getString(R.string.by_direction),
				getResources().getString(R.string.by_duration),
		};
		
		// Picking an item only records the index; nothing is reported until one of the two buttons
		// is pressed.
		builder.setSingleChoiceItems(sortByItems, mInternalSortBy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mInternalSortBy = which;
			}
		});
		
		// Descending button
		builder.setPositiveButton(R.string.sortby_desc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// close dialog
				dialog.dismiss();
				mSortDesc = true;
				if (mListener != null) {
					mListener.onChangeSortBy(getSortBy());
				}
			}
		});

		// Ascending button
		builder.setNeutralButton(R.string.sortby_asc, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// close dialog
				dialog.dismiss();
				mSortDesc = false;
				if (mListener != null) {
					mListener.onChangeSortBy(getSortBy());
				}
			}
		});

		// Create Dialog
		final AlertDialog dlg = builder.create();

		// Focus the button matching the current sort direction
		dlg.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)     {
				// A button must be focusable in touch mode for the requestFocus below to mark it
				// on a touch screen.
				dlg.getButton((mSortDesc) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).setFocusableInTouchMode(true);
				dlg.getButton((!mSortDesc) ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).requestFocus();
			}
		});

		return dlg;
	}

	// Even sort codes are descending, odd ones ascending
	private final void updateInternal(int sortBy) {
		// Each odd case clears mSortDesc and falls through to the even case that sets the index.
		// For example, 5 gives ascending with index 2. A code outside 0 to 7 matches no case, so
		// it leaves descending and the current index.
		mSortDesc = true;
		switch (sortBy) {
		case 1:
			mSortDesc = false;
		case 0:
			mInternalSortBy = 0;
			break;
		case 3:
			mSortDesc = false;
		case 2:
			mInternalSortBy = 1;
			break;
		case 5:
			mSortDesc = false;
		case 4:
			mInternalSortBy = 2;
			break;
		case 7:
			mSortDesc = false;
		case 6:
			mInternalSortBy = 3;
			break;
		}
	}
	
	/**
	 * Reverses updateInternal as index times two, plus one when ascending. For example, index 2
	 * ascending gives 5, and index 1 descending gives 2.
	 */
	private final int getSortBy() {
		int sortby = 0;
		switch (mInternalSortBy) {
		case 3:
			sortby = mSortDesc ? 6 : 7;
			break;
		case 2:
			sortby = mSortDesc ? 4 : 5;
			break;
		case 1:
			sortby = mSortDesc ? 2 : 3;
			break;
		case 0:
			sortby = mSortDesc ? 0 : 1;
			break;
		}
		return sortby;
	}
}
