/*
 * Holds swipe gesture settings as a lazily created singleton. instance() builds it once and calls
 * init, which takes touch slop, fling velocity limits and the short animation time from the
 * platform and reads the left and right action codes from the app's preferences. Theme colors and
 * action icons are resolved on first request and cached in fields until resetTheme clears them.
 * SwipeViewGroup reads its thresholds and actions from here and uses getActionMask to notice when
 * the chosen actions change.
 */
package com.elvefen.calllog.swipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.ViewConfiguration;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.settings.AppSettings;
import com.elvefen.calllog.util.ExceptionHandling;

public final class SwipeParams {

	/**
	 * Action codes, stored in preferences as their decimal strings; NO_ACTION turns off swiping
	 * toward that side.
	 */
	public static final class SwipeAction
	{
		public static final int NO_ACTION = 0;
		public static final int CALL = 1;
		public static final int MESSAGE = 2;
		public static final int FAKE_CALL = 3;
		public static final int FAKE_SMS = 4;
		public static final int ADDTO_DELETE = 5;
	}
	
	private int mTouchSlop = 0;
    private int mMinFlingVelocity = 0;
    private int mMaxFlingVelocity = 0;
    private long mAnimationTime = 0;
    /**
     * Fraction of the row width a drag must pass to trigger an action without a fling, and the
     * factor by which the front view fades as it is dragged.
     */
    private float mWithFactorAction = 0.5f;
    private float mAlphaFactorFront = 1.0f;
    private int mLeftAction =  SwipeAction.MESSAGE;
    private int mRightAction = SwipeAction.CALL;
    /**
     * -1 means not resolved yet; as an int, -1 is also 0xFFFFFFFF, opaque white, so a white color
     * can never be cached as itself.
     */
    private int mColorLeft = -1;
    private int mColorRight = -1;
    private int mColorBack = -1;
    
    private Bitmap mImageLeft = null;
    private Bitmap mImageRight = null;

    public void init() {
    	try {
    		Context context = CallLogApplication.getAppContext();
    		ViewConfiguration vc = ViewConfiguration.get(context);
	        mTouchSlop = vc.getScaledTouchSlop();
	        // The platform minimum is multiplied by 12, so only a clearly fast flick counts as a
	        // fling when the drag distance is too short.
	        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 12;
	        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	        mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
	            
    		// A stored value that is not numeric makes parseInt throw, and the catch below keeps
    		// every field set before that point; a bad left value, for example, leaves the right
    		// action at CALL.
    		SharedPreferences prefs = context.getSharedPreferences(AppSettings.SETTINGS_FILE_NAME, Context.MODE_PRIVATE);
    		String action = prefs.getString(context.getString(R.string.settings_swipe_left_key), String.valueOf(SwipeAction.MESSAGE));
    		mLeftAction = Integer.parseInt(action);
    		// The cached icon is cleared so the next getImageLeft resolves it for the action just
    		// read.
    		mImageLeft = null;

    		action = prefs.getString(context.getString(R.string.settings_swipe_right_key), String.valueOf(SwipeAction.CALL));
    		mRightAction = Integer.parseInt(action);
    		mImageRight = null;
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
    }
    
    /**
     * Clears the cached colors and icons so the next getter resolves them against the theme of the
     * context it is given.
     */
    public void resetTheme()
    {
    	mColorLeft = -1;
        mColorRight = -1;
        mColorBack = -1;
        mImageLeft = null;
        mImageRight = null;
    }
    
    public int getTouchSlop()
    {
    	return mTouchSlop;
    }
    
    public int getMinFlingVelocity()
    {
    	return mMinFlingVelocity;
    }

    public int getMaxFlingVelocity()
    {
    	return mMaxFlingVelocity;
    }

    public long getAnimationTime()
    {
    	return mAnimationTime;
    }

    public float getWithFactorAction()
    {
    	return mWithFactorAction;
    }

    public float getAlphaFactorFront()
    {
    	return mAlphaFactorFront;
    }
    
    public int getLeftAction()
    {
    	return mLeftAction;
    }

    public int getRightAction()
    {
    	return mRightAction;
    }
    
    public int getActionMask()
    {
    	// Packs both actions into one number, for example MESSAGE on the left and CALL on the
    	// right give 2*100+1 = 201. The mask stays distinct as long as codes are below 100.
    	return mLeftAction*100+mRightAction;
    }

    static SwipeParams sInstance = null;
    
    /**
     * Synchronized, so only one instance is created; init runs only at that creation.
     */
    public static synchronized SwipeParams instance() {
        if (sInstance == null) {
            sInstance = new SwipeParams();
            sInstance.init();
        }
        return sInstance;
    }
    
    /**
     * Resolves the theme attribute to a resource id, then loads that color; on any failure it
     * returns white.
     */
    private int getColorAttribute(Context context, int attr)
    {
    	int color = Color.WHITE;
    	try{
	    	TypedValue value = new TypedValue ();
	    	context.getTheme ().resolveAttribute (attr, value, true);
	    	
			color = context.getResources().getColor(value.resourceId);
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
    	
    	return color;
    }
    
    public int getColorLeft(Context context)
    {
    	if (mColorLeft != -1)
    		return mColorLeft;
    	
    	mColorLeft = getColorAttribute(context, R.attr.color_swipe_left);
    	// A white or failed lookup (-1) is replaced by the fallback green. For getColorBack the
    	// fallback is white, which is -1, so that color is resolved again on every call.
    	if (mColorLeft == -1)
    		mColorLeft = 0xFF99CC00;
    	
    	return mColorLeft;
    }
    
    public int getColorRight(Context context)
    {
    	if (mColorRight != -1)
    		return mColorRight;
    	
    	mColorRight = getColorAttribute(context, R.attr.color_swipe_right);
    	if (mColorRight == -1)
    		mColorRight = 0xFFFF4545;
    	
    	return mColorRight;
    }
    
    public int getColorBack(Context context)
    {
    	if (mColorBack != -1)
    		return mColorBack;
    	
    	mColorBack = getColorAttribute(context, R.attr.color_swipe_back);
    	if (mColorBack == -1)
    		mColorBack = Color.WHITE;
    	
    	return mColorBack;
    }
    
    /**
     * NO_ACTION and any unknown code leave attr at 0, which yields a null bitmap.
     */
    private Bitmap getBitmapAttribute(Context context, int action)
    {
    	int attr = 0;
    	switch(action) {
    	case SwipeAction.CALL:
    		attr = R.attr.ic_btn_swipe_call;
    		break;
    	case SwipeAction.MESSAGE:
    		attr = R.attr.ic_btn_swipe_message;
    		break;
    	case SwipeAction.FAKE_CALL:
    		attr = R.attr.ic_btn_swipe_fakecall;
    		break;
    	case SwipeAction.FAKE_SMS:
    		attr = R.attr.ic_btn_swipe_fakesms;
    		break;
    	case SwipeAction.ADDTO_DELETE:
    		attr = R.attr.ic_btn_swipe_autodelete;
    		break;
    	}

    	Bitmap bitmap = null;
    	if (attr != 0) {
    		try {
	    		TypedValue value = new TypedValue ();
		    	context.getTheme ().resolveAttribute (attr, value, true);
	    		// A drawable that is not a BitmapDrawable makes the cast throw, which is caught
	    		// and yields null.
	    		bitmap = ((BitmapDrawable)context.getResources().getDrawable(value.resourceId)).getBitmap();
			} catch (Exception e) {
				ExceptionHandling.handleException(e);
			}
    	}
    	
    	return bitmap;
    }
    
    public Bitmap getImageLeft(Context context)
    {
    	// NO_ACTION returns null without a lookup; a null lookup result is not cached, so it is
    	// tried again on the next call.
    	if (mImageLeft != null || 
    		mLeftAction == 0)
    		return mImageLeft;
    	
    	mImageLeft = getBitmapAttribute(context, mLeftAction);
    	return mImageLeft;
    }
    
    public Bitmap getImageRight(Context context)
    {
    	if (mImageRight != null || 
    		mRightAction == 0)
    		return mImageRight;
    	
    	mImageRight = getBitmapAttribute(context, mRightAction);
    	return mImageRight;
    }
}
