/*
 * Abstract list fragment that shows call logs grouped in an ExpandableListView, backed by a
 * GroupDataSet held inside CallLogGroupListAdapter. Filter, group, sort and check changes update
 * the data set. refreshLogData then rebuilds it from LogManager's logs, and refreshView redraws
 * the adapter and the pinned header. The HeaderGroupView mirrors the group of the first visible
 * row, is updated on each scroll, and its clicks toggle or check that group. Subclasses supply
 * updateCheckItems and updateFilterIcon and must call initializeListView first, since most methods
 * dereference mAdapter or mGroupListView.
 */
package com.elvefen.calllog.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.adapter.CallLogGroupListAdapter;
import com.elvefen.calllog.controls.HeaderGroupView;
import com.elvefen.calllog.data.FilterData;
import com.elvefen.calllog.data.GroupDataSet;
import com.elvefen.calllog.data.GroupInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.HashSet;

public abstract class CallLogListFragment extends BaseFragment implements AbsListView.OnScrollListener {


	protected ExpandableListView mGroupListView = null;
	protected CallLogGroupListAdapter mAdapter = null;
	/**
	 * Hides BaseFragment's field of the same name; the listener created in initializeListView is
	 * stored in this one.
	 */
	protected IActionListener mActionListener = null;
	protected HeaderGroupView mHeaderGroupView = null;

	/**
	 * Keys of groups that were collapsed when saveState ran. Keys, not positions, are kept so a
	 * rebuild that moves groups still restores them.
	 */
	protected final HashSet<String> mCollapsedGroupsKey = new HashSet<String>();
	/**
	 * Flat row index saved by saveState and passed to setSelectionFromTop by restoreState.
	 */
	protected int mFirstVisibleItem = 0;

	protected void initializeListView(LayoutInflater inflater, View view) {
		mActionListener = new IActionListener(getBaseActivity(), 1, 0, 1) {
			@Override
			public boolean onSwipeClick(ActionData action) {
				// show contact details on swipe click
				getBaseActivity().startActivityContactDetails(action.mNumber);
				return true;
			}

			@Override
			public boolean onItemCheck(int id) {
				// check item
				getGroupDataSet().toggleCheck(id);
				// Each toggle redraws the list, then updates the subclass's count label.
				CallLogListFragment.this.refreshView();
				updateCheckItems();
				return true;
			}

			@Override
			public boolean onGroupCheck(int groupPossition) {
				// check group item
				getGroupDataSet().toggleGroupCheck(groupPossition);
				CallLogListFragment.this.refreshView();
				updateCheckItems();
				return true;
			}
		};

		// The adapter gets the same listener, so row swipes and checks reach the callbacks above.
		mAdapter = new CallLogGroupListAdapter(inflater, mActionListener);
		mGroupListView = (ExpandableListView) view.findViewById(R.id.groupListViewLog);
		mHeaderGroupView = (HeaderGroupView) view.findViewById(R.id.headerGroupView);

		// bind data
		mGroupListView.setAdapter(mAdapter);
		mGroupListView.setOnScrollListener(this);

		mHeaderGroupView.setOnHeaderGroupListener(new HeaderGroupView.OnHeaderGroupListener() {
			@Override
			public void onHeaderGroupClick(int groupPosition, View groupView) {
				// Tapping the pinned header expands or collapses its group.
				toggleExpandCollapse(groupPosition);	
			}
			@Override
			public void onHeaderGroupCheck(int groupPossition, View view) {
				// check group item
				getGroupDataSet().toggleGroupCheck(groupPossition);
				CallLogListFragment.this.refreshView();
				updateCheckItems();
			}
			@Override
			public void onHeaderGroupImageClick(LogInfo logInfo, View view) {
				if (mActionListener != null && logInfo != null) {
					mActionListener.onQuickAction(view, ActionData.fromLogInfo(logInfo));
				}
			}
		});
	}

	protected abstract void updateCheckItems();
	protected abstract void updateFilterIcon(boolean enabled);
	
	/**
	 * The data set lives in the adapter, so this throws if initializeListView has not run.
	 */
	protected final GroupDataSet getGroupDataSet() {
		return mAdapter.getDataSet();
	}

	@Override
	protected void refreshData(int type) {
		// Runs only while mStatus reports the type as pending. Type 0 redraws, and types 1 and 3
		// rebuild and keep position. Type 2 and other values are only marked done.
		if (mStatus.isRefresh(type)) {
			switch (type) {
			case 0:
				refreshView();
				break;
			case 1:
			case 3:
				refreshLogData(true);
				break;
			default:
				break;
			}
			mStatus.refreshDone(type);
		}
	}

	protected final void setFilterText(String query) {
		// Null is treated as empty so the comparison below cannot throw.
		query = (query == null) ? "" : query;

		GroupDataSet data = getGroupDataSet();
		// has it changed ?
		if (data.getFilterText().compareToIgnoreCase(query) != 0) {
			// Reached only on a case-insensitive change; going from "Bob" to "bob" skips the
			// rebuild.
			data.setFilterText(query);
			mAdapter.setFilterText(query);
			refreshLogData(false);
		}
	}

	protected final String getFilterText() {
		return getGroupDataSet().getFilterText();
	}

	protected final FilterData getFilterData() {
		return getGroupDataSet().getFilterData();
	}

	protected final void setFilterData(FilterData filterData) {
		if (filterData != null) {
			GroupDataSet data = getGroupDataSet();
			// Null input and an equal filter are ignored, which avoids a rebuild.
			if (data.getFilterData().isDifferent(filterData)) {
				data.setFilterData(filterData);
				refreshLogData(false);
			}
		}
	}

	protected final void setGroupBy(final int groupBy) {
		GroupDataSet data = getGroupDataSet();
		if (data.getGroupBy() != groupBy) {
			// expand mode 
			boolean hasExpanded = hasExpanded();

			// set group by
			getGroupDataSet().setGroupBy(groupBy);
			// Rebinding the adapter resets the list view's expansion state, so all groups are
			// expanded again only if any group was expanded before the change.
			refreshLogData(false);
			mGroupListView.setAdapter(mAdapter);

			if (hasExpanded) {
				expandCollapseAll(true); // expand all
			}
		}
	}

	protected final int getGroupBy() {
		return getGroupDataSet().getGroupBy();
	}

	protected final void setSortBy(final int sortBy) {
		GroupDataSet data = getGroupDataSet();
		if (data.getSortBy() != sortBy) {
			data.setSortBy(sortBy);
			// Sorting keeps the scroll position and collapsed groups, unlike filter and group
			// changes.
			refreshLogData(true);
		}
	}

	protected final int getSortBy() {
		return getGroupDataSet().getSortBy();
	}

	protected final void refreshLogData(boolean savePosition) {
		// save current view state
		if (savePosition) {
			// Saved before the rebuild because the keys are read from the old groups.
			saveState();
		}
		// update data
		GroupDataSet data = getGroupDataSet();
		// The whole data set is rebuilt from every log LogManager returns.
		data.build(LogManager.instance().getLogs());
		// no filter ?
		updateFilterIcon(!data.getFilterData().isEmpty());
		// expand all items by default 
		expandCollapseAll(true);

		// restoreState overrides the expand-all above for groups whose keys were saved as
		// collapsed.
		if (savePosition) {
			restoreState();
		}
		// valid check items
		if (mAdapter.getEditMode()) {
			// The checked count may change after a rebuild, so the label is refreshed only while
			// edit mode shows it.
			updateCheckItems();
		}
		refreshView();
	}

	@Override
	public final void refreshView() {
		// The header is set up first, then the rows, then the pinned header is updated with
		// forceUpdate true, unlike the scroll callbacks.
		if (mAdapter != null) {
			// update header
			notifyHeaderDataSetChanged();
			// update list view
			mAdapter.notifyDataSetChanged();
			updateHeaderGroupView(mGroupListView.getFirstVisiblePosition(), true);
		}
	}

	protected final void expandCollapseAll(final boolean expand) {
		// The count comes from the adapter; with zero groups nothing happens.
		int groupCount = mAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if (expand) {
				mGroupListView.expandGroup(i);
			} else {
				mGroupListView.collapseGroup(i);
			}
		}
	}

	protected final void toggleExpandCollapse(final int groupPossition) {
		if (mAdapter == null) {
			// not ready yet
			return;
		}

		final GroupInfo groupInfo = mAdapter.getGroup(groupPossition);
		if (groupInfo == null) {
			// not found
			return;
		}
		// Ends as the flat row to scroll to: the next group's header after a collapse, or the
		// first child after an expand.
		int groupShift = 0;

		if (mGroupListView.isGroupExpanded(groupPossition)) {
			groupShift = 1;
			mGroupListView.collapseGroup(groupPossition);
			// Example: collapsing group 2 of 3 gives groupShift 3, which is past the end, so no
			// scroll happens.
			groupShift += groupPossition;
			if (groupShift >= mAdapter.getGroupCount()) {
				return;
			}
			long packedGroupPos = ExpandableListView.getPackedPositionForGroup(groupShift);
			if (ExpandableListView.getPackedPositionType(packedGroupPos) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				return;
			}
			// The flat position is read after the collapse so it reflects the new layout.
			groupShift = mGroupListView.getFlatListPosition(packedGroupPos);

		} else {
			mGroupListView.expandGroup(groupPossition);
			// Child 0's packed position is looked up only after expandGroup above, because a child
			// of a collapsed group has no flat row.
			long packedChildPos = ExpandableListView.getPackedPositionForChild(groupPossition, 0);
			if (ExpandableListView.getPackedPositionType(packedChildPos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				return;
			}
			groupShift = mGroupListView.getFlatListPosition(packedChildPos);
		}

		// A -1 from getFlatListPosition skips the scroll; the 2 is a pixel offset from the list
		// top.
		if (groupShift >= 0) {
			mGroupListView.setSelectionFromTop(groupShift, 2);
		}
	}

	protected final boolean hasExpanded() {
		// expand mode
		boolean hasExpanded = false;
		final GroupDataSet dataSet = getGroupDataSet();
		// Stops at the first expanded group; zero groups gives false.
		int groupCount = dataSet.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			if (mGroupListView.isGroupExpanded(i)) {
				hasExpanded = true;
				break;
			}
		}
		return hasExpanded;
	}

	/**
	 * Leaving edit clears every check, and resetCheckItems redraws; entering edit only redraws.
	 */
	protected void setEditMode(boolean editMode) {
		mAdapter.setEditMode(editMode);
		if (!editMode) {
			resetCheckItems();
		}
		else {
			refreshView();
		}
		updateCheckItems();
	}

	protected int getCheckItemsCount() {
		return getGroupDataSet().getCheckCount();
	}

	protected HashSet<Integer> getCheckItems() {
		return getGroupDataSet().getCheckIds();
	}

	protected void resetCheckItems() {
		getGroupDataSet().clearCheck();
		refreshView();
		updateCheckItems();
	}

	protected final void setCheckAll() {
		getGroupDataSet().setCheckAll();
		refreshView();
		updateCheckItems();
	}

	protected final void setCheckFilter(FilterData filterData) {
		getGroupDataSet().setCheckFilter(filterData);
		refreshView();
		updateCheckItems();
	}

	protected final void saveState() {
		GroupDataSet dataSet = getGroupDataSet();
		// save collapsed groups
		mCollapsedGroupsKey.clear();
		int groupCount = dataSet.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			GroupInfo g = dataSet.getGroup(i);
			// Only non-null collapsed groups are recorded, so any key not in the set is expanded
			// on restore.
			if (g != null && !mGroupListView.isGroupExpanded(i)) {
				mCollapsedGroupsKey.add(g.getKey());
			}
		}
		// save first visible item
		mFirstVisibleItem = mGroupListView.getFirstVisiblePosition();
	}

	protected final void restoreState() {
		GroupDataSet dataSet = getGroupDataSet();
		// restore collapsed goups
		int groupCount = dataSet.getGroupCount();
		// Groups in the rebuilt set are matched by key, and new groups expand. The saved first row
		// is a flat index, so it can land on a different row if rows were added above it.
		for (int i = 0; i < groupCount; i++) {
			GroupInfo g = dataSet.getGroup(i);
			if (g != null) {
				if (mCollapsedGroupsKey.contains(g.getKey())) {
					mGroupListView.collapseGroup(i);
				}
				else {
					mGroupListView.expandGroup(i);
				}
			}
		}
		// restore first visible item
		mGroupListView.setSelectionFromTop(mFirstVisibleItem, 0);
	}

	protected void notifyHeaderDataSetChanged() {
		// Any exception goes to ExceptionHandling instead of propagating to refreshView.
		try {
			if (mHeaderGroupView == null 
					|| mAdapter == null
					|| mGroupListView == null) {
				// not ready  
				return;
			}

			GroupDataSet dataSet = getGroupDataSet();
			int sizeResId = dataSet.getGroupHeaderResLayout();
			// A layout id of 0 means no pinned header for the current grouping; the adapter is
			// told either way.
			if (sizeResId == 0) {
				mAdapter.setHeaderGroup(false);
				mHeaderGroupView.setVisibility(View.GONE);
			}
			else {
				mAdapter.setHeaderGroup(true);
				mHeaderGroupView.setVisibility(View.VISIBLE);
				mHeaderGroupView.notifyDataChange(sizeResId, mAdapter.getEditMode());
			}
		}
		catch(Exception e) {
			ExceptionHandling.handleException(e);
		}
	}

	protected void updateHeaderGroupView(final int firstVisibleItem, final boolean forceUpdate) {
		if ((mHeaderGroupView != null)
				&& (mHeaderGroupView.getVisibility() == View.VISIBLE)
				&& (firstVisibleItem >= 0)
				) {
			// A group row and a child row both resolve to their owning group, so the header shows
			// the group of a top child too; invalid positions are skipped.
			long packedPosition = mGroupListView.getExpandableListPosition(firstVisibleItem);
			int packedPositionType = ExpandableListView.getPackedPositionType(packedPosition);
			if (packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					|| packedPositionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				int groupPossition = ExpandableListView.getPackedPositionGroup(packedPosition);
				GroupDataSet dataSet = getGroupDataSet();
				GroupInfo groupInfo = dataSet.getGroup(groupPossition);
				if (groupInfo != null) {
					mHeaderGroupView.updateData(groupInfo, groupPossition, dataSet.getGroupCheck(groupPossition), forceUpdate);
				}
			}
		}
	}
	///////////////////////////////////////////////////////////////////////////
	//	OnScrollListener
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A fling puts the adapter in scroll mode. Idle or finger scrolling clears that mode and
		// redraws the rows.
		if (mAdapter != null) {
			if ((scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					&& (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)) {
				mAdapter.setInScroll(true);
			}
			else {
				mAdapter.setInScroll(false);
				mAdapter.notifyDataSetChanged();
			}
			updateHeaderGroupView(mGroupListView.getFirstVisiblePosition(), false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Called while scrolling, so the header follows the top row without forcing a redraw.
		updateHeaderGroupView(firstVisibleItem, false);
	}

}
