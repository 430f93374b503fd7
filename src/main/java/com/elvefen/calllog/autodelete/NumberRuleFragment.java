/*
 * Lets the user build a list of phone numbers for a number-based auto-delete rule. Each number is
 * shown as a row and also stored in a map keyed by that row's id. New numbers come either from the
 * phone-number dialog or from a saved rule passed to attach. getResultedRule reads the map back
 * out to rebuild the rule.
 */
package com.elvefen.calllog.autodelete;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.elvefen.calllog.R;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.PhoneNumberDlg;

import java.util.HashMap;

public class NumberRuleFragment extends BaseRuleFragment {
	/**
	 * Next row id to hand out; it goes up after each attempt, even when a duplicate is skipped, so
	 * ids 101, 102, … never repeat.
	 */
	public int idViewStart = 101;
	
	/**
	 * Row id to number; this map is the only source getResultedRule reads.
	 */
	HashMap<Integer, String> mMapIdToNumbers = new HashMap<Integer, String>();
	
	@Override
	protected String getHeaderText() {
		return this.getString(R.string.rule_number_header);
	}

	@Override
	protected void requestNew() {
		final PhoneNumberDlg phoneNumberDlg = PhoneNumberDlg.newInstance();

		phoneNumberDlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
			@Override
			public boolean onDialogResult(int dlgResultCode) {
				boolean isProcessed = true;
				// 1 = dialog confirmed
				if (dlgResultCode == 1) {
					String strNumber = phoneNumberDlg.getPhoneNumber();
					if (TextUtils.isEmpty(strNumber) == false) {
						newView(idViewStart++, strNumber);
					}
				} else {
					isProcessed = false;
				}
				return isProcessed;
			}
		});
		showDialog(phoneNumberDlg);
	}

	public CustomItemView newView(int id, String strNumber) {
		
		// Blank or whitespace-only input yields null and no row.
		if (TextUtils.isEmpty(strNumber) || strNumber.trim().length() == 0) {
			return null;
		}
		
		CustomItemView newView = null;
		// Duplicates are rejected with the loose phone comparison, so the same number written with
		// different formatting is not added twice.
		if (hasNumber(strNumber) == false) {
			newView = newView(id);
			if (newView != null) {
				newView.mText.setText(strNumber);
				mMapIdToNumbers.put(id, strNumber);
			}
		}
		return newView;
	}

	@Override
	public void deleteView(CustomItemView view) {
		super.deleteView(view);
		// The map entry is removed using the view's tag, so the number drops out of the resulting
		// rule.
		mMapIdToNumbers.remove(view.mTag);
	}

	protected boolean hasNumber(String strNumer) {
		for (String value : mMapIdToNumbers.values()) {
			if (PhoneNumberUtils.compare(value, strNumer)) {
				return true;
			}
		}
		return false;
	}
	
	public NumberRule getResultedRule() {
		NumberRule ret = new NumberRule();
		for (String strNumber : mMapIdToNumbers.values()) {
			ret.mNumbers.add(strNumber);
		}
		return ret;
	}
	
	public void attach(NumberRule ruleNumber) {
		if (ruleNumber != null) {
			for (String strPhone : ruleNumber.mNumbers) {
				newView(idViewStart++, strPhone);
			}
			// Loading a saved rule ends with the dirty flag cleared, so the fragment starts out
			// unmodified.
			setIsDirty(false);
		}
	}
}
