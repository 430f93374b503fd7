/*
 * Lets the user pick a duration, held as a whole number of seconds in mDuration, with one
 * NumberPicker for minutes and one for seconds. newInstance seeds the value and the title.
 * onCreateView restores any saved value before it builds the pickers. Each picker change rewrites
 * one part of mDuration through the helper setters and refreshes the title. Callers read the
 * result with getDuration.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.DateTimeUtil;

public final class DurationPickerDlg extends DialogBase {
    /****************************************************************************************
     * Attributes
     ****************************************************************************************/
    private static final String STATE_DURATION = "duration_picker_duration";

    /**
     * Duration in seconds; the minutes and seconds shown in the pickers are derived from it with /
     * 60 and % 60.
     */
    protected int mDuration;

    /****************************************************************************************
     * Constructor
     ****************************************************************************************/
    public static DurationPickerDlg newInstance(final int duration) {
        final DurationPickerDlg dialog = new DurationPickerDlg();
        dialog.mDuration = duration;
        // The title starts as the initial duration formatted by DateTimeUtil.getDuration; the
        // picker listeners replace it as values change.
        dialog.setTitle(DateTimeUtil.getDuration(duration));
        dialog.setPositiveText(R.string.dialog_set);
        dialog.setNegativeText(R.string.dialog_cancel);
        return dialog;
    }

    /****************************************************************************************
     * Event handler
     ****************************************************************************************/
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_DURATION, mDuration);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContentList = true;
        // Restoring before the pickers are built makes them open on the saved value rather than
        // the one given to newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DURATION)) {
            mDuration = savedInstanceState.getInt(STATE_DURATION);
        }
        final View view = createView(inflater, container);
        final View contentView = inflater.inflate(R.layout.dialog_duration, getContentView(view), true);

        final NumberPicker pickerMinutes = (NumberPicker) contentView.findViewById(R.id.numberPickerMinute);
        pickerMinutes.setMinValue(0);
        // Minutes run from 0 to 100, so the pickers cover durations up to 100 minutes 59 seconds.
        pickerMinutes.setMaxValue(100);
        pickerMinutes.setValue(getMinutes());
        pickerMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                setMinutes(newVal);
                updateTitle(DateTimeUtil.getDuration(mDuration));
            }
        });

        final NumberPicker pickerSeconds = (NumberPicker) contentView.findViewById(R.id.numberPickerSeconds);
        pickerSeconds.setMinValue(0);
        pickerSeconds.setMaxValue(59);
        pickerSeconds.setValue(getSeconds());
        pickerSeconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                setSeconds(newVal);
                updateTitle(DateTimeUtil.getDuration(mDuration));
            }
        });

        return view;
    }

    /****************************************************************************************
     * Getter/Setter
     ****************************************************************************************/
    public int getDuration() {
        return mDuration;
    }

    /****************************************************************************************
     * Helper
     ****************************************************************************************/
    private int getSeconds() {
        // Seconds part of the duration, e.g. 125 gives 5.
        return mDuration % 60;
    }

    private void setSeconds(final int seconds) {
        // Keeps the whole minutes and replaces the seconds: 125 with seconds 30 becomes 2 * 60 +
        // 30 = 150.
        mDuration = (mDuration / 60) * 60 + seconds;
    }

    private int getMinutes() {
        // Whole minutes of the duration, e.g. 125 gives 2.
        return  mDuration / 60;
    }

    private void setMinutes(final int minutes) {
        // Keeps the seconds part and replaces the minutes: 125 with minutes 3 becomes 5 + 3 * 60 =
        // 185.
        mDuration = (mDuration % 60) + minutes * 60;
    }
}
