/*
 * A popup window that wraps a subclass's layout in a frame with an up and a down arrow and places
 * it next to an anchor view. The constructor inflates the frame, adds the subclass layout inside
 * it and installs a touch interceptor that closes the popup on outside touches. show() configures
 * the window, then buildPosition measures the content, picks x and y on screen, points the arrow
 * at the anchor's center and opens the window. Subclasses fill mRootView in their constructors and
 * may set mFillWindowWidth before show() is called.
 */
package com.elvefen.calllog.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.elvefen.calllog.R;

/**
 * Base popup for quick actions, positioned next to an anchor view with an arrow.
 */
public abstract class QuickActionBase {

    //
    // ctor / init
    //

    public QuickActionBase(Context context, int resourceId) {
        mWindow = new PopupWindow(context);

        // dismiss on touch outside of popup
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            // ACTION_OUTSIDE arrives only because show() makes the window outside-touchable; that
            // event dismisses the popup and is consumed, while every other event returns false so
            // the popup's own views still handle it.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    result = true;
                }
                return result;
            }
        });

        // get system service
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The frame is inflated without a parent, so it gets no layout params here; buildPosition
        // assigns them before measuring.
        mRootView = (ViewGroup) inflater.inflate(R.layout.view_quick_action, null);
        mArrowDown = (ImageView) mRootView.findViewById(R.id.quickaction_arrow_down);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.quickaction_arrow_up);

        // add customized container content
        ViewGroup content = (ViewGroup) mRootView.findViewById(R.id.quickaction_container);
        content.addView(inflater.inflate(resourceId, null));
    }

    //
    // Public
    //

    public void show(View anchor) {
        // replace existing background
        mWindow.setBackgroundDrawable(new BitmapDrawable());

        // set content
        mWindow.setContentView(mRootView);
        mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setOutsideTouchable(true);

        // below API 11 the window is made focusable only after it is shown
        int apiLevel = Build.VERSION.SDK_INT;
        // From API 11 on, the window is made focusable before it is shown; on older levels
        // buildPosition makes it focusable after showAtLocation and calls update().
        if (apiLevel >= 11) {
            mFocusableBeforeShow = true;
        }
        else {
            mFocusableBeforeShow = false;
        }

        mWindow.setFocusable(mFocusableBeforeShow);

        // Positioning needs the anchor's on-screen location, so show() must be called once the
        // anchor is laid out and attached.
        buildPosition(anchor);
    }

    public void dismiss() {
        mWindow.dismiss();
    }

    //
    // private
    //

    private void buildPosition(View anchor) {

        // get on-screen rect of the calling view
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // anchorRect holds the anchor's bounds in screen coordinates, the same space used by
        // showAtLocation.
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // build layout
        ViewGroup.LayoutParams rootParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mRootView.setLayoutParams(rootParams);

        // measure view size on screen
        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The measured size drives the placement; the height decides whether the popup fits above
        // the anchor.
        int rootHeight = mRootView.getMeasuredHeight();
        int rootWidth = mRootView.getMeasuredWidth();

        // get screen size
        DisplayMetrics screenSize = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(screenSize);

        if (mFillWindowWidth) {
            // For example, a 1080-pixel-wide screen gives a width of 972.
            rootWidth = (int) (screenSize.widthPixels * 0.9);
        }
        mWindow.setWidth(rootWidth);

        // calculation X
        int xPos, yPos;
        int centerX = anchorRect.centerX();
        int centerY = anchorRect.left;
        // The popup is centered on the anchor and then pushed left if it runs off the right edge.
        // Example: screen 1080, width 972, anchor center 900 gives 414, whose right edge 1386
        // overshoots by 306, so x becomes 108; with anchor center 300, 300 - 486 is negative, so x
        // is 0.
        if ((centerX - (rootWidth / 2)) >= 0) {
            xPos = centerX - (rootWidth / 2);

            if (((xPos + rootWidth) > screenSize.widthPixels)) {
                int diff = (xPos + rootWidth) - screenSize.widthPixels;
                xPos = xPos - diff;
            }
        }
        else {
            xPos = 0;
        }

        // switch: top-down or bottom-up
        boolean onTop = false;
        int topAvailable = anchorRect.top;
        int bottomAvailable = screenSize.heightPixels - anchorRect.bottom;

        // The popup goes on whichever side has more room; a tie places it below.
        if (topAvailable > bottomAvailable) {
            onTop = true;
        }

        if (onTop) {
            // position of bottom
            if (rootHeight > topAvailable) {
                // When it does not fit above the anchor, it is placed at a fixed y of 15 and may
                // cover the anchor.
                yPos = 15;
            }
            else {
                yPos = anchorRect.top - rootHeight;
            }
        }
        else {
            yPos = anchorRect.bottom;
        }

        // The arrow offset is the anchor's center measured from the popup's left edge, so the
        // arrow stays on the anchor even when x was clamped; the down arrow is used when the popup
        // sits above the anchor.
        showArrow((onTop) ? R.id.quickaction_arrow_down : R.id.quickaction_arrow_up, anchorRect.centerX()
                - xPos);

        mWindow.setAnimationStyle(R.style.style_animation_fade);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

        if (!mFocusableBeforeShow) {
            mWindow.setFocusable(true);
            mWindow.update();
        }
    }

    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.quickaction_arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.quickaction_arrow_up) ? mArrowDown : mArrowUp;

        // The up arrow's width is used for both arrows.
        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();

        // Subtracting half the arrow width centers the arrow on the requested x.
        param.leftMargin = requestedX - arrowWidth / 2;

        // INVISIBLE rather than GONE, so the hidden arrow keeps its space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    //
    // Members
    //

    protected WindowManager mWindowManager;
    protected PopupWindow mWindow;
    protected View mRootView;
    private ImageView mArrowUp;
    private ImageView mArrowDown;
    private boolean mFocusableBeforeShow = true;
    /**
     * Read only in buildPosition; when true, the measured width is replaced by 90% of the screen
     * width.
     */
    protected boolean mFillWindowWidth = false;
}
