/*
 * Lets the user build a made-up call log entry (direction, duration, date and time, number or
 * contact) and insert it into the device call log. onCreate wires each part of the form, and each
 * part keeps its value in a field that an update method redraws after each change. Intent extras
 * can prefill the number and contact, and the contact picker is started for request 1003 and read
 * back in onActivityResult. The insert action calls doInsert, which checks the number, builds a
 * LogInfo from the fields and finishes the activity only if CallLogManager reports a positive
 * insert result.
 */
package com.elvefen.calllog.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.ActionBarCustom;
import com.elvefen.calllog.controls.EditControl;
import com.elvefen.calllog.controls.RadioControl;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.DurationPickerDlg;
import com.elvefen.calllog.manager.CallLogManager;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Pressing the INSERT action bar item submits the form, and the activity stays open when the
 * insert fails.
 */
public class FakeCallActivity extends BaseActivity implements ActionBarCustom.OnActionBarListener {

	public static final String REQ_FAKECALL_NUMBER = "elvefen.FAKECALL_NUMBER";
	public static final String REQ_FAKECALL_CONTACT = "elvefen.FAKECALL_CONTACT";
	
	private static final class ActionBarItems {
		public static final int INSERT = 21;
	}
	
	/**
	 * -1 until initDirection clicks the incoming button during onCreate, so by the time the user
	 * can act the direction is always 0, 1 or 2.
	 */
	protected int mCallDirection = -1;
	protected Calendar mCallDate = GregorianCalendar.getInstance();
	protected int mCallDuration = 0;
	/**
	 * A nonzero id means a picked contact whose name and number fill the field and lock it; 0
	 * means the number is typed by hand.
	 */
	protected int mContactId = 0;
	protected String mContactName = "";
	protected String mNumber = "";
	protected EditControl mEditContact = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fakecall);
		
		ActionBarCustom actionBar = (ActionBarCustom)findViewById(R.id.actionBar);
		actionBar.addRightItem(ActionBarItems.INSERT, R.drawable.ic_done, R.string.title_insert);
		actionBar.setOnActionBarListener(FakeCallActivity.this);
		
		// Order matters: initDirection clicks "incoming", which calls updateDuration, and
		// initDuration then resets the duration to 0 and redraws.
		initDirection();
		initDuration();
		initDate();
		initContact(getIntent());
	}


	@Override
	public boolean onActionBarItemClick(int itemId, View v) {
		// The base class handles its own items first; only unhandled ids reach the INSERT case.
		if (super.onActionBarItemClick(itemId, v))
			return true;
		
		switch (itemId) {
			case ActionBarItems.INSERT: {
				if (doInsert())
					finish();
				return true;
			}
		}
		return false;
	}	
	
	protected void initDirection() {
		final ViewGroup container = (ViewGroup)findViewById(R.id.fakeCallContainer);
		
		// direction 0: incoming
		final RadioControl radioControlInc = (RadioControl)findViewById(R.id.fakeCallDirectionIncoming);		
		radioControlInc.setImageDrawable(ThemeUtils.instance().getCallDirection(this, 0));
		radioControlInc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RadioControl does not group itself, so each click clears the others in the
				// container before storing the new direction.
				radioControlInc.uncheckOthers(container);
				updateDirection(0);
			}
		});

		// direction 1: outgoing
		final RadioControl radioControlOut = (RadioControl)findViewById(R.id.fakeCallDirectionOutgoing);		
		radioControlOut.setImageDrawable(ThemeUtils.instance().getCallDirection(this, 1));
		radioControlOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioControlOut.uncheckOthers(container);
				updateDirection(1);
			}
		});
		
		
		// direction 2: missed
		final RadioControl radioControlMiss = (RadioControl)findViewById(R.id.fakeCallDirectionMissed);		
		radioControlMiss.setImageDrawable(ThemeUtils.instance().getCallDirection(this, 2));
		radioControlMiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				radioControlMiss.uncheckOthers(container);
				updateDirection(2);
			}
		});
		
		// Selects incoming by default through the same click path, so the field and the radio
		// state stay in step.
		radioControlInc.performClick();
	}
	
	/**
	 * Choosing missed (2) sets the duration to 0, and a duration picked earlier is not restored
	 * when another direction is chosen later.
	 */
	protected void updateDirection(int direction) {
		mCallDirection = direction;
		// missed calls have no duration
		if (mCallDirection == 2)
			mCallDuration = 0;
		updateDuration();
	}
	
	protected void initDuration() {
		mCallDuration = 0;
		updateDuration();
		findViewById(R.id.fakeCallDuration).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DurationPickerDlg dialogDuration = DurationPickerDlg.newInstance(mCallDuration);
				dialogDuration.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
					@Override
					public boolean onDialogResult(int result) {
						
						// Only result code 1 copies the picked duration; any other result leaves
						// mCallDuration unchanged.
						switch (result) {
						case 1:
							mCallDuration = dialogDuration.getDuration();
							updateDuration();
							return true;
						}
						return false;
					}
				});
				dialogDuration.show(getFragmentManager(), "");
			}
		});		
	}
	
	protected void updateDuration() {
		TextView textDurarion = (TextView)findViewById(R.id.fakeCallDuration);
		textDurarion.setText(DateTimeUtil.getDuration(mCallDuration));
		// While the call is missed the duration text does not react to taps, so the duration stays
		// 0 for missed calls.
		textDurarion.setClickable(mCallDirection != 2);
	}
	
	protected void initDate() {
		// Starts from the current moment, and each picker changes only its own fields: a time of
		// 14:30 replaces hour and minute but keeps the date, seconds and milliseconds.
		mCallDate.setTimeInMillis(System.currentTimeMillis());
		updateDate();
		findViewById(R.id.fakeCallTime).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerDialog timeDlg = new TimePickerDialog(FakeCallActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						mCallDate.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
						mCallDate.set(GregorianCalendar.MINUTE, minute);
						updateDate();
					}
				}, mCallDate.get(GregorianCalendar.HOUR_OF_DAY), mCallDate.get(GregorianCalendar.MINUTE), true);
				
				timeDlg.show();
			}
		});
		
		findViewById(R.id.fakeCallDate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dateDlg = new DatePickerDialog(FakeCallActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePickerDialog gives a zero-based month, the same as Calendar.MONTH,
						// so it is stored without conversion.
						mCallDate.set(GregorianCalendar.YEAR, year);
						mCallDate.set(GregorianCalendar.MONTH, monthOfYear);
						mCallDate.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
						updateDate();
					}
				}, mCallDate.get(GregorianCalendar.YEAR), mCallDate.get(GregorianCalendar.MONTH), mCallDate.get(GregorianCalendar.DAY_OF_MONTH));
				
				dateDlg.show();
			}
		});
	}
	
	protected void updateDate() {
		((TextView)findViewById(R.id.fakeCallTime)).setText(DateTimeUtil.getTimeFormat(mCallDate.getTimeInMillis()));
		((TextView)findViewById(R.id.fakeCallDate)).setText(DateTimeUtil.getDateFormat(mCallDate.getTimeInMillis(), false));
	}

	protected void initContact(Intent intent) {
		mEditContact = (EditControl)findViewById(R.id.fakeCallNumber);
		
		if (intent != null) {
			String number = intent.getStringExtra(REQ_FAKECALL_NUMBER);
			if (!TextUtils.isEmpty(number))
				mNumber = number;
			
			// The contact is kept only if the id is nonzero and ContactManager finds it; otherwise
			// the screen falls back to a plain number, which may still come from the number extra.
			int contactId = intent.getIntExtra(REQ_FAKECALL_CONTACT, 0);
			if (contactId != 0) {
				ContactInfo contactInfo = ContactManager.instance().findContactInfo(contactId);
				if (contactInfo != null) {
					mContactName = contactInfo.mContactName;
					mContactId = contactId;
				}
			}
		}
		
		ThemeUtils.instance().setPressedBackgroundTrans(findViewById(R.id.fakeCallNumberRemove), R.attr.color_mainfade, 0, true);
		findViewById(R.id.fakeCallNumberRemove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing drops the contact and the number together, which makes the field
				// editable again through updateContact.
				mContactId = 0;
				mContactName = "";
				mNumber = ""; 
				updateContact();
			}
		});

		ThemeUtils.instance().setPressedBackgroundTrans(findViewById(R.id.fakeCallNumberAdd), R.attr.color_mainfade, 0, true);
		findViewById(R.id.fakeCallNumberAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FakeCallActivity.this, ContactSelectActivity.class); 
				// Asks the picker to return a phone number together with the contact id and name
				// read in onActivityResult.
				intent.putExtra("elvefen.RESPONSE_PHONE", true);
				startActivityForResult(intent, 1003); 
			}
		});
		
		updateContact();
	}
	
	protected void updateContact() {
		if (mContactId != 0) {
			// For example, contact "Ann" with number "555" shows "Ann <555>"; the field is
			// disabled so this display text can't be edited and later taken as a number.
			mEditContact.setText(String.format("%s <%s>", mContactName, mNumber));
			mEditContact.setEnabled(false);
			mEditContact.setInputType(InputType.TYPE_NULL);
		}
		else  {
			mEditContact.setText(mNumber);
			mEditContact.setEnabled(true);
			mEditContact.setInputType(InputType.TYPE_CLASS_PHONE);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result without a contact id (0) leaves the current contact and number as they are.
		if (resultCode == Activity.RESULT_OK && requestCode == 1003) {
			if (data != null) {
				int contactId = data.getIntExtra("elvefen.RES_CONTACT_ID", 0);
				if (contactId != 0) {
					mContactId = contactId;
					mContactName = data.getStringExtra("elvefen.RES_CONTACT_NAME");
					mNumber = data.getStringExtra("elvefen.RES_PHONE_NUMBER");
					updateContact();
				}
			}
		}
	}
	
	protected boolean doInsert() {
		try
		{
			// The field text is read only when no contact is picked, because with a contact it
			// holds the "name <number>" display rather than a number.
			if (mContactId == 0)
				mNumber = mEditContact.getTextString();
			
			if (!TextUtils.isEmpty(mNumber)) {
				LogInfo logInfo = new LogInfo(-1, -2, 
											  mNumber, mCallDate.getTimeInMillis(), 
											  mCallDuration, mCallDirection, 0);
				
				// A positive return from insertCallLog counts as success; zero or less shows an
				// error and keeps the form open.
				if (CallLogManager.insertCallLog(logInfo) > 0)
					return true;
				else
					Toast.makeText(FakeCallActivity.this, R.string.errmessage_failedinsertfakecall, Toast.LENGTH_LONG).show();
			}
			else {
				// An empty number puts focus back on the field and opens the keyboard so the user
				// can type one.
				Toast.makeText(FakeCallActivity.this, R.string.errmessage_invalidphonenumber, Toast.LENGTH_LONG).show();
				mEditContact.requestFocus();
				Utils.showSoftKeyboard(mEditContact);
			}
		}
		catch(Exception ex) {
			// Any exception is reported and leads to false, so the activity stays open instead of
			// finishing.
			ExceptionHandling.handleException(ex);
		}
		return false;
	}
}
