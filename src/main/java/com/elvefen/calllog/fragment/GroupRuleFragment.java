package com.elvefen.calllog.fragment;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.activity.GroupSelectionActivity;
import com.elvefen.calllog.core.ContactUtils;
import com.elvefen.calllog.core.rules.GroupRule;

/**
 * A fragment representing a container for the groups rules.
 * In configuration mode, the user may add or remove groups
 */
public class GroupRuleFragment extends BaseRuleFragment {

    /**Constants*/
	private static final int GROUP_PICKER_RESULT = 1331;
	
    @Override
    protected void requestNew() {
		// Start the activity to select the group
		Intent groupPickerIntent = new Intent(CallLogApplication.getAppContext(), GroupSelectionActivity.class);
		// The intent is built with the application context rather than the fragment's activity.
		startActivityForResult(groupPickerIntent, GROUP_PICKER_RESULT);
	}
    
    @Override
	protected String getHeaderText() {
    	return getString(R.string.rule_groups_header);
	}
    
    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
	            // A result of -1 means no group was chosen, and it adds no row.
	            case GROUP_PICKER_RESULT:
	            {
	                // Get the chosen group id
		        	int groupId = data.getExtras().getInt("PARAM_GROUP_ID_RULE", -1);
	    		
		        	// Read it, and if it is valid, add it
					if (groupId != -1) {
						newView(groupId);
					}
	    		}
	            break;
	            
	            default:
	            {
	            }
	            break;
            }
        }
    }
    
    @Override
    public void deleteView(CustomItemView view) {
    	// Only delegates; the removal and dirty-flag rules are those of BaseRuleFragment.
    	super.deleteView(view);
    }    

    /**
     * Adds a new row to the container with the parameter group
     * @param groupId The group id
     * @return The created view
     */
	@Override
	public CustomItemView newView(int groupId) {
		CustomItemView itemView = null;

		// A group without a name (null) gets no row, and null is returned.
		String strGroupName = ContactUtils.GetGroupName(groupId);
		if (strGroupName != null) {
			itemView = super.newView(groupId);
			if (itemView != null) {
				itemView.mText.setText(strGroupName);
			}

		}

		return itemView;
	}

	public GroupRule getResultedRule() {
    	// Ids come in HashMap key order, not the order the rows were added.
    	GroupRule ret = new GroupRule();

    	// For all elements
    	for (Integer groupId : mMapViews.keySet()) {
    		ret.mGroupIds.add(groupId);
    	}
    	return ret;
	}
	
	/**
	 * Convenience method created for showing the group 
	 * rule when the fragment is initialized
	 */
	public void attach(GroupRule groupRule) {
		if (groupRule != null) {
			
            // Add them to the container
			for (Integer groupId : groupRule.mGroupIds) {
				newView(groupId);
            }
            // Rows added while loading an existing rule are not user edits, so the dirty flag is
            // reset afterwards.
            setIsDirty(false);
		}
	}
}
