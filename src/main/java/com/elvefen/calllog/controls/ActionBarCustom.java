/*
 * Horizontal action bar with a title area (back arrow, icon, text) and two containers, content and
 * right, into which callers add tappable items, a search widget or a text label. The constructor
 * sets all show flags to true, lets XML attributes override them, inflates view_actionbar into
 * itself and then calls updateView, which reads those flags to show or hide the title parts. That
 * order matters because updateView looks up children that exist only after inflation. Every tap on
 * the title area or on an added item is reported to the single OnActionBarListener with the item's
 * id. Each added item carries that id as its tag so updateBarItemColor can find it later.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

public class ActionBarCustom extends LinearLayout
{
    public interface OnActionBarListener
    {
        /**
         * Returns whether the id was handled. For items added through addBarItem, a false return
         * makes the bar show a short "Not implemented" toast.
         */
        boolean onActionBarItemClick(int itemId, View itemView);
    }

    public static class ItemBarId
    {
        public final static int BACK = 1;
        public final static int MENU = 2;
        public final static int FILTER = 3;
    }

    /**
     * Only one listener is held, so a later setOnActionBarListener replaces it. With none set,
     * taps are ignored.
     */
    protected OnActionBarListener mListener;
    protected boolean mShowBackButton;
    protected boolean mShowTitleIcon;
    protected boolean mShowTitleText;
    protected String mTitleText;
    protected Drawable mTitleIcon;


    public ActionBarCustom(Context context,	AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ActionBarCustom(Context context)
    {
        this(context, null, 0);
    }

    public ActionBarCustom(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs);

        mShowBackButton = true;
        mShowTitleIcon = true;
        mShowTitleText = true;
        mTitleText = "";
        mTitleIcon = null;

        // In a layout editor preview nothing is inflated or themed, so the bar stays an empty
        // LinearLayout there.
        if (!isInEditMode())
        {
            updateAttributes(context, attrs);

            setOrientation(HORIZONTAL);
            setBaselineAligned(false);

            ThemeUtils.instance().setViewBackground(this, R.attr.bk_actionbar);
            ThemeUtils.instance().updatePreLOLBkColor(
                    this, R.attr.color_main, R.attr.color_backstrong);

            LayoutInflater.from(context).inflate(R.layout.view_actionbar, this, true);

            updateView();

        }
    }

    public void setOnActionBarListener(OnActionBarListener listener)
    {
        mListener = listener;
    }

    /**
     * Overwrites all five title fields from the ActionBarStyles attributes. Missing flags fall
     * back to true, while a missing title text or icon becomes null. Errors while reading are
     * handed to ExceptionHandling, and the array is recycled in every case.
     */
    public void updateAttributes(Context context, AttributeSet attrs)
    {
        TypedArray typeArray =
                context.obtainStyledAttributes(attrs, R.styleable.ActionBarStyles, 0, 0);
        if (typeArray != null)
        {
            try
            {
                // indices into R.styleable.ActionBarStyles
                mShowBackButton = typeArray.getBoolean(0, true);
                mShowTitleIcon = typeArray.getBoolean(1, true);
                mShowTitleText = typeArray.getBoolean(2, true);
                mTitleText = typeArray.getString(3);
                mTitleIcon = typeArray.getDrawable(4);
            }
            catch (Exception e)
            {
                ExceptionHandling.handleException(e);
            }
            finally
            {
                typeArray.recycle();
            }
        }

    }

    /**
     * Must run after inflation, and again after any of the setShow setters, since those only
     * change the flags. With no R.id.actionBarTitle child it does nothing.
     */
    public void updateView()
    {
        View titleView = findViewById(R.id.actionBarTitle);
        if (titleView != null)
        {
            if (mShowBackButton || mShowTitleIcon || mShowTitleText)
            {
                titleView.setVisibility(View.VISIBLE);
                ThemeUtils.instance().setPressedBackgroundTrans(titleView);
                titleView.setTag(ItemBarId.BACK);
                // The whole title area reports ItemBarId.BACK whichever of its parts are visible,
                // so a tap on the icon or the text also counts as back.
                titleView.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mListener != null)
                        {
                            mListener.onActionBarItemClick(ItemBarId.BACK, view);
                        }
                    }
                });

                findViewById(R.id.actionBarTitleBack).setVisibility(
                        mShowBackButton ? View.VISIBLE : View.GONE);
                findViewById(R.id.actionBarTitleIcon).setVisibility(
                        mShowTitleIcon ? View.VISIBLE : View.GONE);
                findViewById(R.id.actionBarText).setVisibility(
                        mShowTitleText ? View.VISIBLE : View.GONE);

            }
            else
            {
                titleView.setVisibility(View.GONE);
            }

            // When the back arrow is shown alone, the title area is narrowed to the size_medium
            // dimension at full height instead of its layout width.
            if ((!mShowTitleIcon && !mShowTitleText) && mShowBackButton)
            {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        AppContext.getResDimension(R.dimen.size_medium),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                titleView.setLayoutParams(layoutParams);
            }

            // Reapplies the stored title. If the text is hidden it is neither shown nor stored,
            // and a null icon leaves the current image untouched.
            setTitleText(mTitleText);
            setTitleIcon(mTitleIcon);

        }
    }

    /**
     * Inflates one item from view_actionbar_item without attaching it, fills it and then appends
     * it to the container, so items appear in the order they are added.
     */
    protected View addBarItem(ViewGroup barContiner, final int itemBarId, int imageId, int textId)
    {
        LinearLayout barItem =
                (LinearLayout)LayoutInflater.from(barContiner.getContext()).inflate(
                R.layout.view_actionbar_item, barContiner, false);
        ThemeUtils.instance().setPressedBackgroundTrans(barItem);

        ImageView barItemImage = (ImageView)barItem.findViewById(R.id.actionBarItemImage);
        barItemImage.setImageResource(imageId);

        TextView barItemText = (TextView)barItem.findViewById(R.id.actionBarItemText);
        // A positive string resource shows a caption under the image and adds top padding of
        // margin_small. Zero or a negative id hides the caption.
        if (textId > 0)
        {
            barItemText.setText(textId);
            barItemText.setVisibility(View.VISIBLE);
            barItem.setPadding(0, AppContext.getResDimension(R.dimen.margin_small), 0, 0);
        }
        else
        {
            barItemText.setVisibility(View.GONE);
        }
        // The tag is the boxed id that updateBarItemColor looks up with findViewWithTag. If two
        // items in one container share an id, only the first one found is recolored.
        barItem.setTag(itemBarId);
        barItem.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The toast appears only when a listener exists and returns false. With no
                // listener, a tap does nothing.
                if (mListener != null && !mListener.onActionBarItemClick(itemBarId, view))
                {
                    Toast.makeText(view.getContext(), "Not implemented", Toast.LENGTH_SHORT).show();
                }

            }
        });

        barContiner.addView(barItem);

        return barItem;
    }


    /**
     * Tints both the image and the caption of the item tagged with itemBarId, resolving
     * frontColorId as a theme attribute. Hidden parts are left untouched, and a missing container
     * or item is ignored.
     */
    public void updateBarItemColor(LinearLayout barContiner,
                                   int itemBarId, int frontColorId)
    {
        if (barContiner != null)
        {
            LinearLayout barItem = (LinearLayout)barContiner.findViewWithTag(itemBarId);
            if (barItem != null)
            {
                int frontColor = ThemeUtils.instance().getColorAttribute(
                        barContiner.getContext(), frontColorId);
                ImageView barItemImage = (ImageView)barItem.findViewById(R.id.actionBarItemImage);
                if (barItemImage != null && barItemImage.getVisibility() == View.VISIBLE)
                {
                    barItemImage.setColorFilter(frontColor);

                }
                TextView barItemText = (TextView)barItem.findViewById(R.id.actionBarItemText);
                if (barItemText != null && barItemText.getVisibility() == View.VISIBLE)
                {
                    barItemText.setTextColor(frontColor);
                }
            }
        }
    }



    public LinearLayout getContentContiner()
    {
        return (LinearLayout)findViewById(R.id.actionBarContent);
    }

    public LinearLayout getRightContiner()
    {
        return (LinearLayout)findViewById(R.id.actionBarRight);
    }

    public View addContentItem(int itemBarId, int imageId, int textId)
    {
        return addBarItem(getContentContiner(), itemBarId, imageId, textId);
    }

    public View addRightItem(int itemBarId, int imageId, int textId)
    {
        return addBarItem(getRightContiner(), itemBarId, imageId, textId);
    }

    public SearchWidget addSearchWidget()
    {
        LinearLayout contentContiner = getContentContiner();
        // Inflated without attaching so the container's layout params apply. It is then added to
        // the container before initView is called on it.
        SearchWidget searchWidget = (SearchWidget)LayoutInflater.from(contentContiner.getContext()).inflate(
                R.layout.view_search_widget, contentContiner, false);
        contentContiner.addView(searchWidget);
        searchWidget.initView();
        return searchWidget;
    }

    /**
     * Builds a wrap-content label with left padding margin_medium, vertically centred, in the
     * textMediumSingle style with the color_frontmedium theme color, and appends it to the content
     * container.
     */
    public TextView addTextWidget()
    {
        LinearLayout contentContiner = getContentContiner();
        TextView textWidget = new TextView(contentContiner.getContext());
        LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        textWidget.setLayoutParams(layoutParams);

        textWidget.setPadding(AppContext.getResDimension(R.dimen.margin_medium), 0, 0, 0);
        textWidget.setGravity(Gravity.CENTER_VERTICAL);
        textWidget.setTextAppearance(contentContiner.getContext(), R.style.textMediumSingle);
        textWidget.setTextColor(ThemeUtils.instance().getColorAttribute(
                getContext(), R.attr.color_frontmedium));
        contentContiner.addView(textWidget);
        return textWidget;
    }

    /**
     * Like the other two show setters, this only changes the flag; call updateView for it to take
     * effect.
     */
    public void setShowBackButton(boolean showBackButton)
    {
        mShowBackButton = showBackButton;
    }

    public void setShowTitleText(boolean showTitleText)
    {
        mShowTitleText = showTitleText;
    }

    public void setShowTitleIcon(boolean showTitleIcon)
    {
        mShowTitleIcon = showTitleIcon;
    }


    public void setTitleText(String text)
    {
        if (mShowTitleText)
        {
            mTitleText = text;
            TextView titleText = (TextView)findViewById(R.id.actionBarText);
            titleText.setText(text);
        }
    }

    /**
     * Ids of zero or less are ignored, leaving the current title.
     */
    public void setTitleTextRes(int resId)
    {
        if (resId > 0)
        {
            setTitleText(AppContext.getResString(resId));
        }
    }

    public void setTitleIcon(Drawable icon)
    {
        if (icon != null && mShowTitleIcon)
        {
            ImageView titleImage = (ImageView)findViewById(R.id.actionBarTitleIcon);
            titleImage.setImageDrawable(icon);
        }
    }


}
