/*
 * Text view that picks its text color from whether it is clickable. When clickable it uses the
 * default front attribute (COLOR_TEXT unless setDefaultTextColor changes it), otherwise
 * COLOR_DISABLE, with COLOR_BACKGROUND as the background in both cases. updateColor runs at
 * construction, on every setClickable and on setDefaultTextColor.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;

public class ActionTextControl extends TextView
{
    /**
     * Last applied attribute ids. Starting at 0 makes the first updateColor apply both colors;
     * later calls touch the view only when an id changes.
     */
    protected int mColorFrontAttrId = 0;
    protected int mDefaultColorFrontAttrId = COLOR_TEXT;
    protected int mColorBkAttrId = 0;

    public final static int COLOR_TEXT = R.attr.color_frontmedium;
    public final static int COLOR_DISABLE = R.attr.color_frontweak;
    public final static int COLOR_BACKGROUND = R.attr.color_main;


    public ActionTextControl(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ActionTextControl(Context context)
    {
        this(context, null);
    }


    public ActionTextControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    protected void init()
    {
        if (!isInEditMode())
        {
            updateColor();
        }
    }

    @Override
    public void setClickable(boolean clickable)
    {
        super.setClickable(clickable);

        updateColor();
    }

    protected void updateColor()
    {
        int colorFrontAttrId, colorBkAttrId;
        if (isClickable())
        {
            colorFrontAttrId = mDefaultColorFrontAttrId;
            colorBkAttrId = COLOR_BACKGROUND;
        }
        else
        {
            colorFrontAttrId = COLOR_DISABLE;
            // A non-clickable view uses the weak color for its text.
            colorBkAttrId = COLOR_BACKGROUND;
        }

        if (mColorFrontAttrId != colorFrontAttrId)
        {
            mColorFrontAttrId = colorFrontAttrId;
            setTextColor(ThemeUtils.instance().getColorAttribute(getContext(), mColorFrontAttrId));

        }

        if (mColorBkAttrId != colorBkAttrId)
        {
            mColorBkAttrId = colorBkAttrId;
            ThemeUtils.instance().updateBackgroundColor(this, mColorBkAttrId, 0);
        }
    }

    /**
     * Takes effect at once only while the view is clickable. Otherwise it is stored and used on
     * the next switch to clickable.
     */
    public void setDefaultTextColor(int colorAttrId)
    {
        mDefaultColorFrontAttrId = colorAttrId;
        updateColor();

    }

}
