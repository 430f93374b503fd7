/*
 * Call log screen that switches between three action bars (log, search and edit) and routes their
 * clicks, popup menu picks and dialog results into the list operations inherited from
 * CallLogListFragment. mActionBarMode picks the visible bar, and mPrevActionBarMode holds one step
 * of history. Back returns to that mode and then resets the history to NONE. Search text feeds
 * setFilterText, and edit mode turns on item checking and the selected-count label. The filter,
 * select, group-by and sort-by dialogs write their results back through the parent's setters,
 * which rebuild the list only when a value changes.
 */
package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.controls.SearchWidget;
import com.elvefen.calllog.data.FilterData;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.FilterDlg;
import com.elvefen.calllog.dialog.OptionsDlg;

public class CallLogFragment extends CallLogListFragment implements ActionBarCustom.OnActionBarListener, SearchWidget.OnActionSerachListener {

	/**
	 * Which of the three bars is shown; updateActionBarVisibility makes exactly one of them
	 * VISIBLE for each value.
	 */
	private static final class ActionBarMode {
		private static final int NONE = 0;
		private static final int SEARCH = 1;
		private static final int EDIT = 2;
	}

	/**
	 * Ids for bar items. The literals 1 (back) and 2 (menu) in onActionBarItemClick sit outside
	 * this range.
	 */
	private static final class ActionBarItems {
		public static final int SEARCH = 10;
		public static final int EDIT = 11;
		public static final int FILTER = 12;
		public static final int VIEW = 13;
		public static final int DELETE = 14;
	}

	private int mActionBarMode = ActionBarMode.NONE;
	/**
	 * One level of mode history, restored and then reset by onBackActionMode.
	 */
	private int mPrevActionBarMode = ActionBarMode.NONE;

	private ActionBarCustom mActionBarLog;
	private ActionBarCustom mActionBarSearch;
	private ActionBarCustom mActionBarEdit;

	private TextView mTextSelected;
	private SearchWidget mSearchWidget;
	/**
	 * Last state sent to the filter icon, so updateFilterIcon recolors only when the state flips.
	 */
	private boolean mHasFilter = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_calllog, container, false);
		mHasFilter = false;

		// create actionbar
		mActionBarLog = (ActionBarCustom) view.findViewById(R.id.actionBarLog);
		// move some of main menu to content
		mActionBarLog.addContentItem(ActionBarItems.SEARCH, R.drawable.ic_search, R.string.title_search);
		// Content items SEARCH, EDIT, FILTER and VIEW map to the cases of the same name in
		// onActionBarItemClick.
		mActionBarLog.addContentItem(ActionBarItems.EDIT, R.drawable.ic_edit, R.string.title_edit);
		mActionBarLog.addContentItem(ActionBarItems.FILTER, R.drawable.ic_filter, R.string.title_filter);
		mActionBarLog.addContentItem(ActionBarItems.VIEW, R.drawable.ic_view, R.string.title_view);
		// 2 = menu item
		mActionBarLog.addRightItem(2, R.drawable.ic_menu, R.string.title_menu);
		mActionBarLog.setOnActionBarListener(this);

		// create search bar
		mActionBarSearch = (ActionBarCustom) view.findViewById(R.id.actionBarSearch);
		// The search and edit bars repeat item 2, so the menu button exists in every mode; the
		// popup it opens depends on mActionBarMode.
		mActionBarSearch.addRightItem(2, R.drawable.ic_menu, 0);
		mActionBarSearch.setOnActionBarListener(this);
		// add search widget
		mSearchWidget = mActionBarSearch.addSearchWidget();
		mSearchWidget.setQueryHint(R.string.query_hint_contact_number);
		mSearchWidget.setOnActionSerachListener(this);

		// create edit bar
		mActionBarEdit = (ActionBarCustom) view.findViewById(R.id.actionBarEdit);
		// Label for the checked count, filled in by updateCheckItems.
		mTextSelected = mActionBarEdit.addTextWidget();
		mActionBarEdit.addRightItem(ActionBarItems.DELETE, R.drawable.ic_delete, 0);
		mActionBarEdit.addRightItem(2, R.drawable.ic_menu, 0);
		mActionBarEdit.setOnActionBarListener(this);

		// mActionBarMode is not reset here, so a fragment rebuilt in SEARCH mode reads the filter
		// text from the adapter created by this call.
		initializeListView(inflater, view);

		updateActionBarVisibility();
		// Only notifies mStatus of a type 1 request and ignores its answer, which leaves the
		// actual log load to refreshData once mStatus reports the type as pending.
		mStatus.onDataRefresh(1);
		return view;
	}

	private void updateActionBarVisibility() {
		switch (mActionBarMode) {
		case ActionBarMode.NONE:
			mActionBarLog.setVisibility(View.VISIBLE);
			mActionBarSearch.setVisibility(View.GONE);
			mActionBarEdit.setVisibility(View.GONE);
			break;
		case ActionBarMode.SEARCH:
			mActionBarSearch.setVisibility(View.VISIBLE);
			mActionBarLog.setVisibility(View.GONE);
			mActionBarEdit.setVisibility(View.GONE);

			// Entering search preloads the current filter text so the widget matches the filtered
			// list.
			mSearchWidget.setSearch(getFilterText());
			mSearchWidget.showKeyboard();
			break;
		case ActionBarMode.EDIT:
			mActionBarLog.setVisibility(View.GONE);
			mActionBarSearch.setVisibility(View.GONE);
			mActionBarEdit.setVisibility(View.VISIBLE);
			break;
		}
	}

	//OnActionBarListener
	@Override
	public boolean onActionBarItemClick(int itemId, View actionView) {
		boolean handled = true;

		switch (itemId) {
		case 1: // back item
			onBackActionMode();
			break;
		case ActionBarItems.SEARCH:
			// Remembers the mode being left so back can return to it; from NONE this stores NONE.
			mPrevActionBarMode = mActionBarMode;
			mActionBarMode = ActionBarMode.SEARCH;
			updateActionBarVisibility();
			break;
		case ActionBarItems.EDIT:
			mPrevActionBarMode = mActionBarMode;
			mActionBarMode = ActionBarMode.EDIT;
			updateActionBarVisibility();
			// setEditMode runs after the bar switch; it redraws the list and updates
			// mTextSelected.
			setEditMode(true);
			break;
		case ActionBarItems.FILTER:
			showFilterDialog();
			break;
		case ActionBarItems.VIEW:
			// The popup is built with the current group and sort values.
			getBaseActivity().showPopupMenu(PopupMenuView.newPopupLogView(getBaseActivity(), getGroupBy(), getSortBy()), actionView, this);
			break;
		case ActionBarItems.DELETE:
			// Deletes the ids currently checked in the data set.
			CustomActions.actionDeleteLogs(getBaseActivity(), getCheckItems(), true);
			break;
		case 2: // menu item
			// Item 2 exists on all three bars, so the popup chosen follows the current mode.
			switch (mActionBarMode) {
			case ActionBarMode.SEARCH:
				getBaseActivity().showPopupMenu(PopupMenuView.newPopupLogSearch(getBaseActivity()), actionView, this);
				break;
			case ActionBarMode.EDIT:
				getBaseActivity().showPopupMenu(PopupMenuView.newPopupLogEdit(getBaseActivity()), actionView, this);
				break;
			default:
				getBaseActivity().showPopupMenu(PopupMenuView.newPopupLogMain(getBaseActivity()), actionView, this);
				break;
			}
			break;
		default:
			// Unknown ids return false.
			handled = false;
			break;	
		}

		return handled;
	}

	@Override
	public boolean onMenuItemClick(int itemMenuId, View anchorView) {
		boolean handled = true;

		// first try calllog list view
		if (!super.onMenuItemClick(itemMenuId, anchorView)) {
			// not handled, try here 
			switch (itemMenuId) {
			// Does the same as the EDIT bar item but also hides the keyboard, because this entry
			// can be picked from the search bar's menu while typing.
			case 5: // edit on
				mPrevActionBarMode = mActionBarMode;
				mActionBarMode = ActionBarMode.EDIT;
				mSearchWidget.hideKeyboard();
				updateActionBarVisibility();
				setEditMode(true);
				break;
			// Check-all and clear-checks redraw the list and update the count label through the
			// parent.
			case 13: // check all
				setCheckAll();
				break;
			case 14: // clear checks
				resetCheckItems();
				break;
			case 15: // select
				showSelectDialog();
				break;
			case 6: // filter
				showFilterDialog();
				break;
			case 7: // view
				getBaseActivity().showPopupMenu(PopupMenuView.newPopupLogView(getBaseActivity(), getGroupBy(), getSortBy()), anchorView, this);
				break;
			case 10: // expand all
				expandCollapseAll(true);
				break;
			case 11: // collapse all
				expandCollapseAll(false);
				break;
			case 8: // group by
				showGroupByDialog();
				break;
			case 9: // sort by
				showSortByDialog();
				break;
			default:
				handled = false;
				break;	
			}
		}
		return handled;
	}

	@Override
	public PopupMenuView getOptionsMenu() {
		return PopupMenuView.newPopupLogMain(getBaseActivity());
	}

	/**
	 * Leaving SEARCH clears the filter, and leaving EDIT clears the checks. Example: NONE to
	 * SEARCH, then menu 5 sets prev=SEARCH and mode=EDIT. The first back clears the checks and
	 * restores SEARCH with prev=NONE, keeping the filter. A second back clears the filter and
	 * returns to NONE.
	 */
	private void onBackActionMode() {
		if (mActionBarMode == ActionBarMode.SEARCH) {
			mSearchWidget.hideKeyboard();
			setFilterText("");
		}

		if (mActionBarMode == ActionBarMode.EDIT) {
			setEditMode(false);
		}

		mActionBarMode = mPrevActionBarMode;
		mPrevActionBarMode = ActionBarMode.NONE;
		updateActionBarVisibility();
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;
		// Consumes back only while the search or edit bar is shown; in NONE mode it returns false.
		if (mActionBarMode != ActionBarMode.NONE) {
			onBackActionMode();
			handled = true;
		}
		return handled;
	}

	// OnActionSerachListener
	@Override
	public void onSearch(final String queryText) {
		// Each query goes to setFilterText, which rebuilds only on a case-insensitive change.
		setFilterText(queryText);
	}

	@Override
	protected void updateCheckItems() {
		if (mTextSelected != null) {
			// Count followed by a resource suffix; three checked items give "3" plus that string.
			mTextSelected.setText(String.valueOf(getCheckItemsCount()) + AppContext.getResString(R.string.actionbar_delete_selected));
		}
	}

	@Override
	protected void updateFilterIcon(boolean enabled) {
		// The null check covers calls made before onCreateView, and comparing with mHasFilter
		// skips recoloring when nothing changed.
		if ((mActionBarLog != null) && (mHasFilter != enabled)) {
			mHasFilter = enabled;
			if (mHasFilter) {
				mActionBarLog.updateBarItemColor(mActionBarLog.getContentContiner(), ActionBarItems.FILTER, R.attr.color_main);
			}
			else {
				mActionBarLog.updateBarItemColor(mActionBarLog.getContentContiner(), ActionBarItems.FILTER, R.attr.color_frontmedium);
			}
		}
	}

	protected void showFilterDialog() {
		// The dialog starts from the current filter data.
		final FilterDlg dialog = FilterDlg.newLogFilterInstance(getFilterData());
		dialog.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
			@Override
			public boolean onDialogResult(int resultId) {
				boolean handled = true;

				// 1 = ok, 0 = reset to default
				if (resultId == 1) {
					setFilterData(dialog.getFilterData());
				}
				else if (resultId == 0) {
					// Reset applies a fresh FilterData; setFilterData rebuilds only if it differs
					// from the current one.
					setFilterData(new FilterData());
				}
				else {
					// Any other result is reported unhandled.
					handled = false;
				}
				return handled;
			}
		});
		showDialog(dialog);
	}

	protected void showSelectDialog() {
		final FilterDlg dialog = FilterDlg.newLogSelectInstance();
		dialog.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
			@Override
			public boolean onDialogResult(int resultId) {
				boolean handled = true;
				if (resultId == 1) {
					// The select dialog reuses the filter form to check matching items instead of
					// narrowing the list.
					setCheckFilter(dialog.getFilterData());
				}
				else {
					handled = false;
				}
				return handled;
			}
		});
		showDialog(dialog);
	}

	protected void showGroupByDialog() {
		final OptionsDlg dialog = OptionsDlg.newGroupByDlg(getGroupBy());
		dialog.setOnOptionsDlgResultListener(new OptionsDlg.OnOptionsDlgResultListener() {
			@Override
			public void onOptionSelected(int optionId) {
				// setGroupBy ignores an unchanged value, so picking the current option does
				// nothing.
				setGroupBy(optionId);
			}
		});
		showDialog(dialog);
	}

	protected void showSortByDialog() {
		final OptionsDlg.SortByDlg dialog = new OptionsDlg.SortByDlg();
		dialog.setSortBy(getSortBy());
		dialog.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
			@Override
			public boolean onDialogResult(int resultId) {
				// resultId is passed to the dialog to map the pressed button to a sort value, and
				// every result is reported handled.
				setSortBy(dialog.getSortBy(resultId));
				return true;
			}
		});
		showDialog(dialog);
	}

}
