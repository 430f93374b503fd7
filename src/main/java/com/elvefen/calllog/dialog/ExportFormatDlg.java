/*
 * Shows a single-choice list of two export formats, CSV and XML, and reports the index of the one
 * chosen. newInstance stores the starting index in the arguments. Tapping an item only updates
 * mExportFormat; OK passes that value to the listener, while Cancel just closes.
 */
package com.elvefen.calllog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elvefen.calllog.R;

/**
 * Dialog to choose the export type.
 */
public final class ExportFormatDlg extends DialogFragment {

	// Create DialogFragment, read/write arguments and setup Listener.
	
	public interface OnChooseFormatListener {
		
		/**
		 * Is called when a format has been chosen.
		 * @param exportFormat the chosen format
		 */
		void onChooseFormat(int exportFormat);
	}
	
	// Constructor and initialization
	//
	public static ExportFormatDlg newInstance(int exportFormat) {
		ExportFormatDlg slf = new ExportFormatDlg();
		
		Bundle args = new Bundle();
		args.putInt("exportFormat", exportFormat);
		slf.setArguments(args);
		return slf;
	}
	
	/**
	 * Not saved in the arguments, so it has to be set again after the fragment is recreated.
	 */
	private OnChooseFormatListener  mListener;

	public void setOnChooseFormatListener(OnChooseFormatListener listener) {
		mListener = listener;
	}
	
	// Dialog buildup

	private int                           mExportFormat = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments
		mExportFormat = getArguments().getInt("exportFormat", 0);
		
		// Create Dialog
		AlertDialog.Builder     adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.exportformat_title);

		// Array order defines the format codes: index 0 is CSV and index 1 is XML. The same index
		// is both preselected and reported.
		String[] themeItems = { getResources().getString(R.string.exportformat_csv),
				                getResources().getString(R.string.exportformat_xml) };
		
		adb.setSingleChoiceItems(themeItems, mExportFormat, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mExportFormat = which;
			}
		});

		adb.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The listener is called after dismissal with the last tapped index, or the
				// starting index if nothing was tapped.
				dialog.dismiss();
				if (mListener != null)
					mListener.onChooseFormat(mExportFormat);
			}
		});

		adb.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		return adb.create();
	}

}
