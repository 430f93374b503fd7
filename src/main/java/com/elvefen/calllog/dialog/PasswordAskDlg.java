/*
 * Asks for the password and checks it against the one stored by PasswordUtil. The stored value is
 * read when the view is built, and each button click first runs the base handler. Only button 1
 * then compares the typed text: a mismatch shows a toast, and a match calls onPasswordOK on the
 * listener.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.EditControl;
import com.elvefen.calllog.util.PasswordUtil;

public class PasswordAskDlg extends DialogBase
{
	private OnPasswordAskDlgResultListener	mListener;
	private String							mCurrentPassword 	= "";
	private EditControl 					mEditPassword		= null;

	public interface OnPasswordAskDlgResultListener
	{
		void onPasswordOK();
	}

	public PasswordAskDlg() { }

	public static PasswordAskDlg newInstance()
	{
		PasswordAskDlg dlg = new PasswordAskDlg();
		dlg.setTitle(R.string.password_title);
		dlg.setPositiveText(R.string.dialog_ok);
		dlg.setNegativeText(R.string.dialog_cancel);
		return dlg;
	}

	public void setOnPasswordAskDlgResultListener(
			OnPasswordAskDlgResultListener listener) {
		this.mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		View view = createView(inflater, container);
		LinearLayout contentView = getContentView(view);

		// Re-read on every view creation, so the check uses the value stored at that moment.
		mCurrentPassword = PasswordUtil.getPassword();

		View itemView = inflater.inflate(R.layout.view_password_item, contentView, false);
		// Hides the label so only the input field shows.
		itemView.findViewById(R.id.passwordText).setVisibility(View.GONE);
		mEditPassword = (EditControl)itemView.findViewById(R.id.passwordValue);
		contentView.addView(itemView);
		setEditSoftKeyboard(mEditPassword);

		return view;
	}

	@Override
	protected void onResultButtonClick(final int buttonId)
	{
		// Captures the typed text before the base handler runs, so the comparison uses what was
		// entered at click time.
		final String editPassword = mEditPassword.getTextString();
		super.onResultButtonClick(buttonId);
		
		// Other buttons get only the base handling. On a mismatch the listener is not called,
		// though the base handler has already run.
		if (buttonId == 1)
		{
			if(!mCurrentPassword.equals(editPassword))
			{
				Toast.makeText(getActivity(), R.string.password_invalid, Toast.LENGTH_LONG).show();
				return;
			}

			if(mListener != null) { mListener.onPasswordOK(); }
		}
	}

 }
