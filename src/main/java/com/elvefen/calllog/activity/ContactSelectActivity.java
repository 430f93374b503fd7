/*
 * Contact picker started for a result: ContactsFragment reports the chosen contact, and the screen
 * returns its id and name. The REQ_RESPONSE_PHONE extra makes it also return a phone number, and
 * an REQ_EXTRA_INT value is echoed back unchanged as RES_EXTRA_INT. A contact with several numbers
 * opens a dialog to choose one when a number is wanted.
 */
package com.elvefen.calllog.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elvefen.calllog.R;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.dialog.SelectContactNumberDlg;
import com.elvefen.calllog.fragment.ContactsFragment;

public class ContactSelectActivity extends BaseActivity implements ContactsFragment.OnContactSelectListener {
	public static final String REQ_RESPONSE_PHONE = "elvefen.RESPONSE_PHONE";
	public static final String REQ_EXTRA_INT = "elvefen.RESPONSE_EXTRA_INT";
	public static final String REQ_DISPLAY_NOFAVORITE = "elvefen.DISPLAY_NOFAVORITE";
	
	public static final String RES_CONTACT_ID = "elvefen.RES_CONTACT_ID";
	public static final String RES_CONTACT_NAME = "elvefen.RES_CONTACT_NAME";
	public static final String RES_PHONE_NUMBER = "elvefen.RES_PHONE_NUMBER";
	public static final String RES_EXTRA_INT = "elvefen.RES_EXTRA_INT";
	private boolean mResponsePhone = false;
	/**
	 * -1 means the caller sent no extra int, and then none is returned.
	 */
	private int mResponseExtraInt = -1;
	
	
	

	@Override protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		
		mResponsePhone = getIntent().getBooleanExtra(REQ_RESPONSE_PHONE, false);
		mResponseExtraInt = getIntent().getIntExtra(REQ_EXTRA_INT, -1);
		
		initView();
	}
	
	@Override public void onContactSelect(final ContactInfo contact) {
		if(contact != null) {
			if(mResponsePhone && contact.hasMultipleNumbers()) {
				final SelectContactNumberDlg selectContactDlg = SelectContactNumberDlg.newInstance(contact);
				
				selectContactDlg.setTitle(contact.mContactName);
				selectContactDlg.setOnDialerSearchResultListener(new SelectContactNumberDlg.OnSelectContactNumberListener() {
					@Override public void onSelectContactNumberResult(int contactId, String contactName, String contactNumber) {
						finishResponse(contactId, contactName, contactNumber);			
					}
				});
				selectContactDlg.show(getFragmentManager(), "");
			} else {
				 // One number, or no number wanted: the primary number is passed, and
				 // finishResponse drops it unless a phone was requested.
				 finishResponse(contact.mContactId, contact.mContactName, contact.mPrimaryNumber.mNumber);				
			}			
		}
	}
	
	@Override public void onContactCancel() {
		// No result is set, so the caller gets RESULT_CANCELED.
		finish();
	}
	
	protected void finishResponse(int contactId, String contactName, String number) {
		Intent selectResultIntent = new Intent();
		selectResultIntent.putExtra(RES_CONTACT_ID, contactId);
		selectResultIntent.putExtra(RES_CONTACT_NAME, contactName);
		// For example, a speed dial request for key 3 gets RES_EXTRA_INT 3 back, so the caller
		// knows which key to assign.
		if(mResponseExtraInt != -1)
			selectResultIntent.putExtra(RES_EXTRA_INT, mResponseExtraInt);
		if(mResponsePhone)
			selectResultIntent.putExtra(RES_PHONE_NUMBER, number);		
		setResult(RESULT_OK, selectResultIntent);
		finish();
	}

}
