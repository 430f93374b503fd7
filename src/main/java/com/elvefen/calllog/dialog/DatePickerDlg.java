package com.elvefen.calllog.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.app.DialogFragment;
import android.text.format.Time;
import android.widget.DatePicker;

/**
 * Picker methods for Dates
 */
public final class DatePickerDlg extends DialogFragment implements DatePickerDialog.OnDateSetListener { 
	
	
	public interface OnChangeListener {
		
		/**
		 * Is called when a date has been chosen.
		 * @param longDate The date as time in milliseconds (also known as UNIX time)
		 */
		void onChangeDate(long longDate);
	}
	
	// Constructor and initialization
	//
	public static DatePickerDlg newInstance(long longDate) {
		DatePickerDlg slf = new DatePickerDlg();
		
		Bundle args = new Bundle();
		args.putLong("longDate", longDate);
		slf.setArguments(args);
		return slf;
	}
	
	OnChangeListener  mListener;

	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}
	
	// Dialog buildup

	Time               mTime = new Time();
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fallback to now applies only when the arguments lack "longDate". newInstance always
		// sets it.
		long longDate = getArguments().getLong("longDate", System.currentTimeMillis());
		mTime.set(longDate);
		
		// Time.month and the picker's month are both 0-based, so the value passes through
		// unchanged.
		return new DatePickerDialog(getActivity(), this, mTime.year, mTime.month, mTime.monthDay);
	}

	/**
     * Passes the chosen date to the listener. 
     */
	public void onDateSet(DatePicker view, int year, int month, int day) {
	    // Only year, month and day are replaced. The original time of day stays, so a 14:30 start
	    // picked as another day still returns 14:30 on that day.
	    mTime.year      = year;
	    mTime.month     = month;
	    mTime.monthDay  = day;
	    if (mListener != null)
	    	mListener.onChangeDate(mTime.toMillis(true /*ignore_dst*/));
	}

}
