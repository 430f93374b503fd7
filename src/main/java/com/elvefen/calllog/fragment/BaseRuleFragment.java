package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.dialog.RuleDialogs;

import java.util.HashMap;

/**
 * A fragment representing a container for a rule configuration, implemented as
 * a common class for both inheritors: GroupRuleFragment and ContactsRuleFragment
 * In configuration mode, the user may add or remove rules
 */
public abstract class BaseRuleFragment extends Fragment implements RuleDialogs.RuleDialogListener {

    /**Constants*/
	static public final int INVALID_ID = -1;

	/**View components*/
    LinearLayout mLayoutRoot;                     // Root layout
    /**
     * Placeholder view. It is visible while no rows are registered, hidden by the first valid id
     * and shown again when the last row is deleted.
     */
    View         mViewNoItems;                    // Text view when there are not items
    
    /**Helpers*/
    ClickBtnCustomView mClickHandler = new ClickBtnCustomView();
    
    /**Identifies the views and their tag associated*/
    HashMap<Integer, CustomItemView> mMapViews = new HashMap<Integer, CustomItemView>();
    
    /**Indicates whether the rules have changed*/
	boolean mIsDirty = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	mLayoutRoot = (LinearLayout)inflater.inflate(R.layout.fragment_rule_edit, container, false);
    	
    	// The view to show when there are not items
    	mViewNoItems = mLayoutRoot.findViewById(R.id.textViewNoItems);
    	// Starts visible because no rows have been added to this layout yet.
    	mViewNoItems.setVisibility(View.VISIBLE);
    	
    	// Configure the add button callback 
    	ImageButton btn = (ImageButton)mLayoutRoot.findViewById(R.id.buttonTestAddView);
    	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestNew();
			}
		});
    	
    	// Configure the header  
    	TextView textView = (TextView)this.mLayoutRoot.findViewById(R.id.itemHeaderText);
    	textView.setText(this.getHeaderText());
    	
        return mLayoutRoot;
    }
    
    /**
     * Indicates if the state has changed
     * @return Indicates if the info changed
     */
    public boolean isDirty() {
    	return mIsDirty;
    }

    /**
     * Sets the dirty flag
     * @param value The value
     */
    protected void setIsDirty(boolean value) {
    	mIsDirty = value;
    }
    
    /**
     * Adds a new row to the container with the parameter id
     * @param id The view id (contact, group id, etc)
     * @return The created view
     */
    public CustomItemView newView(int id) {
    	// Returns null for INVALID_ID. For an id that is already registered it returns the
    	// existing row, without adding a duplicate or marking the rules dirty.
    	CustomItemView itemView = null;
    	
    	// If it is a valid id
    	if (id != INVALID_ID) {
	    	// Remove the no items view
	    	this.mViewNoItems.setVisibility(View.GONE);
	    	
    	
			// If it was added, do not re-add it
			if (mMapViews.containsKey(id)) {
				itemView = mMapViews.get(id);
		    } else {
		    	
		    	// Notify that it has added a new element
		    	this.setIsDirty(true);
		    	
		    	// Remove the no items view
		    	this.mViewNoItems.setVisibility(View.GONE);
		    	
		    	// Created the view
		    	itemView = new CustomItemView(getActivity().getLayoutInflater(), this.mLayoutRoot, id);
		    	// The shared click handler reads this tag back as an Integer and uses it to find
		    	// the row in mMapViews, so it must equal the map key mTag.
		    	itemView.mButton.setTag(id);
		    	itemView.mButton.setOnClickListener(mClickHandler);
		    	
		    	// Add its relation
		    	mMapViews.put(itemView.mTag, itemView);
		    	
		    	// Add it to the view
		    	mLayoutRoot.addView(itemView.mAttachedView);
		    }
    	}
    	
    	// Only a row created by this call sets the dirty flag.
    	return itemView;
    }

    /**
     * Removes a row from the parent view
     * @param view The view to remove
     */
    public void deleteView(CustomItemView view) {
    	
    	// Remove it only if it is registered
    	if (mMapViews.containsKey(view.mTag)) {
    		// Removes both the row view and its map entry, so mMapViews keeps listing exactly the
    		// rows on screen.
    		mLayoutRoot.removeView(view.mAttachedView);
    		mMapViews.remove(view.mTag);
    		
    		// If there are not items, add the no item view
    		if (mMapViews.size() == 0) {
    			 // The placeholder returns only when the last row is gone.
    			 mViewNoItems.setVisibility(View.VISIBLE);
    		}
    		
    		// Mark the info as updated
    		this.setIsDirty(true);
    	}
    }    

	//
	// Dialog pick selection view
	//
	@Override 
	public void onDialogPositiveClick(DialogFragment dialog) {
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {

		// Close the dialog
		dialog.dismiss();
	}		
    
    //
    // Utils
    //
    /**
     * Gets the string header to display
     * @return The header
     */
    abstract protected String getHeaderText();
    
    /**
     * Invoked to add a new element to the configuration
     */
    abstract protected void requestNew();
    
    /////
    ///// Helping classes used for handling the view
    /////

    /**
     * Listener for the delete button
     */
	class ClickBtnCustomView implements View.OnClickListener {
		public void onClick(View v) {
			// The tag is always the Integer id set in newView, so this cast holds for every delete
			// button.
			int tag = (Integer)v.getTag();
			CustomItemView itemView = mMapViews.get(tag);
			// Null if the row was already removed, for example by a second click on the same
			// button.
			if (itemView != null) {
				 deleteView(itemView);
			}
		}
	}
}
