/*
 * Header row for one group in a grouped list, showing a check box or a placeholder, an image, a
 * title and the group's child count. A caller first calls notifyDataChange with the row layout and
 * edit mode; only when the layout changes does it inflate that layout and wire the click
 * listeners. The caller then calls updateData to bind a GroupInfo and position, and updateData
 * does nothing until a layout has been set. Taps on the row, the check box and the image are
 * passed to the OnHeaderGroupListener with the current position or group.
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

import com.elvefen.calllog.R;
import com.elvefen.calllog.data.GroupInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.ThemeUtils;

public class HeaderGroupView extends LinearLayout
{
    public interface OnHeaderGroupListener
    {
        public void onHeaderGroupCheck(int groupPosition, View checkView);
        public void onHeaderGroupClick(int groupPosition, View itemView);
        public void onHeaderGroupImageClick(LogInfo logInfo, View imageView);
    }

    protected GroupInfo mGroupInfo = null;
    protected int mGroupResLayout = 0;
    /**
     * -1 means no group is bound; the click handlers ignore taps while it is negative.
     */
    protected int mGroupPosition = -1;
    protected boolean mEditMode = false;

    protected CheckBoxButton mGroupCheck = null;
    protected View mGroupNoCheck = null;
    protected ImageView mGroupImage = null;
    protected TextView mGroupTitle = null;
    protected TextView mGroupCount = null;
    protected OnHeaderGroupListener mListener = null;

    public HeaderGroupView(Context context)
    {
        this(context, null, 0);
    }

    public HeaderGroupView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public HeaderGroupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);

        if (!isInEditMode())
        {
            setOrientation(LinearLayout.VERTICAL);
            setBaselineAligned(false);

            ThemeUtils.instance().setPressedBackgroundTrans(this);
        }
    }

    public void notifyDataChange(int resLayout, boolean editMode)
    {
        mEditMode = editMode;
        // Clearing the position forces the next updateData to rebind, even when it is called with
        // the same position and forceUpdate false.
        mGroupPosition = -1;
        mGroupInfo = null;

        // Reinflation happens only when the layout id changes, so recycled views with the same
        // layout keep their children and listeners.
        if (mGroupResLayout != resLayout)
        {
            mGroupResLayout = resLayout;

            removeAllViews();
            ViewGroup groupView = (ViewGroup)LayoutInflater.from(getContext()).inflate(
                    resLayout, this, true);
            mGroupCheck = (CheckBoxButton)groupView.findViewById(R.id.groupCheck);
            mGroupNoCheck = groupView.findViewById(R.id.groupNoCheck);
            mGroupImage = (ImageView)groupView.findViewById(R.id.groupImage);
            mGroupTitle = (TextView)groupView.findViewById(R.id.groupTitle);
            mGroupCount = (TextView)groupView.findViewById(R.id.groupCount);

            mGroupCheck.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && mGroupPosition >= 0)
                    {
                        mListener.onHeaderGroupCheck(mGroupPosition, view);
                    }
                }
            });
            // The image tap is wired only for a visible image outside the list_group_direction
            // layout, and it reports the group's first child.
            if (mGroupImage.getVisibility() == View.VISIBLE
                    && resLayout != R.layout.list_group_direction)
            {
                mGroupImage.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (mListener != null && mGroupInfo != null)
                        {
                            mListener.onHeaderGroupImageClick(mGroupInfo.getFirstChild(), view);
                        }
                    }
                });
            }

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mListener != null && mGroupPosition >= 0)
                    {
                        mListener.onHeaderGroupClick(mGroupPosition, view);
                    }
                }
            });



        }
    }

    public void updateData(GroupInfo groupInfo, int groupPosition, int checkState, boolean forceUpdate)
    {
        // Skips binding when no layout is inflated, when the group is null, or when the same
        // position is bound again without forceUpdate. Example: after binding position 3,
        // updateData(g, 3, state, false) returns at once, while updateData(g, 4, state, false)
        // rebinds.
        if (mGroupResLayout != 0 && mGroupCheck != null
                && groupInfo != null && (mGroupPosition != groupPosition || forceUpdate))
        {
            mGroupInfo = groupInfo;
            mGroupPosition = groupPosition;

            // The check box is shown only in edit mode and only for groups with children.
            // Otherwise the placeholder takes its place and the box is reset to unchecked.
            if (mEditMode && groupInfo.getChildCount() > 0)
            {
                mGroupCheck.setVisibility(View.VISIBLE);
                mGroupNoCheck.setVisibility(View.GONE);
                mGroupCheck.setCheckState(checkState);
            }
            else
            {
                mGroupCheck.setVisibility(View.GONE);
                mGroupNoCheck.setVisibility(View.VISIBLE);
                mGroupCheck.setChecked(false);
            }
            if (mGroupImage.getVisibility() == View.VISIBLE)
            {
                // In the direction layout the image is set as the view's content; in other layouts
                // it is set as the background.
                if (mGroupResLayout == R.layout.list_group_direction)
                {
                    mGroupImage.setImageDrawable(mGroupInfo.getImage(getContext()));
                }
                else
                {
                    ThemeUtils.instance().setViewBackground(mGroupImage,
                            mGroupInfo.getImage(getContext()));
                }
            }
            mGroupTitle.setText(mGroupInfo.getTitle());
            // Example: a group with 5 children shows "(5)".
            mGroupCount.setText("(" + String.valueOf(mGroupInfo.getChildCount()) + ")");
        }

    }

    public void setOnHeaderGroupListener(OnHeaderGroupListener listener)
    {
        mListener = listener;
    }

}
