/*
 * Lets the user choose a delay in minutes, or 0 meaning the response happens on receive.
 * newInstance stores the delay in the arguments, and onCreateDialog turns it into a radio choice
 * plus a number picker limited to 1..MAX_DELAY_MINUTES. The picker writes every change into
 * mDelay, and the two radio buttons set mOnReceive. The Set button reports 0 or mDelay to the
 * listener depending on mOnReceive. A system NumberPicker is used from API 11 and a
 * CustomNumberPicker below that; both are filled and observed the same way.
 */
package com.elvefen.calllog.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.elvefen.calllog.R;
import com.elvefen.calllog.view.CustomNumberPicker;

/**
 * Picker methods for number of minutes
 */
public final class DelayPickerDlg extends DialogFragment {
	/**
	 * Upper bound for both picker variants. The lower bound is 1 because 0 is reserved for the
	 * on-receive choice.
	 */
	private static final int MAX_DELAY_MINUTES = 60;

	public interface OnChangeListener {
		
		/**
		 * Is called when a delay has been chosen.
		 * @param delay  Number of minutes or 0 if it is responded on receive 
		 */
		void onChangeDelay(int delay);
	}
	
	// Constructor and initialization
	//
	public static DelayPickerDlg newInstance(int delay) {
		DelayPickerDlg slf = new DelayPickerDlg();
		
		Bundle args = new Bundle();
		args.putInt("delay", delay);
		slf.setArguments(args);
		return slf;
	}

	/**
	 * Not saved in the arguments, so it must be set again after the fragment is recreated.
	 */
	OnChangeListener  mListener;

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	// Dialog buildup
	
	int                      mDelay;
	boolean                  mOnReceive = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments
		mDelay = getArguments().getInt("delay", 0);
		
		// A stored 0 cannot be shown in a picker that starts at 1, so it is mapped to the receive
		// radio plus a default of 3. For example, newInstance(0) checks receive and shows 3, while
		// newInstance(15) checks after and shows 15.
		mOnReceive  = (mDelay == 0);
		if (mOnReceive)
			mDelay = 3;
		
		// Build Dialog
		AlertDialog.Builder   adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.dialog_delayincoming_title);

		LayoutInflater  inf = LayoutInflater.from(getActivity());
		final View       dialogView = inf.inflate(R.layout.dialog_delay_picker, null);
		
		LinearLayout layout = (LinearLayout)dialogView.findViewById(R.id.delay_picker_container);
		if (Build.VERSION.SDK_INT >= 11) {
			// Use Android Number Picker, available from API version 11 (Honeycomb)
			addSystemNumberPicker(getActivity(), layout);
		} else {
			// Use own NumberPicker widget on older versions
			addCustomNumberPicker(getActivity(), layout);
		}
		adb.setView(dialogView);
		
		RadioButton radioReceive = (RadioButton) dialogView.findViewById(R.id.radioReceive);
		radioReceive.setChecked(mOnReceive);
		radioReceive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only mOnReceive decides what Set reports. mDelay keeps the last picked number,
				// so switching back to after restores it.
				mOnReceive = true;
				dialogView.findViewById(R.id.delay_picker_container).setEnabled(false);
			}
		});

		RadioButton radioAfter = (RadioButton) dialogView.findViewById(R.id.radioAfter);
		radioAfter.setChecked(!mOnReceive);
		radioAfter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mOnReceive = false;
				dialogView.findViewById(R.id.delay_picker_container).setEnabled(true);
			}
		});

		adb.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialogView.requestFocus();
				if (mListener != null) {
					// Reports 0 for on receive, otherwise the picked minutes. Nothing is reported
					// on Cancel or when no listener is set.
					if (mOnReceive) {
						mListener.onChangeDelay(0);
					} else {
						mListener.onChangeDelay(mDelay);
					}
				}
			}
		});

		adb.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel
				}
		});
		
		return adb.create();		
	}

	/**
	 * Both picker methods follow the same contract: range 1..MAX_DELAY_MINUTES, start value
	 * mDelay, and each change written straight into mDelay. Because of this, the Set handler never
	 * needs a reference to the picker.
	 */
	@SuppressLint("NewApi")
	/** NumberPicker implementation for API 11. */
	protected final void addSystemNumberPicker(Context context, LinearLayout layout) { 
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(1);
		picker.setMaxValue(MAX_DELAY_MINUTES);
		// Called after the range is set, so the starting value is placed within the
		// 1..MAX_DELAY_MINUTES limits already configured.
		picker.setValue(mDelay);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mDelay = newVal;
			}
		});
		layout.addView(picker);
	}

	
	/** Simple NumberPicker implementation for versions below API 11. */
	protected final void addCustomNumberPicker(Context context, LinearLayout layout) {
		// Same contract as addSystemNumberPicker, expressed through the CustomNumberPicker API
		// with setRange and setCurrent.
		CustomNumberPicker picker = new CustomNumberPicker(context);
		picker.setRange(1, MAX_DELAY_MINUTES);
		picker.setCurrent(mDelay);
		picker.setOnChangeListener(new CustomNumberPicker.OnChangedListener() {
			public void onChanged(CustomNumberPicker picker, int oldVal, int newVal) {
				mDelay = newVal;
			}
		});
		layout.addView(picker);		
	}
	
}
