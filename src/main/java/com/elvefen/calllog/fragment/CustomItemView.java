package com.elvefen.calllog.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvefen.calllog.R;

/**
 * The custom view added to the fragment container
 */
public class CustomItemView {

	/**View attached elements
	 * Input fields*/
	public TextView   mText;              // Text view
	/**
	 * BaseRuleFragment sets this button's tag to mTag and uses it as the row's delete button.
	 */
	public ImageButton mButton;

	/**Helpers: Unique item id*/
	final public int mTag;

	/**The attached view is the layout view associated to the parameter*/
	public View mAttachedView;

	/**
	 * Constructor
	 */
	public CustomItemView(LayoutInflater layoutInflater, ViewGroup rootView, int tag) {

		// Obtain the views
		mAttachedView = layoutInflater.inflate(R.layout.list_rule_info, rootView, false);
		// The row was inflated with attachToRoot false, so it is not part of rootView until the
		// fragment calls addView.
		mText         = (TextView  )mAttachedView.findViewById(R.id.itemTextID);
		mButton       = (ImageButton)mAttachedView.findViewById(R.id.itemActionID);

		// Store the tag
		mTag = tag;
	}
}
