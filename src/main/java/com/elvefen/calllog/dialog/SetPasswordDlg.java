/*
 * Builds a password-change dialog that checks what the user types against the password
 * PasswordUtil holds and stores a new one through PasswordUtil.setPassword. createDialog snapshots
 * the current password into mCurrentPassword. An empty snapshot hides the old-password row, and
 * the same snapshot later decides whether OK checks the old password and which field gets the
 * keyboard. Validation and storage failures are each reported with a toast, and after OK the
 * dialog closes whatever the outcome.
 */
package com.elvefen.calllog.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.PasswordUtil;

public final class SetPasswordDlg {

	/**
	 * Kept so that the button, focus and show listeners, which run after createDialog returns, can
	 * show toasts and reach the input method service.
	 */
	Activity mActivity;
	EditText mEditOldPassword;
	EditText mEditNewPassword;
	EditText mEditConfirmPassword;
	/**
	 * Assigned only in createDialog, so the OK check compares against the password as it was when
	 * the dialog was built.
	 */
	String mCurrentPassword = "";

	public Dialog createDialog(Activity activity) {
		mActivity = activity;
		// Save current password for validation
		mCurrentPassword = PasswordUtil.getPassword();

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		// Set Dialog Title
		builder.setTitle(R.string.password_set_title);
		
		// Inflate dialog layout from xml
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View layout = inflater.inflate(R.layout.dialog_set_password,null);
		
		// Initialize all local variables 
		mEditOldPassword = (EditText) layout.findViewById(R.id.oldPassword);
		mEditNewPassword = (EditText) layout.findViewById(R.id.newPassword);
		mEditConfirmPassword = (EditText) layout.findViewById(R.id.confirmPassword);

		// adjust UI if is no old password set
		if (mCurrentPassword.length() == 0) {
			// With no password stored there is nothing to confirm, so the old-password label and
			// field are taken out of the layout and focus starts on the new password.
			layout.findViewById(R.id.oldPasswordLabel).setVisibility(View.GONE);
			mEditOldPassword.setVisibility(View.GONE);
			// Show keyboard for this edit
			mEditNewPassword.requestFocus();
			mEditNewPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mEditNewPassword, InputMethodManager.SHOW_IMPLICIT);
					}
				}});

		} else {
			// Show keyboard for this edit
			layout.findViewById(R.id.oldPasswordLabel).setVisibility(View.VISIBLE);
			mEditOldPassword.setVisibility(View.VISIBLE);
			// Focus starts on the old password here, because it must be entered before the new one
			// counts.
			mEditOldPassword.requestFocus();
			mEditOldPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mEditOldPassword, InputMethodManager.SHOW_IMPLICIT);
					}
				}});
		}
		
		builder.setView(layout);

		// Alert Dialog Accept button
		builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The checks run in order, and each later check is skipped once validate is false,
				// so at most one toast appears. For example, with "abc" stored and "abd" typed as
				// the old password, only password_invalid is shown, and the new fields are neither
				// compared nor saved.
				boolean validate = true;
				// Check for old password only if exist
				if (mCurrentPassword.length() > 0) {
					// Check for old password
					if (!mCurrentPassword.equals(mEditOldPassword.getText().toString())) {
						validate = false;
						Toast.makeText(mActivity, R.string.password_invalid, Toast.LENGTH_LONG).show();
					}
				}

				// Check New Password, Confirm New Password
				if (validate && !mEditNewPassword.getText().toString().equals(mEditConfirmPassword.getText().toString())) {
					validate = false;
					Toast.makeText(mActivity, R.string.password_notmatch, Toast.LENGTH_LONG).show();
				}

				// Only a false result from setPassword produces a toast; a successful save is
				// silent.
				if (validate && !PasswordUtil.setPassword(mEditNewPassword.getText().toString())) {
					Toast.makeText(mActivity, R.string.errmessage_failedsetpassword, Toast.LENGTH_LONG).show();
				}

				// close dialog
				dialog.dismiss();	
			}
		});

		// Alert Dialog Cancel button
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();	
			}
		});

		// Create Dialog
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)     {
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Follows the same choice made at creation, so the keyboard opens on whichever
				// password field is visible and focused.
				if (mCurrentPassword.length() == 0) {
					imm.showSoftInput(mEditNewPassword,InputMethodManager.SHOW_IMPLICIT);
				} else {
					imm.showSoftInput(mEditOldPassword,InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		
		return dialog;
	}
}
