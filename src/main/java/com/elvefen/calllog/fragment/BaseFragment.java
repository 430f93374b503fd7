/*
 * Fragment base that records visibility in a shared RefreshStatus, replays pending refreshes of
 * types 0 to 3 on resume, and forwards popup menu clicks to the hosting BaseActivity. Subclasses
 * override refreshData, refreshView, onBackPressed and getOptionsMenu. The defaults here do
 * nothing, or return false or null.
 */
package com.elvefen.calllog.fragment;

import android.app.Fragment;
import android.view.View;

import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.activity.BaseActivity;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.data.RefreshStatus;
import com.elvefen.calllog.dialog.DialogBase;

public class BaseFragment extends Fragment implements PopupMenuView.OnPopupMenuListener {

	protected IActionListener mActionListener = null;
	protected final RefreshStatus mStatus = new RefreshStatus();

	public BaseActivity getBaseActivity() {
		return (BaseActivity) getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Visibility is set before the loop so mStatus already counts the fragment as shown when
		// refreshData checks it.
		mStatus.setIsVisible(true);

		// run refreshes that were registered while hidden
		for (int type = 0; type < 4; type++) {
			if (mStatus.isRegisterForRefresh(type)) {
				refreshData(type);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mStatus.setIsVisible(false);
	}

	@Override
	public void onDestroy() {
		if (mActionListener != null) {
			mActionListener.cleanUp();
			mActionListener = null;
		}
		super.onDestroy();
	}

	public void onDataRefresh(int type) {
		// mStatus decides whether a refresh runs now; types it leaves registered are picked up by
		// the loop in onResume.
		if (mStatus.onDataRefresh(type)) {
			refreshData(type);
		}
	}

	protected void refreshData(int type) {
		// The base version only marks the type done in mStatus, so it is not replayed on the next
		// resume.
		mStatus.refreshDone(type);
	}

	public void refreshView() {
		// do nothing
	}

	public boolean onBackPressed() {
		return false; // nothing done
	}

	protected void showDialog(DialogBase dialog) {
		if (dialog != null) {
			// Uses the activity's fragment manager with an empty tag, so getActivity must not be
			// null here.
			dialog.show(getActivity().getFragmentManager(), "");
		}
	}

	public PopupMenuView getOptionsMenu() {
		return null;
	}

	// PopupMenuView.OnPopupMenuListener
	@Override
	public boolean onMenuItemClick(int itemMenuId, View anchorView) {
		BaseActivity activity = getBaseActivity();
		// A detached fragment, with a null activity, reports the click as not handled.
		return activity != null && activity.onMenuItemClick(itemMenuId, anchorView);
	}
}
