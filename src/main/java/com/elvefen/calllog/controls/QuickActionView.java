/*
 * Shows action buttons in two rows in a popup next to an anchor, with an arrow that points at the
 * anchor from whichever side the popup opens on. The static factory picks a preset of action ids
 * by type; presets read ActionData, so setData must come before addAction, as the factory does.
 * Each button dismisses the popup and forwards its id and the current ActionData to the
 * IActionListener.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.ActionItems;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.ThemeUtils;

public class QuickActionView extends PopupWindowView {
    
    /**
     * When null, a button tap only dismisses the popup.
     */
    private IActionListener mListener;
    /**
     * Supplies button labels and is passed back on each action; may be null, which leaves labels
     * without a name.
     */
    protected ActionData mActionData;
    
    final private ImageView mArrowDown;
    final private ImageView mArrowUp;

    public QuickActionView(Context context) {
    	super(context, R.layout.view_quick_action);
    	
    	mArrowDown = (ImageView) mRootView.findViewById(R.id.quickaction_arrow_down);
    	mArrowUp = (ImageView) mRootView.findViewById(R.id.quickaction_arrow_up);
    	
    	ThemeUtils.instance().updateBackgroundColor(mArrowDown, R.attr.color_frontstrong, R.attr.color_backstrong);
    	ThemeUtils.instance().updateBackgroundColor(mArrowUp, R.attr.color_frontstrong, R.attr.color_backstrong);
    	ThemeUtils.instance().updateBackgroundColor(
    			mRootView.findViewById(R.id.quickaction_container), R.attr.color_frontstrong, R.attr.color_backstrong);
	}

    @Override
    public void dismiss() {
    	mWindow.dismiss();
    }
    
    /**
     * The arrow is placed after the base positioning, so mOnTop and mRequestedX are already set.
     */
    @Override
    protected void buildPosition() {
    	super.buildPosition();
    	showArrow();
    }
    
	private void showArrow() {
    	// A popup above the anchor uses the down arrow and hides the up one.
    	final View showArrow = mOnTop ? mArrowDown : mArrowUp;
    	final View hideArrow = mOnTop ? mArrowUp : mArrowDown;
    	
    	// Both arrows are assumed to share the up arrow's width.
    	final int arrowWidth = mArrowUp.getMeasuredWidth();

    	showArrow.setVisibility(View.VISIBLE);

    	ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
    	// Centres the arrow on the anchor: mRequestedX 170 and arrow width 20 give a left margin
    	// of 160.
    	param.leftMargin = mRequestedX - arrowWidth / 2;

    	hideArrow.setVisibility(View.INVISIBLE);
    }
    
    public void setActionListener(IActionListener listener) {
    	mListener = listener;
    }

    public void setData(ActionData actionData) {
    	mActionData = actionData;
    }

    /**
     * firstRow chooses row1 or row2. If that row is missing, nothing is added.
     */
    public void addAction(final int actionId, final boolean firstRow) {
		
		LinearLayout parent = firstRow ?
				(LinearLayout)mRootView.findViewById(R.id.quickaction_row1) :
				(LinearLayout)mRootView.findViewById(R.id.quickaction_row2);

		if (parent != null) {
			View view = LayoutInflater.from(mRootView.getContext()).inflate(R.layout.view_quickaction_item, parent, false);
			ThemeUtils.instance().setPressedBackgroundTrans(view, R.attr.color_main);

			TextView tv = (TextView)view.findViewById(R.id.quickActionText);
			if (mActionData != null) {
				// With several numbers the contact name is shown; otherwise the number.
				String name = mActionData.mMultipleNumbers ?
						mActionData.mContactName : mActionData.mNumber;

				tv.setText(ActionItems.getName2Lines(actionId, name));
			}
			else {
				tv.setText(ActionItems.getName2Lines(actionId, ""));
			}

			ThemeUtils.instance().setTextStateColor(tv, R.attr.color_backstrong, R.attr.color_frontstrong);
				 
			ImageView img = (ImageView)view.findViewById(R.id.quickActionImage);
			ThemeUtils.instance().setImageState(img, ActionItems.getImageResId(actionId), R.attr.color_main,
					0, R.attr.color_backstrong);
						
				view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if(mListener != null)
						mListener.onDoAction(actionId, mActionData, false);
				}
			});

			parent.addView(view);
		}
    }

	/**
	 * Any type other than the three presets makes the factory return null.
	 */
	public static final class QuickActionType {
		public static final int UNKNOWN         = 0;
		public static final int CALL_LOG        = 1;
		public static final int CONTACT         = 2;
		public static final int AUTODELETED_LOG	= 3;
	}

	/**
	 * Returns null for null data or an unknown type; otherwise a populated, not yet shown view.
	 */
	static public QuickActionView newQuickActionType(Context context, int type, ActionData actionData) {

		QuickActionView view = null;
		if (actionData == null)
			return view;

		view = new QuickActionView(context);
        view.setData(actionData);

		switch (type) {
			case QuickActionType.CALL_LOG:
				view.setCallLog();
				break;
			case QuickActionType.CONTACT:
				view.setContact();
				break;
			case QuickActionType.AUTODELETED_LOG:
				view.setAutoDeletedLog();
				break;
			default:
				view = null;
				break;
		}

		return view;
	}

	/**
	 * The first row always holds 1 and 2, then 12 when mContactId is 0 or 11 otherwise. The second
	 * row holds 16 plus one pick each for the auto-delete and fake-call modules, so it always has
	 * three buttons.
	 */
	public final void setCallLog() {
		addAction(1,     true);
		addAction(2,      true);

		if(mActionData.mContactId == 0)
			addAction(12, true);
		else
			addAction(11, true);

        addAction(16,     false);

		if (ModulesUtil.instance().hasAutoDelete())
			addAction(60,     false);
		else
			addAction(15,     false);

		if (ModulesUtil.instance().hasFakeCall())
			addAction(61,     false);
		else
			addAction(13,     false);
	}

	/**
	 * The second row is empty unless at least one of the two modules is present.
	 */
	public final void setContact() {
		addAction(1,     true);
		addAction(2,      true);
		addAction(11, true);

		if (ModulesUtil.instance().hasAutoDelete())
			addAction(60,     false);
		if (ModulesUtil.instance().hasFakeCall())
			addAction(61,     false);
	}

	/**
	 * Fixed preset with no module checks: two buttons in each row.
	 */
	public final void setAutoDeletedLog() {
		addAction(1,     true);
		addAction(2,      true);
		addAction(13,     false);
		addAction(71,     false);
	}

}
