/*
 * Builds a phone keypad of twelve keys inside a vertical layout and reports taps to a listener.
 * Construction inflates the host layout, then fills its four row containers with three keys each,
 * pairing every key with an Android key code and the matching DTMF tone constant. Each key
 * forwards its click and long click, with that pair, to whatever listener is set when the event
 * happens, so the listener can be attached after the keypad is built.
 */
package com.elvefen.calllog.view;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;

/**
 * Host view which will place the dialer keys and take care of event
 */
public final class DialerHost extends LinearLayout {

	// Listener for the key
	public interface OnKeyListener {
		/**
		 * Receives the key code and its DTMF tone constant when a key is tapped.
		 */
		public void onItemClick(int keyCode, int toneType);

		/**
		 * The value returned here becomes the key's long-click result; returning true consumes the
		 * press, so Android does not also deliver a click.
		 */
		public boolean onItemLongClick(int keyCode, int toneType);
	}

	/**
	 * Stays null until set; while null, taps are ignored and long clicks report not handled.
	 */
	private OnKeyListener mListener = null;

	public void setOnKeyListener(OnKeyListener li) {
		mListener = li;
	}

	public DialerHost(Context context) {
		this(context, null);
	}

	public DialerHost(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		// Skipped in the layout editor preview, so no keys are inflated there.
		if (isInEditMode() == false) {
			initView(context);
		}
	}

	public DialerHost(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Init and add all dialer buttons to this view
	 * 
	 * @param context
	 */
	protected void initView(Context context) {

		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// Attaching to this view makes the inflated rows its children, which is why the
		// findViewById calls below can reach dialer_row1 to dialer_row4.
		LayoutInflater.from(context).inflate(R.layout.view_dialer_host, this, true);

		// row 1
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.dialer_row1);

		// Keys appear left to right in call order, because each addDialerKey call appends to the
		// end of its row.
		addDialerKey(linearLayout, KeyEvent.KEYCODE_1, ToneGenerator.TONE_DTMF_1, R.drawable.ic_keypad_1);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_2, ToneGenerator.TONE_DTMF_2, R.drawable.ic_keypad_2);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_3, ToneGenerator.TONE_DTMF_3, R.drawable.ic_keypad_3);

		// row 2
		linearLayout = (LinearLayout) findViewById(R.id.dialer_row2);

		addDialerKey(linearLayout, KeyEvent.KEYCODE_4, ToneGenerator.TONE_DTMF_4, R.drawable.ic_keypad_4);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_5, ToneGenerator.TONE_DTMF_5, R.drawable.ic_keypad_5);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_6, ToneGenerator.TONE_DTMF_6, R.drawable.ic_keypad_6);

		// row 3
		linearLayout = (LinearLayout) findViewById(R.id.dialer_row3);

		addDialerKey(linearLayout, KeyEvent.KEYCODE_7, ToneGenerator.TONE_DTMF_7, R.drawable.ic_keypad_7);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_8, ToneGenerator.TONE_DTMF_8, R.drawable.ic_keypad_8);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_9, ToneGenerator.TONE_DTMF_9, R.drawable.ic_keypad_9);

		// row 4; 
		linearLayout = (LinearLayout) findViewById(R.id.dialer_row4);

		addDialerKey(linearLayout, KeyEvent.KEYCODE_STAR, ToneGenerator.TONE_DTMF_S, R.drawable.ic_keypad_star);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_0, ToneGenerator.TONE_DTMF_0, R.drawable.ic_keypad_0);
		addDialerKey(linearLayout, KeyEvent.KEYCODE_POUND, ToneGenerator.TONE_DTMF_P, R.drawable.ic_keypad_pound);
	}

	/**
	 * Add a dialer key element to the parent container
	 * 
	 * @param parent
	 * @param keyCode
	 * @param toneType
	 * @param imageResId
	 */
	protected void addDialerKey(ViewGroup parent, final int keyCode, final int toneType, int imageResId) {

		// Inflated with the row as parent but not attached, so the row's layout params apply while
		// the view is added only after its theme, tag and listeners are set.
		LinearLayout dialerItem = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_dialer_item, parent, false);

		ThemeUtils.instance().setPressedBackgroundTrans(dialerItem, R.attr.color_mainfade, 0, true);

		ThemeUtils.instance().setImageState((ImageView) dialerItem.findViewById(R.id.dialerImage), imageResId);

		// set tag, so we can find it later
		dialerItem.setTag(keyCode);

		// add click event
		dialerItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(keyCode, toneType);
				}
			}
		});

		// add long click event
		dialerItem.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mListener != null) {
					return mListener.onItemLongClick(keyCode, toneType);
				}
				// Without a listener the long press is not consumed, so normal click handling
				// still runs.
				return false;
			}
		});

		// add view to container
		parent.addView(dialerItem);
	}
}
