/*
 * Edit text whose background color follows its state: color_main while focused, color_frontmedium
 * while enabled but unfocused, and color_frontweak while disabled. The color is recomputed on
 * creation, on each focus change and on setEnabled. ThemeUtils is called only when the chosen
 * attribute differs from the last one.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;

public class EditControl extends EditText
{
    /**
     * Starts at 0 so the first update always applies a color.
     */
    protected int mColorBkAttrId = 0;

    public EditControl(Context context)
    {
        super(context);

        init();
    }

    public EditControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    public EditControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    protected void init()
    {
        if (!isInEditMode())
        {
            // The view keeps only one focus listener, so setting another one from outside would
            // stop focus changes from updating the background.
            setOnFocusChangeListener(new OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View v, boolean hasFocus)
                {
                    updateBkColor();
                }
            });

            updateBkColor();
        }

    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        updateBkColor();
    }

    protected void updateBkColor()
    {
        int colorBkAttrId;
        if (isEnabled())
        {
            if (isFocused())
            {
                colorBkAttrId = R.attr.color_main;
            }
            else
            {
                colorBkAttrId = R.attr.color_frontmedium;
            }

        }
        else
        {
            colorBkAttrId = R.attr.color_frontweak;
        }

        if (mColorBkAttrId != colorBkAttrId)
        {
            mColorBkAttrId = colorBkAttrId;
            ThemeUtils.instance().updateBackgroundColor(this, mColorBkAttrId, 0);
        }
    }

    public String getTextString()
    {
        return getText().toString();
    }


}
