/*
 * Edits a FilterData in three sections: a date criterion, a call direction and an entry type. The
 * date criterion is cleared, this month, last month, or a between range with optional start and
 * end days. Each factory prepares the data and the button texts, and the statistics variant hides
 * the direction and type sections. onCreateView inflates the layout, and each create…Container
 * method wires click handlers that write a criterion code into mFilterData. Each handler then
 * calls the matching update…Container method, which re-syncs radio states, clickability and texts
 * from the data. The edited result is read back through getFilterData.
 */
package com.elvefen.calllog.dialog;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.RadioControl;
import com.elvefen.calllog.controls.SectionHeader;
import com.elvefen.calllog.data.FilterData;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ThemeUtils;

public class FilterDlg extends DialogBase {
    /****************************************************************************************
     * Options
     ****************************************************************************************/
    protected final boolean mShowDate = true;
    /**
     * Cleared by newStatisticsFilterInstance; when false, the direction section is hidden and
     * updateDirectionContainer does nothing.
     */
    protected boolean mShowDirection = true;
    protected boolean mShowType = true;

    /****************************************************************************************
     * Attributes
     ****************************************************************************************/
    protected FilterData mFilterData;

    /****************************************************************************************
     * Constructor
     ****************************************************************************************/
    public static FilterDlg newLogFilterInstance(final FilterData filterData) {
        final FilterDlg dialog = new FilterDlg();

        if (filterData == null) {
            dialog.mFilterData = new FilterData();
        }
        else {
            // Edits go to the object returned by clone() rather than to filterData itself, and
            // that object is what getFilterData returns.
            dialog.mFilterData = filterData.clone();
        }

        dialog.setTitle(R.string.filter_title);
        dialog.setPositiveText(R.string.filter_title);
        dialog.setNegativeText(R.string.clear_title);
        return dialog;
    }

    /**
     * Selection variant: always starts from an empty FilterData and uses cancel instead of clear
     * as the negative button.
     */
    public static FilterDlg newLogSelectInstance() {
        final FilterDlg dialog = new FilterDlg();
        dialog.mFilterData = new FilterData();
        dialog.setTitle(R.string.select_title);
        dialog.setPositiveText(R.string.select_title);
        dialog.setNegativeText(R.string.dialog_cancel);
        return dialog;
    }

    /**
     * Same data handling as newLogFilterInstance, but only the date section is shown.
     */
    public static FilterDlg newStatisticsFilterInstance(final FilterData filterData) {
        final FilterDlg dialog = new FilterDlg();

        if (filterData == null) {
            dialog.mFilterData = new FilterData();
        }
        else {
            dialog.mFilterData = filterData.clone();
        }

        dialog.setTitle(R.string.filter_title);
        dialog.setPositiveText(R.string.filter_title);
        dialog.setNegativeText(R.string.clear_title);
        dialog.mShowDirection = false;
        dialog.mShowType = false;
        return dialog;
    }

    /****************************************************************************************
     * Event handler
     ****************************************************************************************/
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createView(inflater, container);
        final View contentView = inflater.inflate(R.layout.dialog_filter, getContentView(view), true);

        // mFilterData is null when the dialog was built through the no-argument constructor
        // instead of a factory, as happens when the system recreates the fragment. In that case
        // the sections stay unwired.
        if (mFilterData != null) {
            createDateContainer(contentView);
            createDirectionContainer(contentView);
            createTypeContainer(contentView);
        }

        return view;
    }

    /****************************************************************************************
     * Getter/Setter
     ****************************************************************************************/
    public FilterData getFilterData() {
        // Returns an empty filter when none is held. Otherwise it runs refreshEmptyDateStartEnd on
        // the held data and returns that same instance, so it reflects every edit made in the
        // dialog.
        if (mFilterData == null) {
            return new FilterData();
        }
        else {
            mFilterData.refreshEmptyDateStartEnd();
            return mFilterData;
        }
    }

    /****************************************************************************************
     * Helper
     ****************************************************************************************/
    private void createDateContainer(final View contentView) {
        if (contentView != null && mFilterData != null) {
            contentView.findViewById(R.id.filterDateContainer).setVisibility(View.VISIBLE);

            ((SectionHeader)contentView.findViewById(R.id.filterHeaderDate)).setOnHeaderListener(new SectionHeader.OnHeaderListener() {
                @Override
                public void onButtonClick(final View view) {
                    // The header button resets to code 0, which leaves all three date radios
                    // unchecked.
                    mFilterData.setDateCriteria(0);
                    updateDateContainer(contentView);
                }
            });

            contentView.findViewById(R.id.filterDateThisMonth).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mFilterData.setDateCriteria(1);
                    updateDateContainer(contentView);
                }
            });

            contentView.findViewById(R.id.filterDateLastMonth).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mFilterData.setDateCriteria(2);
                    updateDateContainer(contentView);
                }
            });

            contentView.findViewById(R.id.filterDateBetween).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    mFilterData.setDateCriteria(3);
                    updateDateContainer(contentView);
                }
            });

            contentView.findViewById(R.id.filterDateStartSelect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The picker opens on the current start date; Time.month and DatePickerDialog
                    // both count months from 0, so the values pass straight through.
                    final Time startDate = mFilterData.getStartDate();

                    DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                            // The start is stored as the beginning of the chosen day, and 0 means
                            // no start bound.
                            mFilterData.mDateStart = DateTimeUtil.getStartDay(year, monthOfYear, dayOfMonth);

                            // If an end is set and the new start lies after it, the start is
                            // pulled back to the beginning of the end's day. For example, choosing
                            // the 15th with the end on the 10th stores the start of the 10th, and
                            // a toast explains the correction.
                            if (mFilterData.mDateEnd != 0 && mFilterData.mDateStart > mFilterData.mDateEnd) {
                                mFilterData.mDateStart = DateTimeUtil.getStartDay(mFilterData.mDateEnd);
                                Toast.makeText(getActivity(), R.string.errmessage_startenddate, Toast.LENGTH_LONG).show();
                            }

                            updateDateContainer(contentView);
                        }

                    }, startDate.year, startDate.month, startDate.monthDay);
                    dateDlg.show();
                }
            });

            // Gives the delete icon its pressed-state background before its click handler is
            // attached.
            ThemeUtils.instance().setPressedBackgroundTrans(contentView.findViewById(R.id.filterDateStartDelete), R.attr.color_mainfade, 0, true);
            contentView.findViewById(R.id.filterDateStartDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Setting 0 clears the start bound; updateDateContainer then shows its label
                    // as empty text.
                    mFilterData.mDateStart = 0;
                    updateDateContainer(contentView);
                }
            });

            contentView.findViewById(R.id.filterDateEndSelect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Time endDate = mFilterData.getEndDate();

                    DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                            // The end is stored as the end of the chosen day, so a range covers
                            // that whole day.
                            mFilterData.mDateEnd = DateTimeUtil.getEndDay(year, monthOfYear, dayOfMonth);

                            // Mirrors the start check: an end earlier than a set start is moved to
                            // the end of the start's day, with the same toast.
                            if (mFilterData.mDateStart != 0 && mFilterData.mDateStart > mFilterData.mDateEnd) {
                                mFilterData.mDateEnd = DateTimeUtil.getEndDay(mFilterData.mDateStart);
                                Toast.makeText(getActivity(), R.string.errmessage_startenddate, Toast.LENGTH_LONG).show();
                            }

                            updateDateContainer(contentView);
                        }

                    }, endDate.year, endDate.month, endDate.monthDay);
                    dateDlg.show();
                }
            });

            ThemeUtils.instance().setPressedBackgroundTrans(contentView.findViewById(R.id.filterDateEndDelete), R.attr.color_mainfade, 0, true);
            contentView.findViewById(R.id.filterDateEndDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Setting 0 clears the end bound.
                    mFilterData.mDateEnd = 0;
                    updateDateContainer(contentView);
                }
            });

            // Initial paint, so the controls match the data before any click.
            updateDateContainer(contentView);
        }
    }

    /**
     * Repaints the date section from mFilterData. Radio checks follow mDateCriteria. The range
     * fields are clickable and drawn in color_frontmedium only for criterion 3; otherwise they are
     * inert and drawn in color_frontweak.
     */
    private void updateDateContainer(final View contentView) {
        if (contentView != null && mFilterData != null) {
            ((RadioControl)contentView.findViewById(R.id.filterDateThisMonth)).setChecked(mFilterData.mDateCriteria == 1);
            ((RadioControl)contentView.findViewById(R.id.filterDateLastMonth)).setChecked(mFilterData.mDateCriteria == 2);

            // Color used when the range is active; it is replaced below when the criterion is
            // anything other than 3.
            int colorBetween = ThemeUtils.instance().getColorAttribute(contentView.getContext(), R.attr.color_frontmedium);

            if (mFilterData.mDateCriteria == 3) {
                ((RadioControl)contentView.findViewById(R.id.filterDateBetween)).setChecked(true);

                contentView.findViewById(R.id.filterDateStartSelect).setClickable(true);
                contentView.findViewById(R.id.filterDateStartDelete).setClickable(true);
                contentView.findViewById(R.id.filterDateEndSelect).setClickable(true);
                contentView.findViewById(R.id.filterDateEndDelete).setClickable(true);
            }
            else {
                ((RadioControl)contentView.findViewById(R.id.filterDateBetween)).setChecked(false);

                contentView.findViewById(R.id.filterDateStartSelect).setClickable(false);
                contentView.findViewById(R.id.filterDateStartDelete).setClickable(false);
                contentView.findViewById(R.id.filterDateEndSelect).setClickable(false);
                contentView.findViewById(R.id.filterDateEndDelete).setClickable(false);

                colorBetween = ThemeUtils.instance().getColorAttribute(contentView.getContext(), R.attr.color_frontweak);
            }

            ((TextView)contentView.findViewById(R.id.filterDateStartTitle)).setTextColor(colorBetween);
            ((ImageView)contentView.findViewById(R.id.filterDateStartDelete)).setColorFilter(colorBetween);

            ((TextView)contentView.findViewById(R.id.filterDateEndTitle)).setTextColor(colorBetween);
            ((ImageView)contentView.findViewById(R.id.filterDateEndDelete)).setColorFilter(colorBetween);

            // A value of 0 means no bound and is shown as empty text instead of a formatted date.
            if (mFilterData.mDateStart == 0) {
                ((TextView)contentView.findViewById(R.id.filterDateStartSelect)).setText("");
            }
            else {
                ((TextView)contentView.findViewById(R.id.filterDateStartSelect)).setText(DateTimeUtil.getDateFormat(mFilterData.mDateStart, false));
            }

            if (mFilterData.mDateEnd == 0) {
                ((TextView)contentView.findViewById(R.id.filterDateEndSelect)).setText("");
            }
            else {
                ((TextView)contentView.findViewById(R.id.filterDateEndSelect)).setText(DateTimeUtil.getDateFormat(mFilterData.mDateEnd, false));
            }
        }
    }

    /**
     * Shows or hides the direction section; when shown, the codes are 0 none (header button), 1
     * incoming, 2 outgoing and 3 missed.
     */
    private void createDirectionContainer(final View contentView) {
        if (contentView != null && mFilterData != null) {
            // The statistics factory turns this off, so its dialog has no direction controls at
            // all.
            if (mShowDirection == false) {
                contentView.findViewById(R.id.filterDirectionContainer).setVisibility(View.GONE);
            }
            else {
                contentView.findViewById(R.id.filterDirectionContainer).setVisibility(View.VISIBLE);

                ((SectionHeader) contentView.findViewById(R.id.filterHeaderDirection)).setOnHeaderListener(new SectionHeader.OnHeaderListener() {
                    @Override
                    public void onButtonClick(final View view) {
                        // The header button clears the direction filter, which unchecks all three
                        // radios.
                        mFilterData.mDirectionCriteria = 0;
                        updateDirectionContainer(contentView);
                    }
                });

                contentView.findViewById(R.id.filterDirectionIncoming).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mFilterData.mDirectionCriteria = 1;
                        updateDirectionContainer(contentView);
                    }
                });

                contentView.findViewById(R.id.filterDirectionOutgoing).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mFilterData.mDirectionCriteria = 2;
                        updateDirectionContainer(contentView);
                    }
                });

                contentView.findViewById(R.id.filterDirectionMissed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mFilterData.mDirectionCriteria = 3;
                        updateDirectionContainer(contentView);
                    }
                });

                // Initial paint of the direction radios from the current data.
                updateDirectionContainer(contentView);
            }
        }
    }

    /**
     * Checks only the radio matching mDirectionCriteria, so code 0 leaves all unchecked. The
     * method is skipped entirely while the section is hidden.
     */
    private void updateDirectionContainer(final View contentView) {
        if (contentView != null && mFilterData != null && mShowDirection) {
            ((RadioControl) contentView.findViewById(R.id.filterDirectionIncoming)).setChecked(mFilterData.mDirectionCriteria == 1);
            ((RadioControl) contentView.findViewById(R.id.filterDirectionOutgoing)).setChecked(mFilterData.mDirectionCriteria == 2);
            ((RadioControl) contentView.findViewById(R.id.filterDirectionMissed)).setChecked(mFilterData.mDirectionCriteria == 3);
        }
    }

    /**
     * Same pattern for the type section, with codes 0 none (header button), 1 call and 2 SMS.
     */
    private void createTypeContainer(final View contentView) {
        if (contentView != null && mFilterData != null) {
            if (mShowType == false) {
                contentView.findViewById(R.id.filterTypeContainer).setVisibility(View.GONE);
            }
            else {
                contentView.findViewById(R.id.filterTypeContainer).setVisibility(View.VISIBLE);

                ((SectionHeader) contentView.findViewById(R.id.filterHeaderType)).setOnHeaderListener(new SectionHeader.OnHeaderListener() {
                    @Override
                    public void onButtonClick(final View view) {
                        // The header button clears the type filter.
                        mFilterData.mTypeCriteria = 0;
                        updateTypeContainer(contentView);
                    }
                });

                contentView.findViewById(R.id.filterTypeCall).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mFilterData.mTypeCriteria = 1;
                        updateTypeContainer(contentView);
                    }
                });

                contentView.findViewById(R.id.filterTypeSms).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        mFilterData.mTypeCriteria = 2;
                        updateTypeContainer(contentView);
                    }
                });

                // Initial paint of the type radios from the current data.
                updateTypeContainer(contentView);
            }
        }
    }

    /**
     * Checks only the radio matching mTypeCriteria, so code 0 leaves both unchecked. Like the
     * direction update, it does nothing while the section is hidden.
     */
    private void updateTypeContainer(final View contentView) {
        if (contentView != null && mFilterData != null && mShowType) {
            ((RadioControl) contentView.findViewById(R.id.filterTypeCall)).setChecked(mFilterData.mTypeCriteria == 1);
            ((RadioControl) contentView.findViewById(R.id.filterTypeSms)).setChecked(mFilterData.mTypeCriteria == 2);
        }
    }
}
