package com.elvefen.calllog.action;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.autodelete.DBManager;
import com.elvefen.calllog.controls.QuickActionView;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.dialog.ActionDlg;
import com.elvefen.calllog.dialog.SelectContactNumberDlg;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.HashSet;

/**
 * Maps numeric action ids to CustomActions calls. It holds at most one quick action view and one
 * action dialog at a time.
 */
public class IActionListener {

	private final BaseActivity mActivity;
	private final int mClickDlgType;
	private final int mLongClickDlgType;
	private QuickActionView mQuickActionView = null;
	private ActionDlg mActionDlg = null;
	private final int mQuickViewType;

	/**
	 * A type of 0 disables that popup, because createActionDlg and onQuickAction both skip type 0.
	 */
	public IActionListener(BaseActivity activity, int quickViewType, int clickDlgType, int longClickDlgType) {
		mActivity = activity;
		mQuickViewType = quickViewType;
		mClickDlgType = clickDlgType;
		mLongClickDlgType = longClickDlgType;
	}

	/**
	 * Constructor without quick action view and action dialogs
	 * 
	 * @param activity
	 *            Ref to activity
	 */
	public IActionListener(BaseActivity activity) {
		this(activity, 0, 0, 0);
	}

	/**
	 * Cleanup
	 */
	public void cleanUp() {
		// Call this when the owner goes away, so that neither popup outlives it.
		closeQuickActionView();
		closeActionDlg();
	}

	/**
	 * Custom execution handler, all action go through this method
	 * 
	 * @param actionItem
	 *            Action id
	 * @param actionData
	 *            Data, required
	 * @param fromSwipe
	 *            indicator that action is triggered from swipelistviewer
	 * 
	 */
	public boolean performAction(final int actionItem, final ActionData actionData, boolean fromSwipe) {
		boolean result = false;

		// A missing activity or missing data counts as handled: the method returns true without
		// acting.
		if (actionData != null && mActivity != null) {
			// This is set before dispatch, because the action may start another activity or finish
			// this one.
			mActivity.setRefreshViewOnResume(fromSwipe);
			result = onDoAction(actionItem, actionData, fromSwipe);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Execute action
	 * 
	 * @param actionItem
	 *            Action id
	 * @param actionData
	 *            Data, required
	 * @param fromSwipe
	 *            indicator that action is triggered from swipelistviewer
	 * 
	 */
	public boolean onDoAction(final int actionItem, final ActionData actionData, final boolean fromSwipe) {
		// Returns false only for an id not listed below. Every listed id returns true, even when
		// the action itself fails.
		boolean result = false;

		if (actionData == null || mActivity == null) {
			return true;
		}

		switch (actionItem) {
		case 40: // contact details

			// set action
			mActivity.startActivityContactDetails(actionData.mNumber);

			result = true;
			break;

		case 1: // dial
			// contact with several numbers -> select number
			if (actionData.mMultipleNumbers && !fromSwipe) {
				ContactInfo info = ContactManager.instance().findContactInfo(actionData.mContactId);
				if (info != null) {
					// select number dlg
					SelectContactNumberDlg dlg = SelectContactNumberDlg.newInstance(info);
					dlg.setTitle(ActionItems.getName(actionItem, info.mContactName));
					dlg.setOnDialerSearchResultListener(new SelectContactNumberDlg.OnSelectContactNumberListener() {
						@Override
						public void onSelectContactNumberResult(int contactId, String contactName, String number) {
							CustomActions.actionCall(mActivity, number);
						}
					});

					dlg.show(mActivity.getFragmentManager(), "");
				} else {
					CustomActions.actionCall(mActivity, actionData.mNumber);
				}
			} else {
				// normal call
				CustomActions.actionCall(mActivity, actionData.mNumber);
			}
			result = true;
			break;

		case 2: // message
			// contact with several numbers -> select number
			if (actionData.mMultipleNumbers && !fromSwipe) {
				ContactInfo info = ContactManager.instance().findContactInfo(actionData.mContactId);
				if (info != null) {
					// select number dlg
					SelectContactNumberDlg dlg = SelectContactNumberDlg.newInstance(info);
					dlg.setTitle(ActionItems.getName(actionItem, info.mContactName));
					dlg.setOnDialerSearchResultListener(new SelectContactNumberDlg.OnSelectContactNumberListener() {
						@Override
						public void onSelectContactNumberResult(int contactId, String contactName, String number) {
							CustomActions.actionMessage(mActivity, number);
						}
					});

					dlg.show(mActivity.getFragmentManager(), "");
				} else {
					CustomActions.actionMessage(mActivity, actionData.mNumber);
				}
			} else {
				// normal message
				CustomActions.actionMessage(mActivity, actionData.mNumber);
			}
			result = true;
			break;

		case 10: // dialer

			// depends on activity
			if (MainActivityImpl.class.isInstance(mActivity)) {
				// post on dialer
				((MainActivityImpl) mActivity).addNumberToDialer(actionData.mNumber);
			} else {
				// returnval to dialer
				Intent resultIntent = new Intent();
				resultIntent.putExtra("elvefen.RES_DIAL_NUMBER", actionData.mNumber);
				mActivity.setResult(Activity.RESULT_OK, resultIntent);

				// close dialer, number will be used
				mActivity.finish();
			}
			result = true;
			break;

		case 11:

			// view contact in contacts
			CustomActions.actionViewContact(mActivity, actionData.mContactId);
			result = true;
			break;

		case 12:

			// add number to contact
			CustomActions.actionAddContact(mActivity, actionData.mNumber);
			result = true;
			break;

		case 13:

			// copy Number to clipboard
			CustomActions.actionCopyClipboard(mActivity, actionData.mNumber);
			result = true;
			break;

		case 14:

			// delete single log, show dlg
			HashSet<Integer> items = new HashSet<Integer>();
			items.add(actionData.mLogId);

			CustomActions.actionDeleteLogs(mActivity, items, true);
			result = true;
			break;

		case 15:

			// delete all logs of contact
			HashSet<Integer> uinqueItems = null;
			// A null or empty result is allowed, because actionDeleteLogs then does nothing.
			uinqueItems = LogManager.instance().getLogIdsForContact(ContactInfo.getKey(actionData.mContactId, actionData.mNumber));
			CustomActions.actionDeleteLogs(mActivity, uinqueItems, true);
			result = true;
			break;

		case 16: // export logs of contact
			CustomActions.actionExportCallLog(mActivity, LogManager.instance().getLogsForContact(ContactInfo.getKey(actionData.mContactId, actionData.mNumber)));

			result = true;
			break;

		case 20:
		case 21:

			// add to or remove from favorites
			ContactManager.instance().updateContactFavorite(actionData.mContactId, actionItem == 20);

			result = true;
			break;

		case 41: // share contact info
			CustomActions.actionShareContactMessage(mActivity, actionData.mContactId, actionData.mNumber);
			result = true;
			break;

		case 60: // autodelete rule
			CustomActions.actionDeleteRule(mActivity, actionData.mContactId, actionData.mNumber);
			result = true;
			break;
		case 61: // fake call
			CustomActions.actionFakeCall(mActivity, actionData.mContactId, actionData.mNumber);
			result = true;
			break;
		case 70: // delete single autodelete log
			HashSet<Integer> autodeleteitems = new HashSet<Integer>();
			autodeleteitems.add(actionData.mLogId);
			CustomActions.actionAutoDelete_DeleteLogs(mActivity, autodeleteitems, true);
			result = true;

			break;
		case 71: // delete autodelete logs of contact

			HashSet<Integer> autodeleteLogs = DBManager.instance().getLogIdsForContact(ContactInfo.getKey(actionData.mContactId, actionData.mNumber));
			CustomActions.actionAutoDelete_DeleteLogs(mActivity, autodeleteLogs, true);
			result = true;
			break;

		default:
			break;

		}

		return result;
	}

	private boolean createActionDlg(int type, ActionData actionData) {
		boolean result = false;
		// close current popup
		closeActionDlg();

		// The previous dialog is closed even when no new one is created, whether because the type
		// is 0 or the data is null.
		if (actionData != null && type != 0) {
			mActionDlg = ActionDlg.newActionDlgType(type, actionData);
			if (mActionDlg != null) {

				// Selections made in the dialog come back to this listener.
				mActionDlg.setActionListener(this);
				mActionDlg.show(mActivity.getFragmentManager(), "");
				result = true;
			}
		}
		return result;
	}

	/**
	 * Called when item in listview is clicked
	 */
	public boolean onSwipeClick(ActionData actionData) {
		return createActionDlg(mClickDlgType, actionData);
	}

	/**
	 * Called when item in listview is long pressed
	 * 
	 * @param actionData
	 *            Data for the action dialog
	 */
	public boolean onSwipeLongClick(ActionData actionData) {
		return createActionDlg(mLongClickDlgType, actionData);
	}

	public boolean onQuickAction(View anchorView, ActionData actionData) {
		boolean result = false;
		// close current popup
		closeQuickActionView();

		// Type 0 disables the quick action view, and any previously open view is still closed.
		if (anchorView != null && actionData != null && mQuickViewType != 0) {

			mQuickActionView = QuickActionView.newQuickActionType(anchorView.getContext(), mQuickViewType, actionData);
			mQuickActionView.setActionListener(this);
			mQuickActionView.show(anchorView);
			result = true;
		}

		return result;
	}

	/**
	 * Both check callbacks always return false.
	 */
	public boolean onItemCheck(int position) {
		return false;

	}

	public boolean onGroupCheck(int position) {
		return false;
	}

	public boolean onUnlimited() {
		// Requires a non-null activity, since this method does not check it.
		mActivity.purchasePro();
		return true;
	}

	/*
	 * Dlg utils
	 */

	private void closeQuickActionView() {
		try {
			// The reference is cleared after dismiss, so a later close call or cleanUp skips it.
			if (mQuickActionView != null) {
				mQuickActionView.dismiss();
				mQuickActionView = null;
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	private void closeActionDlg() {
		try {
			if (mActionDlg != null) {
				mActionDlg.dismiss();
				mActionDlg = null;
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

}
