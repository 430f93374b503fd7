/*
 * Builds a dialog fragment that asks for a phone number and reports its OK and Cancel buttons to
 * an attached RuleDialogListener. onCreateDialog inflates the layout and keeps the number field,
 * which getNumber reads later. The caller therefore receives the fragment in its callback and
 * pulls the text from it. The soft keyboard is requested both when the dialog is shown and
 * whenever the number field gains focus.
 */
package com.elvefen.calllog.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvefen.calllog.R;

public class RuleDialogs {
	/**
	 * Both callbacks pass the fragment itself, so a listener can call getNumber on it or close it.
	 */
	public interface RuleDialogListener {
		public void onDialogPositiveClick(DialogFragment dlg);
		public void onDialogNegativeClick(DialogFragment dlg);
	}

	public static class NumberPickerDialog extends DialogFragment {
		EditText mEditNumber;
		RuleDialogListener mBtnListener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.dialog_pick_number);
			// Get the layout inflater
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewGroup viewParent = (ViewGroup) inflater.inflate(R.layout.dialog_pick_number, null);
			// Kept in a field because getNumber reads it after a button press. It stays null until
			// onCreateDialog runs, and until then getNumber returns null.
			mEditNumber = (EditText)viewParent.findViewById(R.id.editPhoneNumber);
			// Asks for the soft keyboard whenever the number field gains focus.
			mEditNumber.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View arg0, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mEditNumber, InputMethodManager.SHOW_IMPLICIT);
					}
				}});
			// Set the layout for the dialog
			builder.setView(viewParent)
			// Add action buttons
			.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// With no listener attached, OK reports nothing and the dialog simply closes.
					if (mBtnListener != null) {
						mBtnListener.onDialogPositiveClick(NumberPickerDialog.this);
					}
				}
			})
			.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Without a listener, Cancel cancels the dialog itself; with one, closing is
					// left to the listener.
					if (mBtnListener != null) {
						mBtnListener.onDialogNegativeClick(NumberPickerDialog.this);
					} else {
						NumberPickerDialog.this.getDialog().cancel();
					}
				}
			});
			final AlertDialog dialog = builder.create();

			dialog.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog)     {
					// The keyboard is requested once the dialog is on screen, since before that
					// the field has no window to receive input.
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mEditNumber,InputMethodManager.SHOW_IMPLICIT);
				}
			});

			return dialog;
		}

		public String getNumber() {
			return (mEditNumber == null) ? null : mEditNumber.getText().toString();
		}

		/**
		 * Needs to be called before a button is pressed, because the field is read only inside the
		 * click handlers.
		 */
		public void attachListener(RuleDialogListener btnListener) {
			mBtnListener = btnListener;
		}
	}
}
