/*
 * Edits a NumberRule's list of phone numbers as rows of the base rule fragment. Numbers arrive
 * from an existing rule through attach or from the picker dialog that requestNew opens, and each
 * is stored in mMapIdToNumbers under the id of the row showing it. Numbers equal by
 * PhoneNumberUtils.compare are refused, deleting a row drops its entry, and getResultedRule copies
 * what remains into a new rule.
 */
package com.elvefen.calllog.fragment;

import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;

import com.elvefen.calllog.R;
import com.elvefen.calllog.core.rules.NumberRule;
import com.elvefen.calllog.dialog.RuleDialogs;

import java.util.HashMap;

public class NumberRuleFragment extends BaseRuleFragment {

	/**
	 * Next row id; each added number takes the current value and increments it, so ids stay unique
	 * within this fragment.
	 */
	public int idViewStart = 101;
	HashMap<Integer,String> mMapIdToNumbers = new HashMap<Integer, String>();
	
	@Override
	protected void requestNew() {
		RuleDialogs.NumberPickerDialog nbPickDialog = new RuleDialogs.NumberPickerDialog();
		nbPickDialog.attachListener(this);
		nbPickDialog.show(getActivity().getSupportFragmentManager(), "TAG_DLG");
	}

	@Override
	protected String getHeaderText() {
		return getString(R.string.rule_number_header);
	}

	public CustomItemView newView(int id, String strNumber) {
		if (hasNumber(strNumber))
			return null;
		
		CustomItemView view = newView(id);
		if (view != null) {
			view.mText.setText(strNumber);
			// The number is recorded only when the base class actually created a row, so the map
			// and the visible rows stay in step.
			mMapIdToNumbers.put(id, strNumber);
		}

		return view;
	}

	@Override
	public void deleteView(CustomItemView view) {
		super.deleteView(view);
		// The key is the row's tag, so the entry is dropped only if that tag equals the id the row
		// was created with.
		mMapIdToNumbers.remove(Integer.valueOf(view.mTag));
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		if (dialog instanceof RuleDialogs.NumberPickerDialog) {
			String strNumber = ((RuleDialogs.NumberPickerDialog)dialog).getNumber();
			// Null or blank input leaves the dialog open and adds nothing.
			if (strNumber != null && strNumber.trim().length() != 0) {
				dialog.dismiss();
				newView(idViewStart++, strNumber);				
			}
		}
	}
	
	protected boolean hasNumber(String strNumer) {
		for (String str:mMapIdToNumbers.values()) {
			if (PhoneNumberUtils.compare(str, strNumer)) {
				return true;
			}
		}
		
		return false;
	}

	public NumberRule getResultedRule() {
		NumberRule ret = new NumberRule();
		
		// Numbers come out in HashMap iteration order, not in the order they were added.
		for (String strNumber:mMapIdToNumbers.values()) {
			ret.mNumbers.add(strNumber);
		}
		
		return ret;
	}

	public void attach(NumberRule ruleNumber) {
		if (ruleNumber == null)
			return;
		
		for (String strPhone:ruleNumber.mNumbers) {
			newView(idViewStart++, strPhone);
		}	
		// Rows loaded from an existing rule do not count as unsaved edits.
		setIsDirty(false);
	}
}
