/*
 * A section heading: a vertical LinearLayout with a text label and an optional image button. The
 * constructor reads the styled attributes into fields, inflates the layout, then calls updateView
 * to push the fields into the child views. That order matters, because updateView needs both the
 * fields and the inflated views. The image button appears only when a drawable attribute is given,
 * and its clicks go to an OnHeaderListener. In the layout editor the constructor returns before
 * inflating, so the header stays empty there.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

public class SectionHeader extends LinearLayout {

	public interface OnHeaderListener {
		/**
		 * Receives the image view that was clicked.
		 */
		public void onButtonClick(View view);
	}

	// --------------------------------------------------------------------------------------------
	protected String mText;
	protected Drawable mDrawableImage = null;
	protected boolean mUpperText = false;
	/**
	 * Read when a click happens, so it may be set after construction.
	 */
	protected OnHeaderListener mListener;

	// --------------------------------------------------------------------------------------------
	public void setOnHeaderListener(final OnHeaderListener listener) {
		mListener = listener;
	}

	// --------------------------------------------------------------------------------------------
	public SectionHeader(final Context context) {
		this(context, null, 0);
	}

	// --------------------------------------------------------------------------------------------
	public SectionHeader(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// --------------------------------------------------------------------------------------------
	public SectionHeader(final Context context, final AttributeSet attrs, final int defStyle) {

		// call super implementation
		super(context, attrs);

		// return in edit mode
		if (isInEditMode()) {
			// Returning here skips attribute reading, inflation and updateView.
			return;
		}

		// read attributes
		updateAttributes(context, attrs);

		// apply layout
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.view_section_header, this, true);

		// update view
		updateView();
	}

	// --------------------------------------------------------------------------------------------
	public void updateAttributes(final Context context, final AttributeSet attrs) {

		// Indices in SectionHeaderStyles: 0 is the text, 1 the upper-case flag, 2 the image
		// drawable.
		TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.SectionHeaderStyles, 0, 0);

		if (typeArray == null) {
			return;
		}

		try {
			mText = typeArray.getString(0);
			mUpperText = typeArray.getBoolean(1, false);
			mDrawableImage = typeArray.getDrawable(2);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		} finally {
			// Recycled in finally so it is released even when reading an attribute throws.
			typeArray.recycle();
		}
	}

	// --------------------------------------------------------------------------------------------
	public void updateView() {
		// text

		if (!TextUtils.isEmpty(mText)) {
			((TextView) findViewById(R.id.sectionHeaderText)).setText(mUpperText ? mText.toUpperCase() : mText);
		}

		// image/button

		View imageView = findViewById(R.id.sectionHeaderImage);
		// With no drawable the image is GONE and gets no click listener; calling updateView again
		// after the fields change replaces any earlier listener.
		if (mDrawableImage == null) {
			imageView.setVisibility(View.GONE);
		} else {

			// -- set pressed background
			ThemeUtils.instance().setPressedBackgroundTrans(imageView, R.attr.color_mainfade, 0, true);

			// -- show image and set drawable
			imageView.setVisibility(View.VISIBLE);
			((ImageView) imageView).setImageDrawable(mDrawableImage);

			// -- set on click listener ...
			imageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					if (mListener != null) {
						mListener.onButtonClick(v);
					}
				}
			});
		}
	}

	// --------------------------------------------------------------------------------------------
	public void setHeaderText(final String headerText) {
		// Unlike updateView, empty text is not skipped here; headerText must be non-null when
		// upper-casing is on, and the layout must be inflated, which is not the case in edit mode.
		mText = headerText;
		((TextView) findViewById(R.id.sectionHeaderText)).setText(mUpperText ? mText.toUpperCase() : mText);
	}
}
