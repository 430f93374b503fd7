package com.elvefen.calllog.controls;

import android.content.Context;
import android.view.ViewConfiguration;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;

/**
 * Parameter for swipe animation of list items.
 */
public final class SwipeParams {

	// singleton
	static SwipeParams sInstance;

	// member
	private int mTouchSlop = 0;
	private int mMinFlingVelocity = 0;
	private int mMaxFlingVelocity = 0;
	private long mAnimationTime = 0;
	private final float mWithFactorAction;
	private final float mAlphaFactorFront;
	private int mLeftAction;
	private int mRightAction;

	public SwipeParams() {
		mWithFactorAction = 0.5f;
		mAlphaFactorFront = 1f;
		// Same defaults as init sets, so the actions hold even when init fails earlier.
		mLeftAction = 2;
		mRightAction = 1;
	}

	/**
	 * initialize the parameter values
	 */
	public void init() {

		try {
			// context
			Context context = AppContext.getAppContext();
			// Values come from the application context and scale with screen density; the minimum
			// fling velocity is twelve times the system value.
			ViewConfiguration viewConfig = ViewConfiguration.get(context);

			// get swipe distance
			mTouchSlop = viewConfig.getScaledTouchSlop();

			// get swipe speed
			mMinFlingVelocity = viewConfig.getScaledMinimumFlingVelocity() * 12;
			mMaxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();

			// get animation time
			mAnimationTime = AppContext.getResInteger(R.integer.anim_short_time);

			// swipe actions
			mLeftAction = 2;
			mRightAction = 1;
		} catch (Exception ex) {
			// If init fails part way, the values not yet read stay at 0, and the swipe actions
			// keep their constructor defaults.
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * @return returns the standard distance, that are needed to recognize swipe
	 */
	public int getTouchSlop() {
		return mTouchSlop;
	}

	/**
	 * @return returns the minimal number of points per second, when swipe works
	 */
	public int getMinFlingVelocity() {
		return mMinFlingVelocity;
	}

	/**
	 * @return returns the maximum number of points per second, that should be supported
	 */
	public int getMaxFlingVelocity() {
		return mMaxFlingVelocity;
	}

	/**
	 * @return returns the milliseconds, needed for swipe animation
	 */
	public long getAnimationTime() {
		return mAnimationTime;
	}

	/**
	 * @return returns the width factor for the swipe action
	 */
	public float getWithFactorAction() {
		return mWithFactorAction;
	}

	/**
	 * @return the alpha of the lines front view
	 */
	public float getAlphaFactorFront() {
		return mAlphaFactorFront;
	}

	/**
	 * @return the action when swipe to left
	 */
	public int getLeftAction() {
		return mLeftAction;
	}

	/**
	 * @return the action when swipe to right
	 */
	public int getRightAction() {
		return mRightAction;
	}

	/**
	 * @return a key of the actions, that identifies the combination of actions
	 */
	public int getActionMask() {
		// Key for the action pair, e.g. left 2 and right 1 give 201; unique only while the right
		// action stays below 100.
		return mLeftAction * 100 + mRightAction;
	}

	// --------------------------------------------------------------------------------------------
	/**
	 * @return returns the instance of this class
	 */
	public static synchronized SwipeParams instance() {
		// The first caller creates and initialises the instance under the lock; later calls return
		// the same object.
		if (sInstance == null) {
			sInstance = new SwipeParams();
			sInstance.init();
		}
		return sInstance;
	}
}
