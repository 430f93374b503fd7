/*
 * Phone dialer screen. Keypad presses from DialerHost become key events in the DialerEditText, and
 * every text change re-filters DialerSearch. The call button dials the typed number and then
 * clears it. On an empty field it instead fills in LogManager's last number without dialing. Long
 * presses add '+' or ',' or, on an empty field, start voicemail or speed dial. KeypadTone is
 * started or stopped in onResume according to the keypad tone preference, and stopped in onPause
 * and onDestroy. Search clicks and the result dialog write the chosen number back into the field.
 */
package com.elvefen.calllog.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.controls.PopupMenuView;
import com.elvefen.calllog.dialog.DialerResultDlg;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.KeypadTone;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.view.DialerEditText;
import com.elvefen.calllog.view.DialerHost;
import com.elvefen.calllog.view.DialerSearch;

public class DialerFragment extends BaseFragment implements DialerHost.OnKeyListener, DialerSearch.OnDialerListener
{	
	// init
	private DialerEditText mNumber = null;
	private DialerSearch mDialerSerach = null;
	private DialerHost mDialerHost = null;
	/**
	 * Created in onCreateView; the lifecycle methods below attach and detach it.
	 */
	private KeypadTone mKeypadTone = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_dialer, container, false);
		
		// dialer host
		mDialerHost = (DialerHost)root.findViewById(R.id.dialerHost);
		mDialerHost.setOnKeyListener(this);
		
		// dialer search
		mDialerSerach = (DialerSearch)root.findViewById(R.id.dialerSearch);
		mDialerSerach.setOnDialerListener(this);
		
		// dialer number
		mNumber = (DialerEditText)root.findViewById(R.id.dialerNumber);
		mNumber.addTextChangedListener(new TextWatcher() 
		{                                    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
            	// update search
            	if (mDialerSerach != null)
            		mDialerSerach.setFilter(s.toString());
            }                       
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}                       

            @Override
            public void afterTextChanged(Editable s) {}
        });
		
		// number delete, long click to clear
		ImageView numberDel = (ImageView)root.findViewById(R.id.dialerNumberDel);
		numberDel.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v) 
			{
				// Tone -1 sends a delete with no sound; see the tone check in
				// sendKeyToDialerNumber.
				sendKeyToDialerNumber(KeyEvent.KEYCODE_DEL, -1);
			}
		});
		
		numberDel.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v)
			{
				DialerFragment.this.clearNumber();
				return true;
			}
		});
		
		ThemeUtils.instance().setImageState(numberDel, R.drawable.ic_keypad_del, R.attr.color_backstrong, 0, R.attr.color_mainstrong);
		
		// dialer tone
		mKeypadTone = new KeypadTone(getActivity());
		
		// dialer call		
		final View callCall = root.findViewById(R.id.dialerCall);
		ThemeUtils.instance().updatePreLOLBkColor(callCall, R.attr.color_specialstrong, R.attr.color_special);		
		callCall.setOnClickListener(new View.OnClickListener()
		{		
			@Override
			public void onClick(View view) 
			{
				String number = getNumber();
								
				if (TextUtils.isEmpty(number))
				{
					// An empty field turns the button into a redial fill-in. The last number is
					// only shown, and a second press calls it through the branch below.
					number = LogManager.instance().getLastNumber();
					if (!TextUtils.isEmpty(number))
						setNumber(number);	
				}
				else
				{
					CustomActions.actionCall(getBaseActivity(), number);
					// Cleared only after the call action is started, so the field is empty
					// afterwards.
					clearNumber();
				}
			}
		});					                

        return root;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// attach tone service
		if (mKeypadTone != null)
		{
			// The preference defaults to 1, so tones are on unless it is stored as 0 or less.
			if (AppPrefereces.getIntPref("pref.dialer.keypadtone", 1) > 0)
				mKeypadTone.onCreate();
			else
				mKeypadTone.onDestroy();
		}
		
		// update from activity
		if (MainActivityImpl.class.isInstance(getBaseActivity()))
		{
			MainActivityImpl activity = (MainActivityImpl)getBaseActivity();
			// Runs on every resume, so a number held by the activity replaces whatever was typed;
			// an empty one leaves the field unchanged.
			String number = activity.getDialNumber();
			if (!TextUtils.isEmpty(number))
				setNumber(number);
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// detach 
		if (mKeypadTone != null)
			mKeypadTone.onDestroy();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// detach 
		if (mKeypadTone != null)
			mKeypadTone.onDestroy();
	}
	
	protected void setNumber(String number)
	{
		mNumber.setText(number);
		
		// move selection to end
		if (number != null)
			mNumber.setSelection(number.length());
	}
	
	private void clearNumber()
	{
		mNumber.setText("");
	}
	
	private String getNumber()
	{
		return mNumber.getText().toString();
	}
	
	// callback dialer item click
	@Override
	public void onItemClick(int key, int tone)
	{
		sendKeyToDialerNumber(key, tone);
	}
	
	// callback dialer item long click
	@Override
	public boolean onItemLongClick(int key, int tone)
	{
		// init
		boolean handled = false;
		// Read before any key is sent, so the long-press behaviour of most keys depends on whether
		// the field was empty.
		boolean emptyNumber = TextUtils.isEmpty(getNumber());
		
		// long click
		switch (key)
		{
			case KeyEvent.KEYCODE_0:
				// Long-pressing 0 appends '+' with tone 11, whether or not the field is empty.
				sendKeyToDialerNumber(KeyEvent.KEYCODE_PLUS, 11); 
				handled = true;
				break;
				
			case KeyEvent.KEYCODE_1:			
				if (emptyNumber)
				{
					// Voicemail fires only on an empty field; otherwise handled stays false.
					CustomActions.actionVoiceMail(getBaseActivity());
					handled = true;
				}
				break;
				
			// speed dial
			case KeyEvent.KEYCODE_2:
				handled = callSpeedDial(emptyNumber, 2);
				break;
				
			case KeyEvent.KEYCODE_3:
				handled = callSpeedDial(emptyNumber, 3);
				break;
				
			case KeyEvent.KEYCODE_4:
				handled = callSpeedDial(emptyNumber, 4);
				break;
				
			case KeyEvent.KEYCODE_5:
				handled = callSpeedDial(emptyNumber, 5);
				break;
				
			case KeyEvent.KEYCODE_6:
				handled = callSpeedDial(emptyNumber, 6);
				break;
			
			case KeyEvent.KEYCODE_7:
				handled = callSpeedDial(emptyNumber, 7);
				break;
				
			case KeyEvent.KEYCODE_8:
				handled = callSpeedDial(emptyNumber, 8);
				break;
					
			case KeyEvent.KEYCODE_9:
				handled = callSpeedDial(emptyNumber, 9);
				break;
			
			case KeyEvent.KEYCODE_STAR:			
				if (!emptyNumber)
				{
					// A long press on '*' adds a comma only after something has been typed.
					sendKeyToDialerNumber(KeyEvent.KEYCODE_COMMA, 10); 
					handled = true;
				}
				break;
				
			default:
				// On an empty field, other keys report handled without doing anything here.
				if (emptyNumber)
					handled = true;
				break;
		}
		
		return handled;
	}
	
	private boolean callSpeedDial(boolean emptyNumber, final int type)
	{
		boolean handled = false;

		// Speed dial fires only on an empty field; with digits typed it returns false.
		if (emptyNumber)
		{
			handled = true;
			// The slot number equals the key's digit, so keys 2 to 9 read slots 2 to 9.
			String number = AppPrefereces.getSpeedDialNumber(type);
			if (TextUtils.isEmpty(number))
			{
				DialogBase dlg = new DialogBase();
				dlg.setTitle(R.string.setting_speeddial_name);
				dlg.setContentText(R.string.no_speeddial);
				dlg.setPositiveText(R.string.dialog_ok);
				dlg.setNegativeText(R.string.dialog_cancel);
				dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() 
				{
					@Override
					public boolean onDialogResult(int button) 
					{
						// Button 1 opens speed dial selection for this slot; type is final so the
						// listener can capture it.
						if (button == 1)
						{
							getBaseActivity().startActivitySpeeddialSelect(type);
							return true;
						}

						return false;
					}
				});
				
				showDialog(dlg);
			}
			else
				CustomActions.actionCall(getBaseActivity(), number);
		}
		
		return handled;
	}
	
	// send key, and play tone if exist
	private void sendKeyToDialerNumber(int keyCode, int tone)
	{
		// send key
		mNumber.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		
        // play tone
		if (mKeypadTone != null && tone >= 0)
			mKeypadTone.playTone(tone);
	}
	
	// dialer search
	@Override
	public void onDialerSearchClick(String number)
	{
		setNumber(number);
	}
	
	@Override
	public void onDialerSearchResult()
	{
		// The dialog is seeded with the current text, and picking a result replaces the field
		// through setNumber.
		DialerResultDlg dialerResultDlg = DialerResultDlg.newInstance(getNumber());
		dialerResultDlg.setTitle(R.string.searchresult_speeddial);
		dialerResultDlg.setNegativeText(R.string.dialog_cancel);
		dialerResultDlg.setOnDialerSearchResultListener(new DialerResultDlg.OnDialerResultListener() 
		{					
			@Override
			public void onDialerSearchResultClick(String number)
			{
				setNumber(number);
			}
		});
		
		showDialog(dialerResultDlg);
	}
	
	@Override
	public void onDialerSearchAdd()
	{
		// Get the number
		String number = getNumber();
		// Adding a contact needs a typed number; taps on an empty field do nothing.
		if (!TextUtils.isEmpty(number))
			CustomActions.actionAddContact(getBaseActivity(), number);
	}
	
	// get option menu
	@Override
	public PopupMenuView getOptionsMenu()
	{
		return PopupMenuView.newPopupDialer(getBaseActivity());
	}
}
