/*
 * Shows a time picker seeded from a millisecond timestamp passed to newInstance and reports the
 * edited moment back in milliseconds. onCreateDialog loads the timestamp into mTime. onTimeSet
 * then overwrites only its hour and minute, keeping the date and seconds, before converting it for
 * the OnChangeListener.
 */
package com.elvefen.calllog.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.app.DialogFragment;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.TimePicker;

public final class TimePickerDlg extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public interface OnChangeListener {
		void onChangeTime(long longDate);
	}

	OnChangeListener mListener;
	Time mTime = new Time();
	
	public static TimePickerDlg newInstance(long longDate) {
		TimePickerDlg f = new TimePickerDlg();

		// Supply the date as an argument.
		Bundle args = new Bundle();
		args.putLong("longDate", longDate);
		f.setArguments(args);

		return f;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Without a stored argument, the picker starts at the current time.
		long longDate = getArguments().getLong("longDate", System.currentTimeMillis());

		mTime.set(longDate);

		// Returns an instance of AlertDialog
		return new TimePickerDialog(getActivity(), this, mTime.hour, mTime.minute, DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mTime.hour = hourOfDay;
		mTime.minute = minute;
		if (mListener != null) {
			// Passing true makes Time work out daylight saving itself instead of trusting its
			// isDst flag.
			mListener.onChangeTime(mTime.toMillis(true));
		}
	}
}
