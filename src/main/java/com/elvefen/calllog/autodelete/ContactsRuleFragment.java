/*
 * Contact form of the rule editor: it opens the contact picker, turns each returned contact id
 * into a row labelled with the contact name, and converts the rows back into a ContactRule.
 */
package com.elvefen.calllog.autodelete;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactSelectActivity;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.manager.ContactManager;

public class ContactsRuleFragment
		extends BaseRuleFragment
{
	protected String getHeaderText()
	{
		return getString(R.string.rule_contacts_header);
	};

	protected void requestNew()
	{
		Intent intent = new Intent(getBaseActivity(), ContactSelectActivity.class);
		intent.putExtra("elvefen.RESPONSE_PHONE", false);
		startActivityForResult(intent, 1003);
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == 1003 && data != null)
		{
			// A result without the extra gives 0, which is passed to newView like any other id.
			int idContact = data.getIntExtra("elvefen.RES_CONTACT_ID", 0);
			newView(idContact);
		}
	}

	public CustomItemView newView(int id)
	{
		CustomItemView retView = null;

		// Ids with no known contact get no row, so they drop out of the rule the next time
		// getResultedRule runs.
		ContactInfo contactInfo = ContactManager.instance().findContactInfo(id);
		if (contactInfo == null)
			return null;

		retView = super.newView(id);
		if (retView == null)
			return null;

		retView.mText.setText(contactInfo.mContactName);

		return retView;
	}

	public ContactRule getResultedRule()
	{
		// Only the id list is filled; direction and type keep their default -1, so the new rule
		// passes any type and direction.
		ContactRule ret = new ContactRule();
		for (Integer contactId : mMapViews.keySet())
		{
			ret.mContacts.add(contactId);
		}
		return ret;
	}

	public void attach(ContactRule ruleContact)
	{
		if (ruleContact != null)
		{
			for (Integer idContact : ruleContact.mContacts)
				newView(idContact);

			// Loading a saved rule is not an edit, so the dirty flag set by newView is cleared.
			setIsDirty(false);
		}
	}

}
