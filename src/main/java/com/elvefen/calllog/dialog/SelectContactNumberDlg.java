/*
 * Lists a contact's phone numbers, with the dialog's call and SMS actions hidden. Tapping a number
 * sends the contact id, name and number to the listener and dismisses the dialog. The contact is
 * saved to the instance-state Bundle and restored in onCreateView, so the list survives a rebuild.
 */
package com.elvefen.calllog.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.util.ThemeUtils;

public class SelectContactNumberDlg extends DialogBase
{
	/**
	 * Bundle key under which the contact is saved and restored.
	 */
	private static final String STATE_CONTACT = "select_contact_number_contact";

	private OnSelectContactNumberListener	mListener;
	protected ContactInfo	mContactInfo = null;

	public interface OnSelectContactNumberListener
	{
		void onSelectContactNumberResult(final int contactId, final String contactName, final String phoneNumber);
	}

	public SelectContactNumberDlg() { }

	public static SelectContactNumberDlg newInstance(ContactInfo contactInfo)
	{
		final SelectContactNumberDlg dlg = new SelectContactNumberDlg();
		dlg.setContact(contactInfo);
		return dlg;
	}

	/**
	 * Only the contact goes into saved state, so after a rebuild the listener must be set again.
	 */
	public void setOnDialerSearchResultListener(OnSelectContactNumberListener listener)
	{
		mListener = listener;
	}


	protected void setContact(ContactInfo contactInfo)
	{
		mContactInfo = contactInfo;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// putSerializable requires ContactInfo to be Serializable; the whole contact, including
		// its number list, is stored.
		outState.putSerializable(STATE_CONTACT, mContactInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstance)
	{
		// Restores the contact before the number views read it.
		if(saveInstance != null && saveInstance.containsKey(STATE_CONTACT))
		{
			mContactInfo = (ContactInfo)saveInstance.getSerializable(STATE_CONTACT);
		}

		View view = createView(inflater, container);
		LinearLayout contentView = getContentView(view);

		ViewGroup actionView = (ViewGroup)inflater.inflate(R.layout.dialog_actions, contentView, true);
		ViewGroup actionItems = (ViewGroup)actionView.findViewById(R.id.dlgActionItems);

		actionItems.findViewById(R.id.dlgActionCall).setVisibility(View.GONE);
		actionItems.findViewById(R.id.dlgActionSms).setVisibility(View.GONE);

		// mContactInfo is set by newInstance, or restored above when the dialog is rebuilt. The
		// primary number comes first, then the others in list order.
		View numberView = createNumberView(inflater, actionItems, mContactInfo.mPrimaryNumber);
		// Rows for null or empty numbers are skipped.
		if(numberView != null) { actionItems.addView(numberView); }
		for(ContactInfo.NumberInfo number : mContactInfo.mOtherNumbers)
		{
			numberView = createNumberView(inflater, actionItems, number);
			if(numberView != null) { actionItems.addView(numberView); }
		}

		return view;
	}

	protected View createNumberView(LayoutInflater inflater, ViewGroup container, final ContactInfo.NumberInfo number)
	{
		// A missing primary number or an empty number string produces no row.
		if(number == null || TextUtils.isEmpty(number.mNumber))
		{
			return null;
		}

		View view = inflater.inflate(R.layout.view_dlgnumber_item, container, false);
		ThemeUtils.instance().setPressedBackgroundTrans(view);

		((TextView)view.findViewById(R.id.dlgNumberItemType)).setText(number.getTypeLabel());
		((TextView)view.findViewById(R.id.dlgNumberItemText)).setText(number.mNumber);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mListener != null)
				{
					// Reads mContactInfo at click time, so it reports the restored contact after a
					// rebuild.
					mListener.onSelectContactNumberResult(mContactInfo.mContactId, mContactInfo.mContactName, number.mNumber);
				}

				// Dismisses the dialog even when no listener is set.
				getDialog().dismiss();
			}
		});

		return view;
	}
}
