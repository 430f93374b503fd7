/*
 * Shows a single-choice list built from (id, text) pairs added before the view is created, and
 * returns the chosen id. onCreateView turns each pair into a RadioControl and pre-checks the one
 * whose id equals mSelectedOptionId. A click stores that id, unchecks the sibling controls and
 * calls onOptionSelected, which dismisses the dialog and passes the id to the listener. Static
 * factories fill in the title, options and starting selection, some of it from preferences.
 * SortByDlg and DefaultStorageOptionsDlg change what a click does by overriding onOptionSelected.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.backup.BackupStorageInfo;
import com.elvefen.calllog.backup.DataStorageUtil;
import com.elvefen.calllog.controls.RadioControl;

import java.util.ArrayList;

public class OptionsDlg extends DialogBase
{
	public static final int ExportCSV					= 1;
	public static final int ExportXML					= 2;

	private OnOptionsDlgResultListener	 			mListener;
	/**
	 * List order is display order; onCreateView reads it once, so options added after the view
	 * exists do not appear.
	 */
	protected final ArrayList<Pair<Integer, String>> mOptions		= new ArrayList<Pair<Integer, String>>();
	/**
	 * -1 means nothing is pre-checked, unless an option itself uses id -1, as in
	 * newSelectedTabDlg.
	 */
	protected int									mSelectedOptionId 	= -1;
	/**
	 * When true, option text goes through setMultiLineText instead of setText;
	 * DefaultStorageOptionsDlg turns it on.
	 */
	protected boolean								mUseMultiline		= false;

	public interface OnOptionsDlgResultListener
	{
		void onOptionSelected(int mOptionId);
	}

	public OptionsDlg() 
	{ }


	public void setOnOptionsDlgResultListener(OnOptionsDlgResultListener listener)
	{
		mListener = listener;
	}

	public void setSelecteOptionId(int selectedOptionId)
	{
		mSelectedOptionId = selectedOptionId;
	}

	public int getSelecteOptionId()
	{
		return mSelectedOptionId;
	}

	public void addOption(int optionId, String optionText)
	{
		mOptions.add(new Pair<Integer, String>(optionId, optionText));
	}

	public void addOption(int optionId, int optionTextResId)
	{
		// The resource text is resolved when the option is added, not when the view is built.
		mOptions.add(new Pair<Integer, String> (optionId, AppContext.getResString(optionTextResId)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		View view = createView(inflater, container);

		final LinearLayout contentView = getContentView(view);

		for(final Pair<Integer, String> option : mOptions)
		{
			// Null entries are skipped, so they produce no control and can never be selected.
			if(option == null) { continue; }

			final RadioControl radioControl = new RadioControl(inflater.getContext());
			radioControl.setButtonRight();
			radioControl.showDivider();
			radioControl.setTextColor(R.attr.color_frontmedium);
			radioControl.setPadding(AppContext.getResDimension(R.dimen.margin_medium), 0, AppContext.getResDimension(R.dimen.margin_medium), 0);
			radioControl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppContext.getResDimension(R.dimen.size_medium)));

			if(mUseMultiline)
			{
				radioControl.setMultiLineText(option.second);
			}
			else
			{
				radioControl.setText(option.second);
			}

			// Unboxes option.first and compares it as an int, so any option with a matching id is
			// checked; duplicate ids would check several controls.
			if(mSelectedOptionId == option.first)
			{
				radioControl.setChecked(true);
			}

			radioControl.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The id is stored before onOptionSelected runs, so overrides and the listener
					// read the newly clicked value.
					mSelectedOptionId = option.first;
					radioControl.uncheckOthers(contentView);
					onOptionSelected();
				}
			});

			contentView.addView(radioControl);
		}

		return view;
	}

	/**
	 * Dismisses the dialog first, then notifies the listener with mSelectedOptionId if one is set;
	 * subclasses override this to add work or to keep the dialog open.
	 */
	protected void onOptionSelected()
	{
		getDialog().dismiss();
		
		if(mListener != null)
		{
			mListener.onOptionSelected(mSelectedOptionId);
		}
	}

	public static OptionsDlg newGroupByDlg(int groupby)
	{
		OptionsDlg dlg = new OptionsDlg();
		dlg.setTitle(R.string.groupby_title);
		dlg.setNegativeText(R.string.dialog_cancel);
		dlg.addOption(0, R.string.by_date);
		dlg.addOption(1, R.string.by_contact);
		dlg.addOption(2, R.string.by_direction);
		dlg.addOption(3, R.string.by_none);

		dlg.setSelecteOptionId(groupby);
		return dlg;
	}

	/**
	 * Selected tab dialog
	 * @return	Options dialog
	 */
	public static OptionsDlg newSelectedTabDlg()
	{
		OptionsDlg dlg = new OptionsDlg();
		dlg.setTitle(R.string.setting_selecttab_name);
		dlg.setNegativeText(R.string.dialog_cancel);
		// Id -1 is a real option here, so a stored value of -1 checks this entry rather than
		// leaving nothing checked.
		dlg.addOption(-1, R.string.tab_main_lastopened);
		dlg.addOption(13, R.string.tab_main_log);
		dlg.addOption(10, R.string.tab_main_dialer);
		dlg.addOption(11, R.string.tab_main_contact);
		dlg.addOption(12, R.string.tab_main_favorite);

		// With no stored preference the selection falls back to id 13.
		int selectedId = AppPrefereces.getIntPref("pref.view.tabsetting", 13);
		dlg.setSelecteOptionId(selectedId);

		return dlg;
	}

	/**
	 * Selected date format dialog
	 * @return	Options dialog
	 */
	public static OptionsDlg newDateFormatDlg()
	{
		OptionsDlg dlg = new OptionsDlg();
		dlg.setTitle(R.string.setting_dateformat_name);
		dlg.setNegativeText(R.string.dialog_cancel);

		// Ids are the stored values and are not in display order; for example, id 5 is shown
		// third.
		dlg.addOption(0, R.string.setting_dateformat_default);
		dlg.addOption(1, R.string.dateformat_mmddyyyy_backspace);
		dlg.addOption(5, R.string.dateformat_mmddyyyy_minus);
		dlg.addOption(2, R.string.dateformat_ddmmyyyy_backspace);
		dlg.addOption(6, R.string.dateformat_ddmmyyyy_minus);
		dlg.addOption(3, R.string.dateformat_mmdd_backspace);
		dlg.addOption(7, R.string.dateformat_mmdd_minus);
		dlg.addOption(4, R.string.dateformat_ddmm_backspace);
		dlg.addOption(8, R.string.dateformat_ddmm_minus);

		int selectedId = AppPrefereces.getIntPref("pref.view.dateformat", 0);
		dlg.setSelecteOptionId(selectedId);

		return dlg;
	}

	/**
	 * Each click only records the choice, because onOptionSelected does nothing here and the
	 * dialog stays open. The caller reads the result through getSortBy, passing a sort direction.
	 */
	public static final class SortByDlg extends OptionsDlg
	{
		public static final int SORT_DATE 			= 1;
		public static final int SORT_CONTACT		= 2;
		public static final int SORT_DIRECTION 		= 3;
		public static final int SORT_DURATION  		= 4;

		public SortByDlg()
		{
			setTitle(R.string.sortby_title);
			setPositiveText(R.string.sortby_desc);
			setNeutralText(R.string.sortby_asc);

			addOption(SORT_DATE, R.string.by_date);
			addOption(SORT_CONTACT, R.string.by_contact);
			addOption(SORT_DIRECTION, R.string.by_direction);
			addOption(SORT_DURATION, R.string.by_duration);
		}

		@Override
		protected void onOptionSelected()
		{ }
		
		/**
		 * Maps each pair of sort codes to one field: 0 or 1 selects date, 2 or 3 contact, 4 or 5
		 * direction, and 6 or 7 duration. Any other code leaves the current selection unchanged.
		 */
		public void setSortBy(int sortCode)
		{
			switch (sortCode)
			{
				case 0:
				case 1:
					setSelecteOptionId(SORT_DATE);
					break;
				case 2:
				case 3:
					setSelecteOptionId(SORT_CONTACT);
					break;
				case 4:
				case 5:
					setSelecteOptionId(SORT_DIRECTION);
					break;
				case 6:
				case 7:
					setSelecteOptionId(SORT_DURATION);
					break;
			}
		}

		// Each sort field maps to a pair of sort codes; the dialog result picks the one of the pair
		public int getSortBy(int sortType)
		{
			// Stays 0 when no known option is selected. For example, with contact selected,
			// sortType 1 gives 2 and any other sortType gives 3.
			int sortBy = 0;

			switch (mSelectedOptionId)
			{
				case SORT_DATE: sortBy = sortType == 1 ? 0 : 1 ; break;
				case SORT_CONTACT: sortBy = sortType == 1 ? 2 : 3 ; break;
				case SORT_DIRECTION: sortBy = sortType == 1 ? 4 : 5 ; break;
				case SORT_DURATION: sortBy = sortType == 1 ? 6 : 7 ; break;
			}

			return sortBy;
		}
	}
	
	/**
	 * Select export file format
	 * @return	Options dialog with export file format options
	 */
	public static OptionsDlg newExportDlg()
	{
		OptionsDlg dlg = new OptionsDlg();

		dlg.setTitle(R.string.exportformat_title);
		dlg.setNegativeText(R.string.dialog_cancel);
		dlg.addOption(ExportCSV, R.string.exportformat_csv);
		dlg.addOption(ExportXML, R.string.exportformat_xml);
		dlg.setSelecteOptionId(ExportCSV);

		return dlg;
	}

	/**
	 * Option ids are indices into mAllStorage. The constructor pre-checks the storage whose
	 * location matches the default storage, ignoring case; if several match the last one wins, and
	 * if none match index 0 is used.
	 */
	public static class DefaultStorageOptionsDlg extends OptionsDlg
	{
		protected ArrayList<BackupStorageInfo> mAllStorage;

		public DefaultStorageOptionsDlg()
		{
			mUseMultiline = true;
			mAllStorage = DataStorageUtil.getAllStorageInfo(true);
			String defaultStorage = DataStorageUtil.getDefaultStorage().mLocation;
			int selectedStorage = 0;

			for(int i = 0; i < mAllStorage.size(); i++)
			{
				addOption(i, mAllStorage.get(i).mDisplayName);

				if(defaultStorage.equalsIgnoreCase(mAllStorage.get(i).mLocation))
				{
					selectedStorage = i;
				}
			}

			setSelecteOptionId(selectedStorage);
		}

		@Override
		protected void onOptionSelected()
		{
			// An id outside the list returns without dismissing the dialog or notifying the
			// listener.
			if(mSelectedOptionId < 0 || mSelectedOptionId >= mAllStorage.size())
			{ return; }

			BackupStorageInfo storage = mAllStorage.get(mSelectedOptionId);
			// Saves the new default before the base class dismisses the dialog and notifies the
			// listener.
			DataStorageUtil.setDefaultStorage(storage.mStorageType, storage.mFilePath);

			super.onOptionSelected();
		}
	}
}
