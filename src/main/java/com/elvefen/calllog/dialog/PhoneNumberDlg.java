/*
 * Shows one phone-number edit field with OK and Cancel buttons. It has no listener of its own; the
 * caller reads the entered text through getPhoneNumber.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.EditControl;

public class PhoneNumberDlg extends DialogBase
{
	private EditControl		mPhoneEdit;

	public PhoneNumberDlg() { }

	public static PhoneNumberDlg newInstance()
	{
		PhoneNumberDlg dlg = new PhoneNumberDlg();
		dlg.setTitle(R.string.dlg_phone_number_title);
		dlg.setPositiveText(R.string.dialog_ok);
		dlg.setNegativeText(R.string.dialog_cancel);
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		View view = createView(inflater, container);
		LinearLayout contentView = getContentView(view);

		// Because the layout is attached to contentView, inflate returns contentView, and
		// findViewById searches from there.
		View phoneView = inflater.inflate(R.layout.dialog_phone_number, contentView, true);
		mPhoneEdit = (EditControl)phoneView.findViewById(R.id.editPhoneNumber);
		setEditSoftKeyboard(mPhoneEdit);

		return view;
	}

	public String getPhoneNumber()
	{
		// Returns an empty string when called before the view has been created.
		return mPhoneEdit == null ? "" : mPhoneEdit.getTextString();
	}
 }
