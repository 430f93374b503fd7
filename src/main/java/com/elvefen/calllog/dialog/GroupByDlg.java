package com.elvefen.calllog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvefen.calllog.R;

/**
 * Dialog to choose the Group by method. 
 */
public final class GroupByDlg extends DialogFragment {
	
	public interface OnChangeListener {
		
		/**
		 * Is called, when a new group by method has been chosen, like Date, Contact,...
		 * @param groupBy  The newly chosen method. 
		 */
		void onChangeGroupBy(int groupBy);
	}
	
	// Constructor and initialization
	//
	public static GroupByDlg newInstance(int group_by) {
		GroupByDlg slf = new GroupByDlg();
		
		Bundle args = new Bundle();
		args.putInt("groupBy", group_by);
		slf.setArguments(args);
		return slf;
	}
	
	OnChangeListener  mListener;

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}
	
	// Dialog buildup
	
	int                      mGroupBy;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get setup state
		mGroupBy = getArguments().getInt("groupBy", 0);
		
		// Build the Dialog
		AlertDialog.Builder     adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.groupby_title);

		// The array order defines the values: 0 date, 1 contact, 2 direction, 3 none.
		String[] groupByItems = { getResources().getString(R.string.by_date),
				                  getResources().getString(R.string.by_contact),
				                  getResources().getString(R.string.by_direction),
				                  getResources().getString(R.string.by_none) };
		
		adb.setSingleChoiceItems(groupByItems, mGroupBy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// There is no OK button, so a tap closes at once. Tapping the current choice
				// closes without notifying.
				dialog.dismiss();
				if (which != mGroupBy)
					if (mListener != null)
						mListener.onChangeGroupBy(which);
			}
		});
		
		return adb.create();
	}

}
