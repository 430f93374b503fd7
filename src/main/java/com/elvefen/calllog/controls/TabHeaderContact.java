/*
 * Contact header with two label-only tabs, history and statistics, whose ids 20 and 21 are
 * reported through the base listener; UNKNOWN comes from the inherited id holder.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.elvefen.calllog.R;

public class TabHeaderContact extends TabHeaderBase {
    public static class ItemTabId extends TabHeaderBase.ItemTabId {
        public static final int HISTORY = 20;
        public static final int STATISTICSS = 21;
    }

    public TabHeaderContact(Context context) {
        this(context, null, 0);
    }

    public TabHeaderContact(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabHeaderContact(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);

        // Runs from the base constructor, and the order of these calls is the order of the tabs.
        addTabItemDown(this, ItemTabId.HISTORY, R.string.title_history);
        addTabItemDown(this, ItemTabId.STATISTICSS, R.string.title_statistics);
    }
}
