/*
 * Builds the context menu for a call-log entry and sends the chosen item to the matching action
 * for that entry. createContextMenu must run first: it saves the entry in a static field.
 * contextItemSelected then reads that field to get the number, contact id or log id for the
 * action, and clears it afterwards.
 */
package com.elvefen.calllog.util;

import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.core.LogManager;
import com.elvefen.calllog.core.LogManager.CallLogInfo;

public final class CallLogContextMenu {

	/**
	 * Holds the entry the open menu was built for. It is the only state the two methods share, and
	 * it is null when no menu is pending.
	 */
	private static CallLogInfo mCallLogInfo = null;
	
	// ***********************************************************************************
	// * PUBLIC(+STATIC) METHODS
	// ***********************************************************************************
	public static void createContextMenu(MenuInflater menuInflater, ContextMenu menu, CallLogInfo callLogInfo) {
		// The entry is stored before the null check, so a null argument also discards any entry
		// left over from an earlier menu.
		mCallLogInfo = callLogInfo;
		
		if (mCallLogInfo != null) {
			menuInflater.inflate(R.menu.calllog_action_menu, menu);

			// set number
			MenuItem itemCall = menu.findItem(R.id.menuitem_action_call);
			// The title resource is used as a String.format pattern with the number as its one
			// argument; for example, a pattern with one %s and the number 555123 yields the
			// pattern with 555123 in place of %s.
			itemCall.setTitle(String.format(CallLogApplication.getAppResources().getString(R.string.menuitem_action_call_title),
											mCallLogInfo.mNumber));

			MenuItem itemViewContact = menu.findItem(R.id.menuitem_action_viewcontact);
			MenuItem itemAddContact = menu.findItem(R.id.menuitem_action_addcontact);

			// A contact id of 0 counts as no saved contact: only Add contact is shown and the
			// header falls back to the raw number. Any other id shows View contact and uses the
			// contact name as the header.
			if (mCallLogInfo.getContactInfo().mContactId != 0) {
				itemViewContact.setVisible(true);
				itemAddContact.setVisible(false);
				menu.setHeaderTitle(mCallLogInfo.getContactName());
			} else {
				itemViewContact.setVisible(false);
				itemAddContact.setVisible(true);
				menu.setHeaderTitle(mCallLogInfo.mNumber);
			}
		}
	}

	public static void contextItemSelected(FragmentActivity activity, MenuItem menuItem) {
		// If createContextMenu did not run first, or an earlier selection already cleared the
		// entry, every item does nothing. After any item, including unknown ids that fall to
		// default, the entry is set back to null, so a second selection from the same menu is
		// ignored.
		if (mCallLogInfo != null) {
			switch (menuItem.getItemId()) {
				case R.id.menuitem_action_call:
					CustomActions.actionCall(activity, mCallLogInfo.mNumber);
					break;
			
				case R.id.menuitem_action_dial:
					CustomActions.actionDial(activity, mCallLogInfo.mNumber);	
					break;
					
				case R.id.menuitem_action_message:
					CustomActions.actionMessage(activity, mCallLogInfo.mNumber);	
					break;
					
				case R.id.menuitem_action_addtodeleterule:
					CustomActions.actionAddToDeleteRule(activity,
									  					mCallLogInfo.getContactInfo().mContactId,
									  					mCallLogInfo.mNumber);	
					break;
					
				case R.id.menuitem_action_insertfakecall:
					CustomActions.actionInsertFakeCall(activity,
										  				mCallLogInfo.getContactInfo().mContactId,
										  				mCallLogInfo.mNumber);
					break;
					
				case R.id.menuitem_action_insertfakesms:
					CustomActions.actionInsertFakeSms(activity,
									  					mCallLogInfo.getContactInfo().mContactId,
									  					mCallLogInfo.mNumber,
									  					mCallLogInfo.getContactName());
					break;
					
				case R.id.menuitem_action_viewcontact:
					CustomActions.actionViewContact(activity, mCallLogInfo.getContactInfo().mContactId);
					break;
					
				case R.id.menuitem_action_addcontact:
					CustomActions.actionAddContact(activity, mCallLogInfo.mNumber);
					break;
					
				case R.id.menuitem_action_deletelog:
					LogManager.instance().actionDeleteLog(mCallLogInfo.mId);
					break;
					
				case R.id.menuitem_action_deletealllogs:
					CustomActions.actionDeleteAllLogsForContact(activity,
							  									mCallLogInfo.getContactInfo().getKey());
					break;
						
				default:
					break;
			}
		
			// setback context menu value
			mCallLogInfo = null;
		}
	}
}
