/*
 * Lists the logs stored by DBManager as auto-deleted, with search filtering and multi-select
 * deletion. Three action bars share the screen, and only the one for the current mode (NONE,
 * SEARCH or EDIT) is visible; mActionBarMode and mPrevActionBarMode form a one-step history that
 * back walks. The adapter owns the filter text, the edit flag and the checked ids, and every
 * change to them is followed by refreshView and, for selections, updateCheckItems to rewrite the
 * selected-count text. Data reloads arrive through refreshData as type 2 refreshes.
 */
package com.elvefen.calllog.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.adapter.AutoDeleteListAdapter;
import com.elvefen.calllog.autodelete.DBManager;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.controls.SearchWidget;
import com.elvefen.calllog.data.LogInfo;

import java.util.Collection;
import java.util.HashSet;

public class AutoDeleteListActivity extends BaseActivity implements ActionBarCustom.OnActionBarListener,
        SearchWidget.OnActionSerachListener {

    protected ListView                    mListView       = null;
    protected AutoDeleteListAdapter       mAdapter        = null;
    protected IActionListener             mActionListener = null;
    private ActionBarCustom               mActionBarLog;
    private ActionBarCustom               mActionBarSearch;
    private ActionBarCustom               mActionBarEdit;
    private SearchWidget                  mSearchWidget;
    private TextView                      mTextSelected;

    /**
     * Only one previous mode is kept, and leaving a mode resets it to NONE, so back never goes
     * more than two steps.
     */
    private int                           mActionBarMode      = ActionBarMode.NONE;
    private int                           mPrevActionBarMode  = ActionBarMode.NONE;

    private static final class ActionBarItems {
        public static final int SEARCH  = 10;
        public static final int EDIT    = 11;
        public static final int DELETE  = 14;
    }

    private static final class ActionBarMode {
        private static final int NONE = 0;
        private static final int SEARCH = 1;
        private static final int EDIT = 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autodelete_list);

        initializeListView();

        mActionBarLog = (ActionBarCustom) findViewById(R.id.actionBarAutoDeleteLog);
        mActionBarLog.addRightItem(ActionBarItems.SEARCH, R.drawable.ic_search, R.string.title_search);
        mActionBarLog.addRightItem(ActionBarItems.EDIT, R.drawable.ic_edit, R.string.title_edit);
        mActionBarLog.setOnActionBarListener(this);

        mActionBarSearch = (ActionBarCustom) findViewById(R.id.actionBarAutoDeleteSearch);
        // Item id 2 is the menu button on both the search and edit bars; onActionBarItemClick
        // builds a different menu for each mode.
        mActionBarSearch.addRightItem(2, R.drawable.ic_menu, 0);
        mActionBarSearch.setOnActionBarListener(this);
        mSearchWidget = mActionBarSearch.addSearchWidget();
        mSearchWidget.setQueryHint(R.string.query_hint_contact_number);
        mSearchWidget.setOnActionSerachListener(this);

        mActionBarEdit = (ActionBarCustom) findViewById(R.id.actionBarAutoDeleteEdit);
        mTextSelected = mActionBarEdit.addTextWidget();
        mActionBarEdit.addRightItem(ActionBarItems.DELETE, R.drawable.ic_delete, 0);
        mActionBarEdit.addRightItem(2, R.drawable.ic_menu, 0);
        mActionBarEdit.setOnActionBarListener(this);

        updateActionBarVisibility();

        // refreshData below maps type 2 to refreshLogData, so this request triggers the first load
        // of the list.
        mStatus.setRegisterForRefresh(1, false);
        mStatus.setRegisterForRefresh(2, true);
        mStatus.onDataRefresh(2);
    }

    protected void initializeListView() {
        // Each toggle redraws the rows and rewrites the selected count.
        mActionListener = new IActionListener(this, 3, 6, 0) {
            @Override
            public boolean onItemCheck(int idCheckedItem) {
                if (mAdapter != null) {
                    mAdapter.toggleCheck(idCheckedItem);
                }
                refreshView();
                updateCheckItems();
                return true;
            }
        };
        mAdapter = new AutoDeleteListAdapter(getLayoutInflater(), mActionListener);
        mListView = (ListView) findViewById(R.id.listAutoDeleteResult);
        mListView.setAdapter(mAdapter);
        // The adapter also listens for scroll events on the list.
        mListView.setOnScrollListener(mAdapter);
    }

    protected final void refreshLogData() {
        Collection<LogInfo> logs = DBManager.instance().getAutoDeleteLogs();
        // The no-items placeholder is shown exactly when DBManager returns zero logs, and hidden
        // otherwise.
        findViewById(R.id.autoDeleteNoItems).setVisibility(logs.size() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.updateResult(logs);
        // The selected count is only updated in edit mode, where checks can exist.
        if (mAdapter.getEditMode()) {
            updateCheckItems();
        }
        refreshView();
    }

    @Override
    protected void refreshData(int typeOfRefresh) {
        // Nothing happens unless mStatus reports the type as pending; types other than 2 and 0 are
        // just marked done.
        if (mStatus.isRefresh(typeOfRefresh)) {
            switch (typeOfRefresh) {
                case 2:
                    refreshLogData();
                    break;
                case 0:
                    refreshView();
                    break;
            }
            mStatus.refreshDone(typeOfRefresh);
        }
    }

    @Override
    public final void refreshView() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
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
                // Entering search puts the adapter's current filter back into the widget, so
                // returning from edit keeps the query visible.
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

    @Override
    public boolean onActionBarItemClick(int itemBarId, View actionBar) {
        boolean isHandled = true;
        switch (itemBarId) {
            case 1: // back
                onBackActionMode();
                break;
            case ActionBarItems.SEARCH:
                // Each mode switch records the mode it leaves. From NONE, search gives mode SEARCH
                // with previous NONE; menu item 5 then gives EDIT with previous SEARCH, so back
                // returns to search with the filter still set.
                mPrevActionBarMode = mActionBarMode;
                mActionBarMode = ActionBarMode.SEARCH;
                updateActionBarVisibility();
                break;
            case ActionBarItems.EDIT:
                mPrevActionBarMode = mActionBarMode;
                mActionBarMode = ActionBarMode.EDIT;
                updateActionBarVisibility();
                setEditMode(true);
                break;
            case ActionBarItems.DELETE:
                // Deletes the checked ids; with no adapter an empty set is passed.
                CustomActions.actionAutoDelete_DeleteLogs(this, getCheckItems(), true);
                break;
            case 2: // menu
                PopupMenuView menu = new PopupMenuView(this);
                // In NONE mode no menu is built, and that bar has no item 2 anyway.
                switch (mActionBarMode) {
                    case ActionBarMode.EDIT:
                        menu.addMenuItem(13);
                        menu.addMenuItem(14);
                        showPopupMenu(menu, actionBar, this);
                        break;
                    case ActionBarMode.SEARCH:
                        menu.addMenuItem(5);
                        showPopupMenu(menu, actionBar, this);
                        break;
                }
                break;
            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    @Override
    public boolean onMenuItemClick(int itemMenuId, View ancorRight) {
        boolean isHandled = true;
        // The base class gets the first chance at the item; only ids it does not handle reach this
        // switch.
        if (!super.onMenuItemClick(itemMenuId, ancorRight)) {
            switch (itemMenuId) {
                case 5: // switch from search to edit mode
                    mPrevActionBarMode = mActionBarMode;
                    mActionBarMode = ActionBarMode.EDIT;
                    mSearchWidget.hideKeyboard();
                    updateActionBarVisibility();
                    setEditMode(true);
                    break;
                case 13:
                    setCheckAll();
                    break;
                case 14:
                    resetCheckItems();
                    break;
                default:
                    isHandled = false;
                    break;
            }
        }

        return isHandled;
    }

    /**
     * Leaving SEARCH clears the filter, which reloads the list, and leaving EDIT clears the
     * checks; then the previous mode is restored. Tracing NONE to SEARCH to EDIT: the first back
     * gives SEARCH with previous NONE, and the second clears the filter and gives NONE.
     */
    private void onBackActionMode() {
        if (mActionBarMode == ActionBarMode.NONE) {
            finish();
        }
        else {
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
    }

    @Override
    public void onBackPressed() {
        // The system back key follows the same mode history as the action bar back and closes the
        // screen only from NONE.
        if (mActionBarMode == ActionBarMode.NONE) {
            super.onBackPressed();
        }
        else {
            onBackActionMode();
        }
    }

    @Override
    public void onSearch(String filter) {
        setFilterText(filter);
    }

    protected final void setFilterText(String filterText) {
        if (filterText == null)
            filterText = "";
        // A null filter becomes the empty string, and the comparison ignores case, so changing
        // "abc" to "ABC" does not reload.
        if (mAdapter != null && (getFilterText().compareToIgnoreCase(filterText) != 0)) {
            mAdapter.setFilterText(filterText);
            refreshLogData();
        }
    }

    protected final String getFilterText() {
        // Returns the empty string when there is no adapter or its filter is null, so callers can
        // compare without null checks.
        return mAdapter == null ? "" : mAdapter.getFilterText() == null ? "" : mAdapter.getFilterText();
    }

    protected void updateCheckItems() {
        if (mTextSelected != null) {
            // The count is placed in front of the resource text, so 3 checked rows give "3"
            // followed by that string.
            mTextSelected.setText(String.valueOf(getCheckItemsCount()) + AppContext.getResString(R.string.actionbar_delete_selected));
        }
    }

    protected void setEditMode(boolean isActive) {
        if (mAdapter != null) {
            mAdapter.setEditMode(isActive);
        }
        // Leaving edit mode clears every check, which also redraws; entering only redraws. The
        // count text is updated in both cases.
        if (!isActive) {
            resetCheckItems();
        }
        else {
            refreshView();
        }
        updateCheckItems();
    }

    protected int getCheckItemsCount() {
        return mAdapter != null ? mAdapter.getCheckCount() : 0;
    }

    protected HashSet<Integer> getCheckItems() {
        return mAdapter != null ? mAdapter.getCheckIds() : new HashSet<Integer>();
    }

    protected void resetCheckItems() {
        if (mAdapter != null) {
            mAdapter.clearCheck();
        }
        refreshView();
        updateCheckItems();
    }

    protected final void setCheckAll() {
        if (mAdapter != null) {
            mAdapter.setCheckAll();
        }
        refreshView();
        updateCheckItems();
    }
}
