package com.elvefen.calllog.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;

import com.elvefen.calllog.util.Utils;

/**
 * Edit text that will auto scale the font size based on the entered text
 */
public final class DialerEditText extends EditText {

	// Min font size, in SP
	private static final int SP_MINTEXT_SIZE = 20;

	// Current original font size
	private float mOrigTextSize;
	// Current min font size, in pixel
	private float mMinTextSize;
	// Empty paint for calculation
	private Paint mTestPaint;

	public DialerEditText(Context context) {
		this(context, null);
	}

	public DialerEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DialerEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// In the layout preview none of this setup runs, so mTestPaint stays null and the size
		// limits stay 0.
		if (isInEditMode() == false) {
			setSingleLine(true);
			setLines(1);
			setGravity(Gravity.CENTER);

			disableSoftInput();

			setCursorVisible(false);

			mTestPaint = new Paint();
			mTestPaint.set(getPaint());

			// Read once here, this is the upper bound of every later resize. Later resizes do not
			// change it, so the font can grow back to this size.
			mOrigTextSize = getTextSize();

			mMinTextSize = Utils.spToPx(SP_MINTEXT_SIZE);
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		resizeFont(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			resizeFont(getText().toString(), w);
		}

	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// The cursor is hidden at construction and turned on at first focus. Nothing here hides it
		// again.
		if (focused) {
			setCursorVisible(true);
		}
	}

	/**
	 * Resize font size so it fits text width
	 * 
	 * @param text
	 * @param textWidth
	 */
	private void resizeFont(String text, int textWidth) {

		// The width is 0 while the view is being built, so this return keeps resizeFont from using
		// mTestPaint before it is set. Empty text keeps the last size instead of restoring the
		// original.
		if (textWidth <= 0 || text == null || text.length() == 0) {
			return;
		}

		// adjust text size
		final int targetWidth = textWidth - getPaddingLeft() - getPaddingRight();
		float hi = mOrigTextSize;
		float lo = mMinTextSize;

		// copy of the paint to have the same properties, but we won't change
		// this paint
		mTestPaint.set(getPaint());

		// Binary search that stops once the gap is 0.5 px or less. lo is always the minimum or a
		// size measured narrower than targetWidth. For example, from 60 to 30 px it takes 6 steps.
		// If even the minimum is too wide, lo stays at the minimum.
		while ((hi - lo) > 0.5f) {
			final float size = (hi + lo) / 2f;
			mTestPaint.setTextSize(size);
			if (mTestPaint.measureText(text) >= targetWidth) {
				hi = size; // too big
			} else {
				lo = size; // too small
			}
		}

		// Pixel unit, because both bounds are in pixels. The result never exceeds mOrigTextSize.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
	}

	/**
	 * disable the default softinput and selection popup
	 */
	@SuppressLint("NewApi")
	protected void disableSoftInput() {

		// Either branch sets the input type raw, so the field stays focusable and selectable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setRawInputType(InputType.TYPE_CLASS_PHONE);
			setTextIsSelectable(true);
		}
		else {
			setRawInputType(InputType.TYPE_NULL);
			setFocusable(true);
		}

	}

}
