/*
 * Builds a row of tabs and tracks which one is selected. Subclasses add their tabs by overriding
 * initView, which the constructor calls outside the layout editor. They use addTabItemUp for
 * icon-and-label tabs or addTabItemDown for label-only tabs. Each tab stores its integer id as its
 * view tag, and a click calls selectTabId, which sets the selected state of every child from those
 * tags and notifies the OnTabListener only when the selected id changes.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;

public class TabHeaderBase extends LinearLayout {

	public static class ItemTabId {
		public static final int UNKNOWN = -1;
	}

	public interface OnTabListener {
		public void onItemClick(int index);
	}

	private OnTabListener mListener;

	/**
	 * Starts as UNKNOWN, so the first selection of any real id always notifies the listener.
	 */
	private int mSelectedTabId = ItemTabId.UNKNOWN;

    public TabHeaderBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        // initView runs inside this constructor, before any subclass field initializer or
        // constructor body, so overrides must not rely on subclass fields.
        if (!isInEditMode()) {
            this.initView(context);
        }
    }

    public TabHeaderBase(Context context) {
        this(context, null);
    }

    public TabHeaderBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public void setOnTabListener(OnTabListener listener) {
		mListener = listener;
	}

	protected void initView(Context context) {
        // dispatch touch events to one tab at a time
        setMotionEventSplittingEnabled(false);
	}

	protected void addTabItemUp(ViewGroup container, final int itemTabId,
			int iconId, int textId) {

		// Inflated with attachToRoot false, so the item gets the container's layout params without
		// being attached; it is added after it is configured.
		LinearLayout item = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.view_tab_item_up, container, false);

		ThemeUtils.instance().setPressedBackgroundColor(
				item.findViewById(R.id.tabContent), R.attr.color_main,
				R.attr.color_mainstrong, R.attr.color_mainstrong);
		ThemeUtils.instance().updatePreLOLBkColor(
				item.findViewById(R.id.tabSelected), R.attr.color_mainstrong, 0);

		((ImageView) item.findViewById(R.id.tabImage)).setImageResource(iconId);
		((TextView) item.findViewById(R.id.tabText)).setText(textId);

		// The tag is the only link between a view and its tab id, and selectTabId reads it back.
		item.setTag(itemTabId);

		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTabId(itemTabId);
			}
		});

		container.addView(item);
	}

	protected void addTabItemDown(ViewGroup container, final int itemTabId,
			int textId) {

		LinearLayout item = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.view_tab_item_down, container, false);

		ThemeUtils.instance().setPressedBackgroundColor(
				item.findViewById(R.id.tabText), R.attr.color_main,
				R.attr.color_mainstrong, R.attr.color_mainstrong);
		ThemeUtils.instance().updatePreLOLBkColor(
				item.findViewById(R.id.tabSelected), R.attr.color_mainstrong,
				0);

		((TextView) item.findViewById(R.id.tabText))
				.setText(AppContext.getResStringUpper(textId));

		item.setTag(itemTabId);

		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectTabId(itemTabId);
			}
		});

		container.addView(item);
	}

	public void selectTabId(int tabId) {
		// Only this layout's direct children are scanned; a child without an Integer tag counts as
		// UNKNOWN, so it is deselected unless tabId is UNKNOWN too.
		for (int i = 0, l = getChildCount(); i < l; i++) {
			View view = getChildAt(i);

			int itemTabId = ItemTabId.UNKNOWN;
			if (view.getTag() != null && view.getTag() instanceof Integer) {
				itemTabId = (Integer) view.getTag();
			}

			view.setSelected(itemTabId == tabId);
		}

		// Example: selecting 10 twice updates the selected states both times but calls onItemClick
		// only the first time.
		if (mSelectedTabId != tabId) {
			mSelectedTabId = tabId;
			if (mListener != null) {
				mListener.onItemClick(mSelectedTabId);
			}
		}
	}
}
