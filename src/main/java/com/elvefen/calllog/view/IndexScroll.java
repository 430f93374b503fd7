package com.elvefen.calllog.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Custom view to display index scroll for the list view
 */
public final class IndexScroll extends LinearLayout {

	private final String ALL_LIST_INDEXES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final String SMALL_LIST_INDEXES = "ACEGIKMOQSUWY"; // small screens

	private String mIndexes = ALL_LIST_INDEXES;
	/**
	 * Starts with the full alphabet and is switched in initView on short screens.
	 */
	private int mIndexCount = mIndexes.length();

	private boolean mIsTouch = false;
	private char mCurentLetter = 0;

	// this is the listener to the index fragment
	public interface OnIndexScrollListener {
		public void onShowLetter(char c);

		public void onHideLetter();
	}

	// event listener for the index scroll
	private OnIndexScrollListener mListener = null;

	public void setOnIndexScrollListener(OnIndexScrollListener li) {
		mListener = li;
	}

	public IndexScroll(Context context) {
		this(context, null);
	}

	public IndexScroll(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IndexScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		initView(context);
	}

	protected void initView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		// layout params for the index text
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1;

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Screens under 800 px high show every other letter, which is 13 entries.
		if (displayMetrics.heightPixels < 800) {
			mIndexes = SMALL_LIST_INDEXES;
			mIndexCount = mIndexes.length();
		}

		// display all the letter inside the index
		setWeightSum(mIndexCount);
		for (int index = 0; index < mIndexCount; index++) {
			addLetter(context, params, mIndexes.charAt(index));
		}
	}

	/**
	 * Add a letter to the linear layout
	 * 
	 * @param context
	 * 
	 * @param params
	 *            letter params, for layout
	 * @param letter
	 *            Letter to display
	 */
	private void addLetter(Context context, LayoutParams params, char letter) {

		TextView textview = new TextView(context);
		textview.setLayoutParams(params);

		// center it and display
		textview.setGravity(Gravity.CENTER_HORIZONTAL);
		textview.setText(Character.toString(letter));
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		textview.setTypeface(Typeface.DEFAULT_BOLD);
		addView(textview);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// make sure we capture the events & convert to words
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Only a press inside the view starts tracking. Returning true keeps the following
			// move and up events coming here.
			if (contains(event.getX(), event.getY())) {
				mIsTouch = true;

				// get current letter
				char letter = getCharByPoint(event.getY());

				// change the current letter
				if (letter != mCurentLetter) {
					mCurentLetter = letter;

					if (mListener != null) {
						mListener.onShowLetter(mCurentLetter);
					}
				}

				return true;
			}
		}
			break;

		case MotionEvent.ACTION_MOVE: {

			// Moves outside the view are ignored but do not end tracking.
			if (mIsTouch & contains(event.getX(), event.getY())) {
				// get current letter
				char letter = getCharByPoint(event.getY());

				// change the current letter
				if (letter != mCurentLetter) {
					mCurentLetter = letter;

					if (mListener != null) {
						mListener.onShowLetter(mCurentLetter);
					}
				}

				return true;
			}
		}
			break;

		// Up or cancel ends tracking and resets the letter, so the next press fires even if it
		// lands on the same letter.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsTouch) {
				mIsTouch = false;
				mCurentLetter = 0;

				if (mListener != null) {
					mListener.onHideLetter();
				}
			}
			break;
		}

		// Unhandled events, and presses outside the view, are not consumed.
		return false;
	}

	/**
	 * checks if point is inside the view
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	private boolean contains(float x, float y) {
		return (x >= 0 && y >= 0 && x < getWidth() && y < getHeight());
	}

	private char getCharByPoint(float y) {

		// y is clamped to 0..height before scaling.
		if (y < 0) {
			y = 0;
		}

		int viewHeight = getHeight();
		if (y > viewHeight) {
			y = viewHeight;
		}

		// Maps y onto the full alphabet. At half the height, pos is 13 and gives 'N'. At y equal
		// to the height, pos is 26 and is clamped to index 25, 'Z'.
		float pos = (y / getHeight()) * ALL_LIST_INDEXES.length();
		int index = (int) pos;

		if (index < 0) {
			index = 0;
		}
		else if (index >= ALL_LIST_INDEXES.length()) {
			index = ALL_LIST_INDEXES.length() - 1;
		}

		return ALL_LIST_INDEXES.charAt(index);
	}

}
