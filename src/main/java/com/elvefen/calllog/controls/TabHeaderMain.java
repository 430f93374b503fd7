/*
 * Main header with four icon-and-label tabs for the dialer, contacts, favorites and the log, using
 * ids 10 to 13, which differ from the contact header's 20 and 21.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.elvefen.calllog.R;

public class TabHeaderMain extends TabHeaderBase {
    public static class ItemTabId extends TabHeaderBase.ItemTabId {
        public static final int DIALER = 10;
        public static final int CONTACTS = 11;
        public static final int FAVORITES = 12;
        public static final int LOG = 13;
    }

    public TabHeaderMain(Context context) {
        this(context, null, 0);
    }

    public TabHeaderMain(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabHeaderMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initView(Context context) {
        super.initView(context);

        // Called from the base constructor, so these tabs exist as soon as the view is built
        // outside edit mode; the order of these calls is the order of the tabs in the header.
        addTabItemUp(this, ItemTabId.DIALER, R.drawable.ic_call,
                R.string.tab_main_dialer);
        addTabItemUp(this, ItemTabId.CONTACTS, R.drawable.ic_contact,
                R.string.tab_main_contact);
        addTabItemUp(this, ItemTabId.FAVORITES, R.drawable.ic_favorite,
                R.string.tab_main_favorite);
        addTabItemUp(this, ItemTabId.LOG, R.drawable.ic_log,
                R.string.tab_main_log);
    }
}
