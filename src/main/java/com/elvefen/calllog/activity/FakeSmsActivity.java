/*
 * Lets the user build a fake SMS record and store it through SMSManager.insertFakeSMS. The number,
 * contact name, contact id, date and inbox/sent flag live in fields that start from the launching
 * intent. They change through the click handlers, the date and time dialogs and the
 * ContactSelectActivity result, and each change calls refreshDisplay to redraw the screen from
 * those fields. A contact id of 0 means no contact is linked, so the number is typed into the
 * contact field and checked only when the user accepts. Accept inserts the record and closes on
 * success; cancel closes without saving.
 */
package com.elvefen.calllog.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.manager.SMSManager;
import com.elvefen.calllog.dialog.DatePickerDlg;
import com.elvefen.calllog.dialog.TimePickerDlg;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.view.ActionBarAcceptCancel;

public final class FakeSmsActivity extends BaseActivity {

	/**
	 * Extra keys read once in onCreate; FAKESMS_CONTACTID is read as an int that defaults to 0
	 * when absent.
	 */
	public static final String FAKESMS_NUMBER = "elvefen.calllogmanager.FAKESMS_NUMBER";
	public static final String FAKESMS_CONTACTNAME = "elvefen.calllogmanager.FAKESMS_CONTACTNAME";
	public static final String FAKESMS_CONTACTID = "elvefen.calllogmanager.FAKESMS_CONTACTID";

    /**
     * 0 means no linked contact: the contact field stays editable and insertFakeSms takes the
     * number from it; any other value locks the field to the stored number and name.
     */
    private int mContactId;
    private String mSmsNumber, mContactName;
    /**
     * Epoch milliseconds shared by the time and date pickers, so each dialog starts from, and
     * overwrites, the same value.
     */
    private long mSmsDate;
    /**
     * true stores the message as received (inbox), false as sent.
     */
    private boolean mSmsInbox;
    
    /**
     * Request code matched in onActivityResult to recognise the contact picker's answer.
     */
    private static final int RQS_SELECTION_CONTACT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the app's themes have no action bar; this screen adds one for its accept/cancel bar
		getTheme().applyStyle(R.style.WindowActionBar, true);
		setContentView(R.layout.activity_fakesms);
		
		customizeActionBar();

		// intent params
		mSmsNumber = getIntent().getStringExtra(FAKESMS_NUMBER);
		// Absent extras become empty strings so the edit field and a later insert get empty text
		// rather than null.
		if(mSmsNumber == null)
			mSmsNumber = "";
		mContactName = getIntent().getStringExtra(FAKESMS_CONTACTNAME);
		if(mContactName == null)
			mContactName = "";
		// New messages default to inbox at the current time until the user changes them.
		mSmsInbox = true;
		mSmsDate = System.currentTimeMillis();
		// Without the extra the id is 0, so the number shown from FAKESMS_NUMBER stays editable.
		mContactId = getIntent().getIntExtra(FAKESMS_CONTACTID, 0);
		((TextView)findViewById(R.id.fakesms_contact_edit)).setText(mSmsNumber);

		// feature not available on 4.4 and up
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			findViewById(R.id.fakesms_feature_notavailable).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.fakesms_feature_notavailable).setVisibility(View.GONE);
		
		refreshDisplay();
	}

	/******************************************************************************
	 * Customize the actionbar using the custom view ActionBarAcceptCancel
	 */
	private final void customizeActionBar() {
		setActionBarTitle(R.attr.ic_fakesms, R.string.fakesms_title);

		// getActionBar only has a bar here because the WindowActionBar style was applied in
		// onCreate before setContentView and before this method runs.
		ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.view_actionbar_acceptcancel);
	
		ActionBarAcceptCancel barAcceptCancel = (ActionBarAcceptCancel)actionBar.getCustomView();
		
		barAcceptCancel.setDisplayOptions(R.string.menuitem_insert_title, R.string.menuitem_cancel_title);
		// Accept goes through insertFakeSms, which closes the screen only after a successful
		// insert; cancel closes at once and discards the input.
		barAcceptCancel.setOnAcceptCancelListener(new ActionBarAcceptCancel.OnAcceptCancelListener() {
			
			@Override
			public void onAcceptCancel(boolean bAccept) {
				if(bAccept)
					insertFakeSms();
				else
					finish();
			}
		});
	}
	
	/******************************************************************************
	 * Callback receiver for the actionbar
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bRet = false;
        switch (item.getItemId()) {
            case android.R.id.home:
        		bRet = true;
                finish();
                break;
        }
        // Home closes the screen and consumes the event; every other item falls through to the
        // superclass.
        return bRet == false ? super.onOptionsItemSelected(item) : bRet;
    }
	
	/******************************************************************************
	 * Event entrance
	 */
	public void onChangeInbox(View view) {
		mSmsInbox = true;
		refreshDisplay();
	}

	public void onChangeSent(View view) {
		mSmsInbox = false;
		refreshDisplay();
	}

	public void onChangeTime(View view) {
        TimePickerDlg dlgFragment = TimePickerDlg.newInstance(mSmsDate);
        // Whatever timestamp the dialog returns replaces mSmsDate completely before the screen is
        // redrawn.
        dlgFragment.setOnChangeListener(new TimePickerDlg.OnChangeListener() {
			
			@Override
			public void onChangeTime(long lTime) {
				mSmsDate = lTime;
				refreshDisplay();
			}
		});
        dlgFragment.show(getFragmentManager(), "timeFragment");
	}

	public void onChangeDate(View view) {
        DatePickerDlg dlgFragment = DatePickerDlg.newInstance(mSmsDate);
        dlgFragment.setOnChangeListener(new DatePickerDlg.OnChangeListener() {
			
			@Override
			public void onChangeDate(long lDate) {
				mSmsDate = lDate;
				refreshDisplay();
			}
		});
        dlgFragment.show(getFragmentManager(), "dateFragment");
	}

	/**
	 * Resetting the id to 0 makes refreshDisplay re-enable the field as a phone number input.
	 */
	public void onContactRemove(View view) {
        mSmsNumber = "";
        mContactId = 0;
        mContactName  = "";
        ((TextView)findViewById(R.id.fakesms_contact_edit)).setText(mSmsNumber);
        refreshDisplay();
	}

	public void onContactAdd(View view) {
		try {
			// The extra asks the picker to answer with a phone number; if the activity cannot be
			// started the user only sees a toast.
			Intent intent = new Intent(this, ContactSelectActivity.class);
			intent.putExtra(ContactSelectActivity.REQ_RESPONSE_PHONE, true);

			startActivityForResult(intent, RQS_SELECTION_CONTACT);
		}
		catch(Exception e) {
			Toast.makeText(this, R.string.errmessage_failedstartactivity, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case RQS_SELECTION_CONTACT: {
				// Cancelled picks leave the current contact as it was; a missing name becomes
				// empty so the "<name>" part shows nothing.
				if(resultCode == RESULT_OK) {
					mContactId = data.getIntExtra(ContactSelectActivity.RES_CONTACT_ID, 0);
			        mSmsNumber = data.getStringExtra(ContactSelectActivity.RES_PHONE_NUMBER);
			        mContactName  = data.getStringExtra(ContactSelectActivity.RES_CONTACT_NAME);
			        if(mContactName == null)
			        	mContactName = "";

					refreshDisplay();
				}
			} break;
		}
			
	}
	
	/******************************************************************************
	 * show display
	 */
	private final void refreshDisplay() {
		// change inbox/sent
		findViewById(R.id.fakesms_inbox).setSelected(mSmsInbox);
		findViewById(R.id.fakesms_sent).setSelected(!mSmsInbox);
		
		// update time/date
		((TextView)findViewById(R.id.fakesms_time)).setText(DateTimeUtil.getTimeFormat(mSmsDate));
		((TextView)findViewById(R.id.fakesms_date)).setText(DateTimeUtil.getDateFormat(mSmsDate, false));
		
		// update contact
		TextView contactEdit = (TextView)findViewById(R.id.fakesms_contact_edit);
		// With a linked contact the field shows number and name, e.g. number 555 and name X appear
		// as "555 <X>", and is locked against typing.
		if(mContactId != 0) {
			contactEdit.setText(String.format("%s <%s>", mSmsNumber, mContactName));
			contactEdit.setEnabled(false);
			contactEdit.setInputType(InputType.TYPE_NULL);
		} else {
			// The text is not reset here, so a number the user already typed survives a redraw.
			contactEdit.setEnabled(true);
			contactEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}


	/******************************************************************************
	 * insert the fake sms when the user accepts
	 */
	private void insertFakeSms() {
		// Only a free-typed number is trimmed and checked with isGlobalPhoneNumber; a picked
		// contact's number is used as stored.
		if(mContactId == 0) {
			mSmsNumber = ((TextView)findViewById(R.id.fakesms_contact_edit)).getText().toString().trim();
			if(!PhoneNumberUtils.isGlobalPhoneNumber(mSmsNumber)) {
				Toast.makeText(this, R.string.errmessage_invalidphonenumber, Toast.LENGTH_LONG).show();
				findViewById(R.id.fakesms_contact_edit).requestFocus();
				return;
			}
		}
		// A body that is empty after trimming is refused and focus moves to the body field.
		String szSmsBody = ((TextView)findViewById(R.id.fakesms_body)).getText().toString().trim();
		if(TextUtils.isEmpty(szSmsBody)) {
			Toast.makeText(this, R.string.errmessage_invalidsmsbody, Toast.LENGTH_LONG).show();
			findViewById(R.id.fakesms_body).requestFocus();
			return;
		}

		// On failure the screen stays open with its input so the user can try again.
		if(!SMSManager.instance().insertFakeSMS(mSmsNumber, mContactName, mSmsDate, mSmsInbox, szSmsBody, mContactId)) {
			Toast.makeText(this, R.string.errmessage_failedinsertfakesms, Toast.LENGTH_LONG).show();
		} else
			finish();
	}

}
