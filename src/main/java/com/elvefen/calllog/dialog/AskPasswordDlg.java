/*
 * Asks the user to retype a known password and tells a listener when it matches. newInstance
 * stores the expected password in the fragment arguments. onCreateDialog reads it back and builds
 * an AlertDialog around one text field, and the OK button compares the typed text with it. On a
 * match the dialog closes and onPasswordOK is called on the listener given to
 * setOnPasswordListener. On a mismatch it closes with a toast, and the caller gets no callback.
 */
package com.elvefen.calllog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elvefen.calllog.R;

/**
 * Gives a dialog to ask the current password for authentication. 
 */
public final class AskPasswordDlg extends DialogFragment {

	
	public interface OnPasswordListener {
		
		/**
		 * Is called when the entered password is correct.
		 */
		void onPasswordOK();
	}
	
	// Constructor and initialization
	//
	public static AskPasswordDlg newInstance(String currentPassword) {
		AskPasswordDlg slf = new AskPasswordDlg();
		
		Bundle args = new Bundle();
		// The expected password travels in the arguments Bundle under the same key onCreateDialog
		// reads. It is therefore still there when the fragment is recreated.
		args.putString("currentPassword", currentPassword);
		slf.setArguments(args);
		return slf;
	}

	/**
	 * Not kept in the arguments, so a recreated fragment has no listener until
	 * setOnPasswordListener is called again.
	 */
	OnPasswordListener  mListener;

	public void setOnPasswordListener(OnPasswordListener listener) {
		mListener = listener;
	}
	
	// Dialog buildup

	EditText            mEditCurrentPassword;
	String              mCurrentPassword = "";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments
		mCurrentPassword = getArguments().getString("currentPassword");
		// A null argument, as from newInstance(null), becomes the empty string, so the equals call
		// in the OK handler is never made on null.
		if (mCurrentPassword == null)
			mCurrentPassword = "";
		
		// Build the Dialog
		AlertDialog.Builder     adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.password_title);

		// Setup the view
		LayoutInflater inf = LayoutInflater.from(getActivity());
		final View contentView = inf.inflate(R.layout.dialog_ask_password, null);
		
		mEditCurrentPassword = (EditText)contentView.findViewById(R.id.currentPassword);
		
		// Requests the soft keyboard each time the field gains focus; the show listener further
		// down does the same when the dialog first appears.
		mEditCurrentPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	        public void onFocusChange(View v, boolean hasFocus) {
	            if (hasFocus) {
	            	// Show Keyboard
	            	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            	imm.showSoftInput(mEditCurrentPassword, InputMethodManager.SHOW_IMPLICIT);
	            }
			}
		});

		adb.setView(contentView);
		
		adb.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Plain, case-sensitive String comparison of the stored password with the field's
				// current text.
				if (!mCurrentPassword.equals(mEditCurrentPassword.getText().toString())) {
					// Both branches dismiss first. A wrong entry only gives a toast, so retrying
					// means showing a new dialog.
					dismiss();
					Toast.makeText(getActivity(), R.string.password_invalid,
							Toast.LENGTH_LONG).show();
				} else {
					dismiss();
					if (mListener != null)
						mListener.onPasswordOK();
				}
			}
		});

		// Cancel adds nothing to the AlertDialog's own dismissal, and no listener call is made.
		adb.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// User clicked cancel
					}
				});

		
		final AlertDialog alert = adb.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			
			public void onShow(DialogInterface dialog) {
				// Show Keyboard
            	InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.showSoftInput(mEditCurrentPassword, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		return alert;
	}

}
