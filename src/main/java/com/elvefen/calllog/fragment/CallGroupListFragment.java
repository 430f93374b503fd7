package com.elvefen.calllog.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.actionmode.IDeleteCheckItems;
import com.elvefen.calllog.adapter.CallLogExpandableListAdapter;
import com.elvefen.calllog.adapter.GroupBaseAdapter;
import com.elvefen.calllog.adapter.GroupDataSetAdapter;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.util.CallLogContextMenu;

import java.util.HashSet;

/**
 * Shows the aggregated call log as an expandable list grouped by the data set's group-by setting.
 * It also exposes the checked rows for deletion.
 */
public final class CallGroupListFragment extends Fragment implements IDeleteCheckItems {

	/**
	 * The host activity must implement this interface, or onAttach throws.
	 */
	public interface IGroupListFragmentListener {
		public void onListGroupCheck          (View v);
	    public void onListChildCheck          (View v);
	}

    /**
     * The listener that updates the adapter according to the scroll state
     */
    private AbsListView.OnScrollListener mOnScroll_ListView = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // mInScroll is true only while the list flings. Once it goes idle or back to touch
            // scrolling, the adapter is notified so rows drawn during the fling are bound again.
            if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                mAdapter.mInScroll = false;
				mAdapter.notifyDataSetChanged();
			} else {
                mAdapter.mInScroll = true;
			}
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {            
        }
    };

	IGroupListFragmentListener mListener;
    /**
     * Collapsed groups are stored by key, not position, so restoreState can match them after a
     * rebuild has shifted the group positions.
     */
    public  HashSet<String>            mCollapsedGroupsKey = new HashSet<String>();
    /**
     * Flat list position saved by saveState and reapplied by restoreState.
     */
    public  int                        mFirstVisibleItem = 0;
	CallLogExpandableListAdapter mAdapter = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Verifies that the parent implements the listener interface
		try {
			mListener = (IGroupListFragmentListener)activity;
		} catch (ClassCastException e) {
			// Rethrows with the activity named, so a missing interface is reported at attach time.
			throw new ClassCastException(activity.toString() + " must implement IGroupListFragmentListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_callgrouplist, container, false);

        // Gets the expandable list view
        ExpandableListView groupListView = (ExpandableListView)view.findViewById(R.id.groupListViewCall);
        
        // Set-up the adapter
        mAdapter = new CallLogExpandableListAdapter(inflater);
		groupListView.setAdapter(mAdapter);
		mAdapter.setListeners(getActivity());
		
		// Create the context menu
		this.registerForContextMenu(groupListView);
		
		// Assign the on scroll handler of the list view
        groupListView.setOnScrollListener(mOnScroll_ListView);
		
        return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Get the position of the pressed item
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)menuInfo;
	    
		// If it is a child, show the add contact option
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// Only child rows get a context menu; long-pressing a group header adds nothing.
			int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
	
			CallLogContextMenu.createContextMenu(getActivity().getMenuInflater(), menu, mAdapter.getChild(groupPosition, childPosition));	        	
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every selected item is reported as handled.
		CallLogContextMenu.contextItemSelected(getActivity(), item);
		return true;
	}
    
	/**
	 * Sets the filter text used for filtering the collection
	 * @param value The value to set
	 */
	final public void setFilterText(String value) {
		
		// Protect against not valid
		if (value == null) {
			// Null is treated as an empty filter so the comparison below cannot fail on null.
			value = "";
		}
		
		// Refresh only if it has changed
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
		// The comparison ignores case, so a change that only alters letter case does not rebuild
		// the list.
		if (dataSet.mFilterText.compareToIgnoreCase(value) != 0) {
			dataSet.mFilterText = value;
			refreshLogData(false);
		}
	}

	final public void setGroupBy(int value) {
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
		if (dataSet.getGroupBy() != value) {
			// Check if it has expanded
			boolean isExpanded = hasExpanded();
			
			getDataSetAdapter().setGroupBy(value);
			refreshLogData(false);
			
			// Update the adapter
			ExpandableListView groupListView = (ExpandableListView)getView().findViewById(R.id.groupListViewCall);
			// Re-setting the adapter undoes the expand-all done in refreshLogData. All groups are
			// re-expanded only if at least one group was expanded before.
			groupListView.setAdapter(mAdapter);
			
			// Restore its previous expand/collapse state
			if (isExpanded) {
				expandCollapseAll(true);
			}
		}
	}
	final public int getGroupBy() {
		return this.getDataSetAdapter().getGroupBy();
	}

	final public void setSortBy(int value) {
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
		if (dataSet.getSortBy() != value) {
			
			getDataSetAdapter().setSortBy(value);
			// Sorting keeps the saved state, since group keys survive a re-sort. Filter and
			// group-by changes drop it and show everything expanded.
			refreshLogData(true);
		}
	}
	
	final public int getSortBy() {
		return this.getDataSetAdapter().getSortBy();
	}
	
	final private GroupDataSetAdapter getDataSetAdapter() {
		return mAdapter.getDataSet();
	}

	/**
	 * Order matters: save first, then rebuild, then expand all, then restore. Groups whose key was
	 * saved as collapsed collapse again, and every other group, including new ones, stays
	 * expanded.
	 */
	final public void refreshLogData(boolean maintainState) {
		
		// Persist the view state
		if (maintainState) {
			saveState();
		}
		
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
		dataSet.build(LogManager.instance().getAggregatedLog());
		
		// Expand all elements
		expandCollapseAll(true);
		
		// Restore the view state
		if (maintainState) {
			restoreState();
		}
		
		// Notify that elements have changed
		refreshView();
	}
	
	final public void refreshContactData() {
		refreshView();
	}
	
	final private void refreshView() {
		// Notify that the list has changed
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Expands or collapses all the groups
	 * @param expand True to expand, false to collapse
	 */
	final public void expandCollapseAll(boolean expand) {
		// Needs the fragment's view, so this must not be called before onCreateView.
		ExpandableListView groupListView = (ExpandableListView)getView().findViewById(R.id.groupListViewCall);
		int groupCount = mAdapter.getGroupCount();

		// For every group
		for (int groupPos = 0; groupPos < groupCount; groupPos ++) {
			if (expand) {
		        groupListView.expandGroup(groupPos);
			} else {
		        groupListView.collapseGroup(groupPos);
			}
        }
	}
	
	final public void toggleExpandCollapse() {
		int expandedCount = 0;
		ExpandableListView groupListView = (ExpandableListView)getView().findViewById(R.id.groupListViewCall);
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
		int groupCount = dataSet.getGroupCount();

		// Count the expanded groups
		for (int groupPos = 0; groupPos < groupCount; groupPos ++) {
			if (groupListView.isGroupExpanded(groupPos)) {
				expandedCount++;
			}
        }
		
		// Expand or collapse all
		expandCollapseAll(expandedCount < groupCount);
	}
	final public boolean hasExpanded() {
		ExpandableListView groupListView = (ExpandableListView)getView().findViewById(R.id.groupListViewCall);
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
		int groupCount = dataSet.getGroupCount();

		// For every group return if any is expanded
		for (int groupPos = 0; groupPos < groupCount; groupPos ++) {
			if (groupListView.isGroupExpanded(groupPos)) {
				return true;
			}
        }
		// Also false when there are no groups.
		return false;
	}

	///
	/// IDeleteCheckItems
	///
	@Override
	final public int getCheckItemsCount() {
		return getDataSetAdapter().getCheckCount();
	}

	@Override
	final public HashSet<Integer> getCheckItems() {
		return getDataSetAdapter().getCheckIds();
	}

	@Override
	final public void resetCheckItems() {
		getDataSetAdapter().clearCheck();
		this.refreshView();
	}
	
	//
	// Accessors to checking records
	//
	final public void setCheckAll() {
		getDataSetAdapter().setCheckAll();
		this.refreshView();
	}
	
	final public void setCheckDate(long startTime, long endTime) {
		getDataSetAdapter().setCheckDate(startTime, endTime);
		this.refreshView();
	}

	final public void setCheckChild(int id) {
		// Toggles the record's check rather than setting it.
		this.getDataSetAdapter().toggleCheck(id);
		this.refreshView();
	}
	
	final public void setCheckGroup(int groupIndex) {
		this.getDataSetAdapter().toggleGroupCheck(groupIndex);
		this.refreshView();
	}
	
	final public boolean getAllChecked() {
		return this.getDataSetAdapter().getAllChecked();
	}
	
    /**
     * Saves the collapsed groups and the first visible position
     */
    final public void saveState() {
		ExpandableListView groupListView = (ExpandableListView)getView().findViewById(R.id.groupListViewCall);
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();

    	// Clear currently persisted expand/collapsed state
		mCollapsedGroupsKey.clear();
		
		// Save the persistent expand/collapsed data
		int groupCount = dataSet.getGroupCount();
		for (int groupIndex = 0; groupIndex < groupCount; groupIndex ++) {
			GroupBaseAdapter groupBase = dataSet.getGroup(groupIndex);
			if ( groupBase != null) {			
	        	// Only collapsed groups are recorded, so any group missing from the set comes back
	        	// expanded.
	        	if (groupListView.isGroupExpanded(groupIndex) == false) {
	        		mCollapsedGroupsKey.add(groupBase.getKey());
	        	}
			}
		}
		// Save first visible item
		mFirstVisibleItem = groupListView.getFirstVisiblePosition();
    }
    
    /**
     * Restores the expand/collapse state and the first visible position
     */
    final public void restoreState() {
		ExpandableListView groupListView = (ExpandableListView)getView().findViewById(R.id.groupListViewCall);
		GroupDataSetAdapter dataSet = this.getDataSetAdapter();
        
		// Collapse previously collapsed groups
		int groupCount = dataSet.getGroupCount();
		for (int groupIndex = 0; groupIndex < groupCount; groupIndex ++) {
			GroupBaseAdapter groupBase = dataSet.getGroup(groupIndex);
			if ( groupBase != null) {
				
				if (mCollapsedGroupsKey.contains(groupBase.getKey())) {
	        		groupListView.collapseGroup(groupIndex);
				} else {
	        		groupListView.expandGroup(groupIndex);
	        	}
			}
		}

		// Restore the first visible element
		groupListView.setSelectionFromTop(mFirstVisibleItem, 0);
    } 
}
