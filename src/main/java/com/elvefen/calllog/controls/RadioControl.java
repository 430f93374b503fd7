/*
 * A compound radio option: it inflates a layout holding a RadioButton and a label into this
 * RelativeLayout and keeps its Checkable state in that RadioButton. The constructor inflates first
 * and then calls initView, which finds the children and applies the XML attributes for label text,
 * colour, upper-casing and putting the button on the right. A click on the row checks it through
 * performClick. A click on the RadioButton itself goes to the same stored listener. Only
 * uncheckOthers clears the other options, so callers pass it the parent container.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

public final class RadioControl extends RelativeLayout implements Checkable {

	// member
	private RadioButton mRadioButton = null;
	private TextView mText = null;
	/**
	 * Read only from the XML attributes, and applied each time text is written, so the initial
	 * text and every later setText or setMultiLineText call are upper-cased alike.
	 */
	private boolean mTextUpper = false;
	/**
	 * Kept so the RadioButton's own click handler can call the same listener that was registered
	 * on the row; null until setOnClickListener is called.
	 */
	private View.OnClickListener mClickListener = null;

	// --------------------------------------------------------------------------------------------
	public RadioControl(final Context context) {
		this(context, null);
	}

	// --------------------------------------------------------------------------------------------
	public RadioControl(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// --------------------------------------------------------------------------------------------
	public RadioControl(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs);
		// The layout must be attached to this control before initView runs, otherwise its
		// findViewById calls would return null.
		LayoutInflater.from(context).inflate(R.layout.view_radio_control, this);
		initView(context, attrs);
	}

	// --------------------------------------------------------------------------------------------
	public void initView(final Context context, final AttributeSet attrs) {

		TypedArray typeArray = null;

		try {
			setClickable(true);
			setSoundEffectsEnabled(false);
			// Merges the children's drawable states into this view, so pressing the RadioButton
			// also shows the row's pressed background.
			setAddStatesFromChildren(true);

			ThemeUtils.instance().setPressedBackgroundTrans(this);

			mRadioButton = (RadioButton) findViewById(R.id.radioButton);
			mText = (TextView) findViewById(R.id.radioText);

			// If the layout lacks either child, setup stops here, and the other methods fall back
			// to doing nothing (isChecked returns false).
			if (mRadioButton == null || mText == null) {
				return;
			}

			// The RadioButton handles its own clicks, so the row listener would not fire without
			// this forwarding; the listener receives the RadioButton, not this control, as its
			// view.
			mRadioButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mClickListener != null) {
						mClickListener.onClick(v);
					}
				}
			});

			// The one-argument constructor passes null attrs, so a control built in code keeps the
			// layout's defaults.
			if (attrs == null) {
				return;
			}

			typeArray = context.obtainStyledAttributes(attrs, R.styleable.RadioControl, 0, 0);

			// Indices are positions in the RadioControl styleable array. The upper-case flag is
			// read before the text so that the initial label is already cased.
			mTextUpper = typeArray.getBoolean(2, false);
			String text = typeArray.getString(0);
			if (!TextUtils.isEmpty(text)) {
				mText.setText(mTextUpper ? text.toUpperCase() : text);
			}

			// A colour of 0 is treated as "not set", so a fully transparent colour cannot be given
			// this way.
			int color = typeArray.getColor(1, 0);
			if (color != 0) {
				mText.setTextColor(color);
			}

			boolean buttonRight = typeArray.getBoolean(3, false);
			if (buttonRight) {
				setButtonRight();
			}

		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		} finally {
			// Early returns happen before obtainStyledAttributes, so typeArray is only non-null
			// here when it must be recycled, even after an exception.
			if (typeArray != null) {
				typeArray.recycle();
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void setOnClickListener(final OnClickListener listener) {
		mClickListener = listener;
		// Registering on the row as well means clicks on the row and on the RadioButton both reach
		// mClickListener.
		super.setOnClickListener(mClickListener);
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public boolean isChecked() {
		return mRadioButton == null ? false : mRadioButton.isChecked();
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void toggle() {
		if (mRadioButton != null) {
			// RadioButton.toggle only checks an unchecked button, so this never unchecks the
			// control.
			mRadioButton.toggle();
		}
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void setChecked(final boolean checked) {
		if (mRadioButton != null) {
			mRadioButton.setChecked(checked);
		}
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public boolean performClick() {
		// Checks first, so the listener run by super.performClick already sees isChecked() as
		// true.
		setChecked(true);
		return super.performClick();
	}

	// --------------------------------------------------------------------------------------------
	public void setText(final String text) {
		if (mText != null) {
			// text must be non-null when upper-casing is on.
			mText.setText(mTextUpper ? text.toUpperCase() : text);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void setMultiLineText(final String text) {
		if (mText != null) {
			// The single-line setting stays off for later setText calls too.
			mText.setSingleLine(false);
			mText.setText(mTextUpper ? text.toUpperCase() : text);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void setImageDrawable(final Drawable drawable) {

		// Looked up on each call and not null-checked, so the layout must contain radioImage; a
		// null drawable uses GONE so the image takes no space.
		ImageView imageView = (ImageView) findViewById(R.id.radioImage);

		if (drawable == null) {
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageDrawable(drawable);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void setTextColor(final int attrId) {
		// attrId is a theme attribute, resolved to a colour against the current context; ids of 0
		// or below are ignored.
		if (attrId > 0 && mText != null) {
			mText.setTextColor(ThemeUtils.instance().getColorAttribute(getContext(), attrId));
		}
	}

	// --------------------------------------------------------------------------------------------
	public void setButtonRight() {

		if (mRadioButton == null || mText == null) {
			return;
		}

		// button to right
		RelativeLayout.LayoutParams paramsButton = (RelativeLayout.LayoutParams) mRadioButton.getLayoutParams();
		// A value of 0 removes the rule; keeping left alignment together with right alignment
		// would stretch the button across the row.
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		paramsButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		mRadioButton.setLayoutParams(paramsButton);

		// text to left
		RelativeLayout.LayoutParams paramsText = (RelativeLayout.LayoutParams) mText.getLayoutParams();
		// The label's old rule placing it right of the button is removed before it is anchored
		// left of the button and to the parent's left edge.
		paramsText.addRule(RelativeLayout.RIGHT_OF, 0);
		paramsText.addRule(RelativeLayout.LEFT_OF, mRadioButton.getId());
		paramsText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		mText.setLayoutParams(paramsText);

	}

	// --------------------------------------------------------------------------------------------
	public void uncheckOthers(final ViewGroup containerControls) {

		if (containerControls == null) {
			return;
		}

		try {
			for (int i = 0; i < containerControls.getChildCount(); i++) {
				View childView = containerControls.getChildAt(i);
				// Only direct RadioControl children are visited. For children A, B and C, calling
				// this on A unchecks B and C and leaves A unchanged.
				if (RadioControl.class.isInstance(childView) && !childView.equals(this)) {
					((RadioControl) childView).setChecked(false);
				}
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}

	// --------------------------------------------------------------------------------------------
	public void showDivider() {
		// Nothing in this class hides the divider again once it is shown.
		View view = findViewById(R.id.radioDivider);
		view.setVisibility(View.VISIBLE);
	}
}
