/*
 * Lets the user choose a date range for filtering or selecting entries: all dates, this month,
 * last month, or a custom start and end. newInstance packs the earliest known date, the current
 * range and two flags into the arguments. onCreateDialog copies them into fields that every click
 * handler changes and then redraws through updateDisplay. mDateAll and mDateBetween record the
 * active mode, and only the interval mode enables the start and end controls. The positive button
 * reports (0, 0) for all dates, otherwise the normalized start and end, with a zero end kept as 0.
 */
package com.elvefen.calllog.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.DateTimeUtil;

/**
 * Defines from which date to which date an event must happen. 
 */
public final class FilterDateDlg extends DialogFragment {
	
	public interface OnChangeListener {
		
		/**
		 * Is called, when a new date has been chosen (also known as UNIX time).
		 * @param startDate  Earliest date to include. This date is included.
		 *                   Uses 0 instead of the date when all older data should be included. 
		 * @param endDate    Latest date to include. This date is included. 
		 *                   Uses 0 instead of the date when all newer data should be included.
		 */
		void onChangeDate(long startDate, long endDate);
	}
	
	// Constructor and initialization
	//
	public static FilterDateDlg newInstance(long firstDate, long startDate, long endDate, boolean dateAllDefault, boolean forSelect) {
		FilterDateDlg slf = new FilterDateDlg();
		
		Bundle args = new Bundle();
		args.putLong("firstDate", firstDate);
		args.putLong("startDate", startDate);
		args.putLong("endDate", endDate);
		// defaultDateAll decides which of the two radio buttons starts checked. forSelect only
		// switches the title and the positive button text between select and filter.
		args.putBoolean("defaultDateAll", dateAllDefault);
		args.putBoolean("forSelect", forSelect);
		slf.setArguments(args);
		return slf;
	}
	
	OnChangeListener  mListener;
	public void setOnChangeListener(OnChangeListener listener) {
		mListener = listener;
	}

	// Dialog buildup

	boolean                  mDateAll = true;
	boolean                  mDateBetween = false;
	/**
	 * Earliest known date; the All choice starts its displayed range here. When it is 0, the start
	 * picker falls back to today.
	 */
	long                     mFirstDate = 0;
	/**
	 * For both bounds, 0 means no bound, and updateDisplay shows an empty button text for it.
	 */
	long                     mStartDate = 0;
	long                     mEndDate = 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get arguments and define some states before
		mFirstDate = getArguments().getLong("firstDate", 0);
		mStartDate = getArguments().getLong("startDate", 0);
		mEndDate   = getArguments().getLong("endDate", 0);
		mDateAll   = getArguments().getBoolean("defaultDateAll", true);
		// Only all or interval can be restored from the arguments. Neither month option is checked
		// at creation time.
		mDateBetween = !mDateAll;
		boolean forSelect = getArguments().getBoolean("forSelect", true);

		// Build the Dialog
		final Activity  activity = getActivity();
		AlertDialog.Builder     adb = new AlertDialog.Builder(activity);
		adb.setTitle(forSelect ? R.string.select_title : R.string.filter_title);

		LayoutInflater  inf = LayoutInflater.from(getActivity());
		final View       dialogView = inf.inflate(R.layout.dialog_filter_date, null);
		
		((RadioButton)dialogView.findViewById(R.id.radioAll)).setChecked(mDateAll);
		((RadioButton)dialogView.findViewById(R.id.radioDateInterval)).setChecked(mDateBetween);
		// Runs before any listener exists, so the first drawn dates and enabled states come
		// straight from the arguments.
		updateDisplay(dialogView);
		
		adb.setView(dialogView);

		// Create Listeners on some of the elements.
		
		dialogView.findViewById(R.id.radioAll).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDateAll = true;
				mDateBetween = false;
				// Fills the fields with the span from the first date to today for display only.
				// The OK handler ignores them and reports (0, 0) while mDateAll is true.
				mStartDate = DateTimeUtil.getStartDay(mFirstDate);
				mEndDate   = DateTimeUtil.getEndDay(System.currentTimeMillis());
				updateDisplay(dialogView);
			}
		});

		dialogView.findViewById(R.id.radioThisMonth).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDateAll = false;
				mDateBetween = false;
				// Start of this month through the end of today. Because mDateBetween stays false,
				// the date buttons are disabled and these values cannot be edited.
				mStartDate = DateTimeUtil.getStartThisMonth(); 
				mEndDate   = DateTimeUtil.getEndDay(System.currentTimeMillis());
				updateDisplay(dialogView);
			}
		});

		dialogView.findViewById(R.id.radioLastMonth).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDateAll = false;
				mDateBetween = false;
				mStartDate = DateTimeUtil.getStartLastMonth();
				mEndDate   = DateTimeUtil.getEndLastMonth();
				updateDisplay(dialogView);
			}
		});

		// Enters interval mode without touching the dates, so the range left by the previous
		// choice becomes the editable starting point.
		dialogView.findViewById(R.id.radioDateInterval).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDateAll = false;
				mDateBetween = true;
				updateDisplay(dialogView);
			}
		});
		
		// Remove buttons

		dialogView.findViewById(R.id.filterdate_start_remove).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Zero clears the bound; the matching end button does the same for the upper
				// bound.
				mStartDate = 0;
				updateDisplay(dialogView);
			}
			
		});

		dialogView.findViewById(R.id.filterdate_end_remove).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mEndDate = 0;
				updateDisplay(dialogView);
			}
			
		});

		// Date pickers

		dialogView.findViewById(R.id.filterdate_start_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Time startTime = new Time();
				// The picker opens at the current start if set, else at the first known date, else
				// at today.
				if (mStartDate != 0)
					startTime.set(mStartDate);
				else if (mFirstDate != 0)
					startTime.set(mFirstDate);
				else
					startTime.set(System.currentTimeMillis());
				DatePickerDialog dateDlg = new DatePickerDialog(activity, 
						new DatePickerDialog.OnDateSetListener() {
							// Create a Listener and apply it in the arguments of "new DatePickerDialog".
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
								mStartDate = DateTimeUtil.getStartDay(year, monthOfYear, dayOfMonth);
								// A start later than a nonzero end is replaced by getStartDay of
								// the end date and a toast is shown, so the range cannot invert.
								// For example, with the end on the 10th, picking the 12th moves
								// the start back to the 10th.
								if (mEndDate != 0 && mStartDate > mEndDate) {
									mStartDate = DateTimeUtil.getStartDay(mEndDate);
									Toast.makeText(activity, R.string.errmessage_startenddate, Toast.LENGTH_LONG).show();
								}
								updateDisplay(dialogView);
							}
						}
						,startTime.year, startTime.month, startTime.monthDay);
				dateDlg.show();
			}
		});

		dialogView.findViewById(R.id.filterdate_end_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Time endTime = new Time();
				if (mEndDate != 0)
					endTime.set(mEndDate);
				else
					endTime.set(System.currentTimeMillis());
				DatePickerDialog dateDlg = new DatePickerDialog(activity, 
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) { 
								mEndDate = DateTimeUtil.getEndDay(year, monthOfYear, dayOfMonth);
								// Mirror of the start check: an end before a nonzero start is
								// replaced by getEndDay of the start date.
								if (mStartDate != 0 && mEndDate < mStartDate) {
									mEndDate = DateTimeUtil.getEndDay(mStartDate);
									Toast.makeText(activity, R.string.errmessage_startenddate, Toast.LENGTH_LONG).show();
								}
								updateDisplay(dialogView);
							}
						},
						endTime.year, endTime.month, endTime.monthDay);
				dateDlg.show();
			}
		});		
		
		// Buttons
		
		adb.setPositiveButton((forSelect) ? R.string.select_title : R.string.filter_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialogView.requestFocus();
				if (mListener != null) {
					// mDateAll overrides any stored dates. Otherwise the start passes through
					// getStartDay and a nonzero end through getEndDay, so values from the month
					// options are normalized the same way as picked ones.
					if (mDateAll)
						mListener.onChangeDate(0, 0);
					else
						mListener.onChangeDate(DateTimeUtil.getStartDay(mStartDate), 
								               (mEndDate == 0) ? 0 : DateTimeUtil.getEndDay(mEndDate));
				}
			}
		});

		adb.setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Cancel
				}
		});
		
		return adb.create();
	}

	/**
	 * Redraws purely from the fields, which is why every handler that changes them calls it
	 * afterwards. Button text comes from DateTimeUtil.getDateFormat.
	 */
	private final void updateDisplay(View dialogView) {
		if (mStartDate == 0) 
			((TextView)dialogView.findViewById(R.id.filterdate_start_btn)).setText("");
		else
			((TextView)dialogView.findViewById(R.id.filterdate_start_btn)).setText(DateTimeUtil.getDateFormat(mStartDate, false));

		if (mEndDate == 0) 
			((TextView)dialogView.findViewById(R.id.filterdate_end_btn)).setText("");
    	else
    		((TextView)dialogView.findViewById(R.id.filterdate_end_btn)).setText(DateTimeUtil.getDateFormat(mEndDate, false));

		// All six start and end controls are enabled only in interval mode. In the other modes the
		// buttons still show the dates but cannot be pressed.
		dialogView.findViewById(R.id.filterdate_start_title).setEnabled(mDateBetween);
		dialogView.findViewById(R.id.filterdate_start_btn).setEnabled(mDateBetween);
		dialogView.findViewById(R.id.filterdate_start_remove).setEnabled(mDateBetween);
		dialogView.findViewById(R.id.filterdate_end_title).setEnabled(mDateBetween);
		dialogView.findViewById(R.id.filterdate_end_btn).setEnabled(mDateBetween);
		dialogView.findViewById(R.id.filterdate_end_remove).setEnabled(mDateBetween);
	}

}
