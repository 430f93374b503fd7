/*
 * Sets or changes the password. The old-password field appears only when a password is already
 * stored, followed by the new and confirm fields. On button 1 the click checks the old password,
 * then that new and confirm match, then saves through PasswordUtil. A failed check returns early
 * and skips the base handler; a failed save only shows a toast and still reaches it.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.EditControl;
import com.elvefen.calllog.util.PasswordUtil;

public class PasswordSetDlg extends DialogBase
{
	private String					mCurrentPassword 	= "";
	private EditControl 			mEditCurrentPassword= null;
	private EditControl 			mEditNewPassword	= null;
	private EditControl 			mEditConfirmPassword= null;

	public PasswordSetDlg() { }

	public static PasswordSetDlg newInstance()
	{
		PasswordSetDlg dlg = new PasswordSetDlg();
		dlg.setTitle(R.string.password_set_title);
		dlg.setPositiveText(R.string.dialog_set);
		dlg.setNegativeText(R.string.dialog_cancel);
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		View view = createView(inflater, container);
		LinearLayout contentView = getContentView(view);

		mCurrentPassword = PasswordUtil.getPassword();

		// With an empty stored password the old field is never created and mEditCurrentPassword
		// stays null.
		if(!mCurrentPassword.isEmpty())
		{
			View itemView = inflater.inflate(R.layout.view_password_item, contentView, false);
			((TextView)itemView.findViewById(R.id.passwordText)).setText(R.string.password_old);
			mEditCurrentPassword = (EditControl)itemView.findViewById(R.id.passwordValue);
			contentView.addView(itemView);
		}

		View itemView = inflater.inflate(R.layout.view_password_item, contentView, false);
		((TextView)itemView.findViewById(R.id.passwordText)).setText(R.string.password_new);
		mEditNewPassword = (EditControl)itemView.findViewById(R.id.passwordValue);
		contentView.addView(itemView);

		itemView = inflater.inflate(R.layout.view_password_item, contentView, false);
		((TextView)itemView.findViewById(R.id.passwordText)).setText(R.string.password_confirm);
		mEditConfirmPassword = (EditControl)itemView.findViewById(R.id.passwordValue);
		contentView.addView(itemView);

		// The keyboard goes to the first visible field: the old password when it is shown,
		// otherwise the new one.
		if(mEditCurrentPassword != null)
		{
			setEditSoftKeyboard(mEditCurrentPassword);
		}
		else
		{
			setEditSoftKeyboard(mEditNewPassword);
		}

		return view;
	}

	@Override
	protected void onResultButtonClick(final int buttonId)
	{
		if (buttonId == 1)
		{
			// The old password is checked only when one is stored and its field exists.
			if(mCurrentPassword.length() > 0)
			{
				if(mEditCurrentPassword != null)
				{
					if(!mCurrentPassword.equals(mEditCurrentPassword.getTextString()))
					{
						Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_LONG).show();
						return;
					}
				}
			}

			// Two empty fields count as a match, so an empty new password reaches setPassword.
			if(!mEditNewPassword.getTextString().equals(mEditConfirmPassword.getTextString()))
			{
				Toast.makeText(getActivity(), R.string.password_notmatch, Toast.LENGTH_LONG).show();
				return;
			}

			// A failed save shows a toast but does not return, so the base handler below still
			// runs.
			if(!PasswordUtil.setPassword(mEditNewPassword.getTextString()))
			{
				Toast.makeText(getActivity(), R.string.errmessage_failedsetpassword, Toast.LENGTH_LONG).show();
			}
		}

		// Reached for every button except when a check above returned early.
		super.onResultButtonClick(buttonId);
	}

 }
