package com.elvefen.calllog.fragment;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectionActivity;
import com.elvefen.calllog.core.ContactUtils;
import com.elvefen.calllog.core.rules.ContactRule;

/**
 * A fragment representing a container for the contacts rules.
 * In configuration mode, the user may add or remove contacts
 */
public class ContactsRuleFragment extends BaseRuleFragment {

	/**
	 * Request code that tells the contact picker's result apart from other activity results.
	 */
	private static final int CONTACT_SELECTION_RESULT = 1001;
	
    @Override
	protected void requestNew() {
		// Start the activity to select the contact
		Intent pick = new Intent(getActivity(), ContactSelectionActivity.class);
		// Asks the picker not to show phone numbers.
		pick.putExtra("elvefen.calllogmanager.SHOW_PHONE", false);
		startActivityForResult(pick, CONTACT_SELECTION_RESULT);
	}
    
    @Override
	protected String getHeaderText() {
    	return getString(R.string.rule_contacts_header);
	}
    
    @Override
    public void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
	            // If the extra is missing the id defaults to 0. That is not INVALID_ID, so a row
	            // appears only if GetContactName returns a name for 0.
	            case CONTACT_SELECTION_RESULT:
	            {
	                // Get the chosen contact
	                final int idContact = data.getIntExtra("elvefen.calllogmanager.CONTACT_ID", 0);                
	                
	                // Process it
	                newView(idContact);
	    		}
	            break;
	            
	            default:
	            {
	            }
	            break;
            }
        }
    }

    /**
     * Adds a new row to the container with the parameter contact
     * @param contactId The contact id
     * @return The created view
     */
	@Override
	public CustomItemView newView(int contactId) {
		CustomItemView itemView = null;

		// A contact without a name (null) gets no row, and null is returned.
		String strContactName = ContactUtils.GetContactName(contactId);
		if (strContactName != null) {
			itemView = super.newView(contactId);
			if (itemView != null) {
				itemView.mText.setText(strContactName);
			}
		}

		return itemView;
	}

    /**
	 * Gets the rule built from the displayed contacts
	 * @return The contact rule with the selected contact ids
	 */
	public ContactRule getResultedRule() {
    	// Ids come in HashMap key order, not the order the rows were added.
    	ContactRule ret = new ContactRule();

    	// For all elements
    	for (Integer contactId : mMapViews.keySet()) {
    		ret.mContacts.add(contactId);
    	}
    	return ret;
	}

	/**
	 * Convenience method created for showing the contact 
	 * rule when the fragment is initialized
	 */
	public void attach(ContactRule iContact) {
		if (iContact != null) {
			
            // Add them to the container
			for (Integer contactId : iContact.mContacts) {
				newView(contactId);
            }
            // Rows added while loading an existing rule are not user edits, so the dirty flag is
            // reset afterwards.
            setIsDirty(false);
		}
	}
}
