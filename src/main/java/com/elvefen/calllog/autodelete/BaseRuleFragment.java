/*
 * Edits the id list of one auto-delete rule, shown as a vertical list of rows that each have a
 * label and a remove button. The header button calls requestNew, the subclass lets the user pick
 * an item, and the picked id comes back through newView, which keeps one row per id in mMapViews;
 * the subclass later reads the map's keys to build the rule. onCreateView must run first, because
 * newView and deleteView use the root layout and the empty-list placeholder it sets up. mIsDirty
 * records whether rows were added or removed since the subclass last cleared it.
 */
package com.elvefen.calllog.autodelete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.controls.SectionHeader;
import com.elvefen.calllog.fragment.BaseFragment;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

import java.util.HashMap;

public abstract class BaseRuleFragment
		extends BaseFragment
{
	protected static final int INVALID_ID = -1;
	protected LinearLayout mLayoutRoot;
	protected View mViewNoItems;
	/**
	 * Keyed by row id; the key set is the rule's id list, in no fixed order since this is a
	 * HashMap.
	 */
	protected HashMap<Integer, CustomItemView> mMapViews = new HashMap<Integer, CustomItemView>();
	protected boolean mIsDirty = false;

	// /////////////////////////////
	// fragment's events

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mLayoutRoot = (LinearLayout)inflater.inflate(R.layout.fragment_rule_edit, container, false);

		mViewNoItems = mLayoutRoot.findViewById(R.id.ruleEditNoItems);
		mViewNoItems.setVisibility(View.VISIBLE);

		SectionHeader sectionHeader = (SectionHeader)mLayoutRoot.findViewById(R.id.ruleHeader);
		sectionHeader.setHeaderText(getHeaderText());
		sectionHeader.setOnHeaderListener(new SectionHeader.OnHeaderListener()
		{
			@Override
			public void onButtonClick(View view)
			{
				requestNew();
			}
		});

		return mLayoutRoot;
	}
	
	public boolean isDirty()
	{
		return mIsDirty;
	}

	public void setIsDirty(boolean newValue)
	{
		mIsDirty = newValue;
	}

	protected abstract String getHeaderText();
	protected abstract void requestNew();

	/////////////////////////////
	// custom elements

	public class CustomItemView
	{
		public View mAttachedView;
		public TextView mText;
		public final int mTag;

		public CustomItemView(LayoutInflater inflater, ViewGroup root, int tag)
		{
			mTag = tag;
			mAttachedView = inflater.inflate(R.layout.view_rule_info, root, false);
			mText = (TextView)mAttachedView.findViewById(R.id.ruleInfoText);
			ThemeUtils.instance().setPressedBackgroundTrans(mAttachedView.findViewById(R.id.ruleInfoRemove),
					R.attr.color_mainfade, 0, true);
		}
	}

	/**
	 * Returns null for INVALID_ID or on any exception; an id already in the map returns its
	 * existing row without marking the fragment dirty, so picking the same item twice adds no
	 * duplicate row.
	 */
	public CustomItemView newView(final int id)
	{
		CustomItemView child = null;

		if (id == INVALID_ID)
			return null;

		try
		{
			mViewNoItems.setVisibility(View.GONE);

			if (mMapViews.containsKey(id))
			{
				child = mMapViews.get(id);
			}
			else
			{
				setIsDirty(true);
				child = new CustomItemView(getActivity().getLayoutInflater(), mLayoutRoot, id);
				child.mAttachedView.findViewById(R.id.ruleInfoRemove).setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The row is looked up by id at click time, so a click after the row is
						// already gone does nothing.
						CustomItemView view = mMapViews.get(id);
						if (view != null)
							deleteView(view);
					}
				});
				mMapViews.put(child.mTag, child);
				mLayoutRoot.addView(child.mAttachedView);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
			child = null;
		}

		return child;
	}

	public void deleteView(CustomItemView view)
	{
		// Rows not in the map are ignored, so a second delete of the same row changes nothing.
		if (mMapViews.containsKey(view.mTag))
		{
			mLayoutRoot.removeView(view.mAttachedView);
			mMapViews.remove(view.mTag);
			if (mMapViews.size() == 0)
				mViewNoItems.setVisibility(View.VISIBLE);

			setIsDirty(true);
		}
	}

}
