/*
 * Wraps a PopupWindow that closes on any touch outside it and is placed next to an anchor view.
 * The constructor inflates the content layout. show configures the window and calls buildPosition,
 * which measures the content, centres it horizontally on the anchor within the screen, and places
 * it above or below the anchor, whichever side has more room. buildPosition leaves mOnTop and
 * mRequestedX set for subclasses, which override it to read them after super runs.
 */
package com.elvefen.calllog.controls;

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
import android.widget.PopupWindow;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;

public abstract class PopupWindowView {

	protected final PopupWindow mWindow;
    protected View mAncorView;
    protected View mRootView;
    /**
     * True when the popup sits above the anchor; set by buildPosition.
     */
    protected boolean mOnTop;
    protected boolean mFocusableBeforeShow = true;
    protected int mXPos;
    protected int mYPos;
    /**
     * Horizontal offset of the anchor's centre from the popup's left edge, for subclasses that
     * point at the anchor.
     */
    protected int mRequestedX;
    
    public PopupWindowView(Context context) {
    	this(context, 0);
    }
    
    /**
     * With layout 0, mRootView stays null and show does nothing.
     */
    public PopupWindowView(Context context, int layout) {
		mWindow = new PopupWindow(context);

		mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Outside touches reach this interceptor only because show enables
                // setOutsideTouchable.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					dismiss();
					return true;
				} else {
                	return false;
                }
            }
        });
		
		// Get rootview
		LayoutInflater inflater =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(layout != 0) {
			mRootView = (ViewGroup) inflater.inflate(layout, null);
		}
    }
 
    public void show(View anchor) {
    	if (mRootView != null) {
    		mAncorView = anchor;
    		mWindow.setBackgroundDrawable(new BitmapDrawable());

    		mWindow.setContentView(mRootView);
    		mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    		mWindow.setTouchable(true);
    		mWindow.setOutsideTouchable(true);
    		// Before Honeycomb the window is shown unfocusable and made focusable afterwards in
    		// buildPosition.
    		mFocusableBeforeShow = (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? false : true;
    		mWindow.setFocusable(mFocusableBeforeShow);
    		
    		buildPosition();
    	}
    }
    
    protected void buildPosition() {
    	try {
			if (mAncorView != null) {
				int[] location = new int[2];
	
				// + Setup anchor coordinates on screen
				mAncorView.getLocationOnScreen(location);
	
				Rect anchorRect = new Rect(
						location[0],
						location[1],
						location[0] + mAncorView.getWidth(),
						location[1] + mAncorView.getHeight());
				// - Setup coordinates
	
				// + Measure the preview width and height
				mRootView.setLayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	
				// The measured size drives both the window width and the above-or-below choice.
				int rootHeight = mRootView.getMeasuredHeight();
				int rootWidth = mRootView.getMeasuredWidth();
	
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager)
						mRootView.getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay().getMetrics(metrics);
	
				// - Setup preview width and height
	
				// + Setup X/Y positions. The side of the anchor with more space is used.
				// Also take care of don't show outside the bounds of the current screen
				mWindow.setWidth(rootWidth);
	
				int anchorCenter = anchorRect.centerX();
				mXPos = anchorRect.left;
	
				// If it fits centered without crossing the left edge
				if ((anchorCenter - rootWidth / 2) >= 0) {
					mXPos = anchorCenter - rootWidth / 2;
	
					// If it would go outside the right side of the screen
					if ((mXPos + rootWidth) > metrics.widthPixels) {
						mXPos -= ((mXPos + rootWidth) - metrics.widthPixels);
					}
				}
				else {
					mXPos = 0;
				}
	
				int dyTop = anchorRect.top;
				int dyBottom = metrics.heightPixels - anchorRect.bottom;
	
				// On equal space the popup goes below the anchor.
				mOnTop = (dyTop > dyBottom);
	
				if (mOnTop) {
					// When the content is taller than the space above, Y is pinned at 15 pixels.
					if (rootHeight > dyTop) {
						mYPos = 15;
					}
					else {
						mYPos = anchorRect.top - rootHeight;
					}
				}
				else {
					mYPos = anchorRect.bottom;
				}
				
				// In the centre-450 example: 450-280 gives 170.
				mRequestedX = anchorRect.centerX() - mXPos;
	
				mWindow.setAnimationStyle(R.style.animation_fade);
				mWindow.showAtLocation(mAncorView, Gravity.NO_GRAVITY, mXPos, mYPos);
				
				if(mFocusableBeforeShow == false) {
					// Make the window focusable only after it is shown
					mWindow.setFocusable(true);
					mWindow.update();
				}
			}
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
    }
    /**
     * Returns false rather than throwing when no window exists.
     */
    public boolean isShowing() {
    	return (mWindow == null) ? false : mWindow.isShowing();
    }

    public void dismiss() {
		try {
        	if(mWindow != null)
			mWindow.dismiss();
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
	}
}
