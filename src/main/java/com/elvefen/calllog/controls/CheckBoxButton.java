/*
 * Image-based checkbox with an unchecked state, a checked state and, if the boolean read from the
 * CheckBoxButton styled attributes is true, a mixed state. The constructor builds a
 * StateListDrawable from ThemeUtils drawables. onCreateDrawableState adds state_checked or
 * state_mixed according to mCheckState, so setCheckState followed by refreshDrawableState swaps
 * the image. Taps go through performClick, which toggles before the click listener runs.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

public final class CheckBoxButton extends ImageView implements Checkable
{
    public static final class CheckState
    {
        public static final int UNCHECKED = 0;
        public static final int CHECKED = 1;
        public static final int MIXED = 2;
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private static final int[] MIXED_STATE_SET = {R.attr.state_mixed};

    private int mCheckState = CheckState.UNCHECKED;
    /**
     * Fixed at construction. When false, any request for MIXED becomes UNCHECKED.
     */
    private boolean mMixedEnabled = false;

    public CheckBoxButton(Context context)
    {
        this(context, null);
    }

    public CheckBoxButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CheckBoxButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mCheckState = CheckState.UNCHECKED;
        mMixedEnabled = false;

        TypedArray typeArray = null;
        try
        {
            typeArray =
                    context.obtainStyledAttributes(attrs, R.styleable.CheckBoxButton, defStyle,
                            R.style.CheckboxButton);
            if (typeArray != null)
            {
                // index into R.styleable.CheckBoxButton
                mMixedEnabled = typeArray.getBoolean(1, false);
            }

            // A StateListDrawable uses the first matching entry, so checked and mixed are added
            // before the empty set. The empty set matches every state and serves as the unchecked
            // fallback.
            StateListDrawable statesImage = new StateListDrawable();
            statesImage.addState(new int[] { android.R.attr.state_checked },
                    ThemeUtils.instance().getCheckDrawableChecked(context));

            if (mMixedEnabled)
            {
                statesImage.addState(new int[] { R.attr.state_mixed },
                        ThemeUtils.instance().getCheckDrawableMixed(context));
            }

            statesImage.addState(new int[] { }, ThemeUtils.instance().getCheckDrawableUnchecked(context));
            setImageDrawable(statesImage);

            // Only the pressed state has a background drawable; in all other states the background
            // is empty.
            StateListDrawable statesBackground = new StateListDrawable();
            statesBackground.addState(new int[] { android.R.attr.state_pressed },
                    ThemeUtils.instance().getCheckDrawableBackground(context));
            ThemeUtils.instance().setViewBackground(this, statesBackground);
        }
        catch (Exception e)
        {
            ExceptionHandling.handleException(e);
        }
        finally
        {
            if (typeArray != null)
            {
                typeArray.recycle();
            }
        }
    }


    @Override
    public boolean isChecked()
    {
        return (mCheckState == CheckState.CHECKED);
    }

    /**
     * Anything not CHECKED, including MIXED, toggles to CHECKED.
     */
    @Override
    public void toggle()
    {
        if (mCheckState == CheckState.CHECKED)
        {
            setCheckState(CheckState.UNCHECKED);
        }
        else
        {
            setCheckState(CheckState.CHECKED);
        }
    }

    @Override
    public void setChecked(boolean newState)
    {
        if (newState)
        {
            setCheckState(CheckState.CHECKED);
        }
        else
        {
            setCheckState(CheckState.UNCHECKED);
        }
    }

    /**
     * Refreshes the drawable state only when the value actually changes. Example: with mixed
     * disabled, setCheckState(MIXED) on an unchecked box becomes UNCHECKED, equals the current
     * state, and does nothing.
     */
    public void setCheckState(int newState)
    {
        if (!mMixedEnabled && newState == CheckState.MIXED)
        {
            newState = CheckState.UNCHECKED;
        }

        if (mCheckState != newState)
        {
            mCheckState = newState;
            refreshDrawableState();
        }

    }

    @Override
    public boolean performClick()
    {
        // Toggling first means any OnClickListener called by super.performClick already sees the
        // new state.
        toggle();

        return super.performClick();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because at most one of the checked and mixed states is
        // merged; UNCHECKED adds nothing.
        int extraState = 1;

        final int[] drawableState = super.onCreateDrawableState(extraSpace + extraState);

        switch (mCheckState)
        {
            case CheckState.CHECKED:
            {
                mergeDrawableStates(drawableState, CHECKED_STATE_SET);
                break;
            }
            case CheckState.MIXED:
            {
                mergeDrawableStates(drawableState, MIXED_STATE_SET);
                break;
            }
        }

        return drawableState;
    }
}
