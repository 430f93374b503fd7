/*
 * A RelativeLayout row whose front view the user drags sideways to reveal a back view and trigger
 * the configured left or right action. onInterceptTouchEvent records the start position and a
 * velocity tracker, and once the drag passes the touch slop it claims the gesture and cancels the
 * parent's handling. onTouchEvent then moves the front view through moveSwipe and, on release,
 * picks actionSwipe or cancelSwipe by distance or fling speed. initialize must be called after the
 * children exist, since it finds them by id. SwipeParams supplies thresholds, actions, colors and
 * images.
 */
package com.elvefen.calllog.swipe;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.elvefen.calllog.R;
import com.elvefen.calllog.core.ContactManager;
import com.elvefen.calllog.swipe.SwipeParams.SwipeAction;
import com.elvefen.calllog.util.GUIWrapperUtil;

public class SwipeViewGroup extends RelativeLayout {

	/**
	 * Starts at 1 so the alpha division in moveSwipe never divides by zero before the first down
	 * event measures the width.
	 */
	private int mViewWidth = 1;
	private VelocityTracker mVelocityTracker = null;
	private float mDownX = 0;
	private boolean mSwiping = false;
	private View mFrontView = null;
	private View mBackView = null;
	private View mBackgroundView = null;
	/**
	 * Remembers whether the back view's icons, texts and color are set up, and for which side, so
	 * updateBackView redoes them only when the side or the action mask changes.
	 */
	private boolean mBackViewInit = false;
	private boolean mBackViewRight = false;
	/**
	 * Snapshot of SwipeParams.getActionMask, compared later to detect a change of the chosen
	 * actions.
	 */
	private int mActionMask = 0;
    ISwipeListener mSwipeListener = null;
    String mNumber = null;
    ContactManager.ContactInfo mContactInfo = null;
	
	public SwipeViewGroup(Context context) {
		super(context);
	}

    public SwipeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Swiping needs both child views, a listener, and an action on at least one side.
     */
    private boolean isSwipeAvailable()
    {
    	return (mFrontView != null
    			&& mBackView != null
    			&& mSwipeListener != null
    			&& (isSwipeLeftAvailable() || isSwipeRightAvailable()));
    }

    private boolean isSwipeLeftAvailable()
    {
    	return (SwipeParams.instance().getLeftAction() != SwipeAction.NO_ACTION);
    }
    
    private boolean isSwipeRightAvailable()
    {
    	return (SwipeParams.instance().getRightAction() != SwipeAction.NO_ACTION);
    }
    
    /**
     * Clears tracker and swipe state first, so a reused row starts with no leftover translation,
     * alpha, tracker or visible back view. That reset acts on the views found by the previous
     * call, before they are looked up again below.
     */
    public void initialize(ISwipeListener swipeListener, final int id, final String number, final ContactManager.ContactInfo contactInfo, final String cacheName, int backgroundViewResId)
    {
    	mSwipeListener = swipeListener;
    	mNumber = number;
    	mContactInfo = contactInfo;
    	mSwiping = false;
    	clearTracker();
    	resetSwipe();
    	
    	mActionMask = SwipeParams.instance().getActionMask();
    	mBackViewInit = false;
    	
    	mFrontView = findViewById(R.id.itemFront);
    	mBackView  = findViewById(R.id.itemBack);
    	mBackgroundView = findViewById(backgroundViewResId);
    	
    	if (mFrontView != null
    			&& mSwipeListener != null) {
	    	
	    	// The click reports the id, number, contact and cache name given to this call, but
	    	// checks the listener current at click time.
	    	mFrontView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mSwipeListener != null) {
						mSwipeListener.onSwipeClickAction(mFrontView, id, number, contactInfo, cacheName);
					}
				}
	    	});
    	}
    }
    
    private void resetSwipe()
    {
    	if (mFrontView != null) {
			if (ViewHelper.getTranslationX(mFrontView) != 0) {
				ViewHelper.setTranslationX(mFrontView, 0);
			}
			
			if (ViewHelper.getAlpha(mFrontView) != 1) {
				ViewHelper.setAlpha(mFrontView,  1);
			}
    	}
    	
    	if (mBackView != null) {
    		mBackView.setVisibility(View.GONE);
    	}
    	
    	if (mBackgroundView != null) {
    		mBackgroundView.setBackgroundColor(Color.TRANSPARENT);
    	}
    }
    
    private void clearTracker()
    {
    	if (mVelocityTracker != null) {
    		mVelocityTracker.recycle();
    		mVelocityTracker = null;
    	}
    	
    	mDownX = 0;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
    	if (!isSwipeAvailable()) {
    		return false;
    	}
    	
    	switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            // The width is measured on the first down event and measured again only while getWidth
            // still gives less than 2.
            if (mViewWidth < 2) {
                mViewWidth = getWidth();
            }
            
            clearTracker();
            // Raw screen coordinates are used, so moving the front view does not shift the
            // reference point of the drag.
            mDownX = motionEvent.getRawX();
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(motionEvent);
            
            // The down event is not intercepted, so the children still receive it and a plain tap
            // can become a click.
            return false;
        }
        
        case MotionEvent.ACTION_CANCEL: {
        	clearTracker();
        	break;
        }
        
        case MotionEvent.ACTION_UP: {
            // Intercepting the up only while swiping keeps the front view's click listener from
            // firing at the end of a drag.
            return mSwiping;
        }
        
        case MotionEvent.ACTION_MOVE: {
            if (mVelocityTracker != null) {
                mVelocityTracker.addMovement(motionEvent);
            }
            
            float deltaX = motionEvent.getRawX() - mDownX;
            // Past the touch slop in either direction the gesture becomes a swipe; a vertical drag
            // never reaches this, so the list can still scroll.
            if (Math.abs(deltaX) > SwipeParams.instance().getTouchSlop()) {
            	if (ViewParent.class.isInstance(getParent())) {
		            //tell the listview parent we are scrolling horizontally
		            ((ViewParent) getParent()).requestDisallowInterceptTouchEvent(true);
		            //cancel the touch
		            MotionEvent e = MotionEvent.obtain(motionEvent);
		            // The copy keeps the pointer index in its action bits but is turned into a
		            // CANCEL and handed to the parent's onTouchEvent, so the parent drops the
		            // handling it began for this touch.
		            e.setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		            ((View)getParent()).onTouchEvent(e);
		            e.recycle();
            	}
            	
                mSwiping = true;
            }
            
            break;
        }
        
        default:
        	return false;
	    }
    	
    	return mSwiping;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
    	if (!isSwipeAvailable()) {
    		return false;
    	}
    	
    	switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_CANCEL: {
        	cancelSwipe();
        	return true;
        }
        
        case MotionEvent.ACTION_UP: {
            if (!mSwiping) {
            	clearTracker();
            	break;
            }
            
            if (mSwiping) {
                if (mVelocityTracker == null) {
                	clearTracker();
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Velocity is computed in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();

                boolean action = false;
                boolean actionRight = false;
                
                // Distance alone decides first: with a 600 px row and factor 0.5, a drag over 300
                // px either way triggers the action for its direction.
                if (Math.abs(deltaX) > mViewWidth * SwipeParams.instance().getWithFactorAction()) {
                	action = true;
                	actionRight  = (deltaX > 0);
                }
                else {
                	if ((SwipeParams.instance().getMinFlingVelocity() <= Math.abs(velocityX))
        					&& (Math.abs(velocityX) <= SwipeParams.instance().getMaxFlingVelocity())) {
                		// A shorter drag needs a fling whose speed lies between the min and max
                		// limits and whose direction matches the drag; deltaX -120 with velocity
                		// -2500 swipes left, while deltaX +120 with -2500 cancels.
                		action = ((velocityX < 0) == (deltaX < 0)); // with the direction
                		actionRight = (velocityX > 0);
                	}
                }
                
                if (action) {
                	actionSwipe(actionRight);
                }
                else {
                	cancelSwipe();
                }
            }
            
            return true;
        }
        
        case MotionEvent.ACTION_MOVE: {
            if (!mSwiping) {
            	clearTracker();
            	break;
            }
            
            // While swiping, every move places the front view at the total drag distance from the
            // down point.
            moveSwipe(motionEvent.getRawX() - mDownX);
            
            return true;
        }
	    }
    	
    	return false;
	}
    
    private void cancelSwipe()
    {
    	mSwiping = false;
    	clearTracker();
    	
    	if (!isSwipeAvailable()) {
    		return;
    	}
    	
    	// Slides the front view back and restores its alpha, then resetSwipe hides the back view
    	// and clears the background color.
    	ViewPropertyAnimator.animate(mFrontView)
        .translationX(0)
        .alpha(1)
        .setDuration(SwipeParams.instance().getAnimationTime())
        .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            	resetSwipe();
            }
        });
    }
    
    private void moveSwipe(float deltaX)
    {
    	if (isSwipeAvailable()) {
    		boolean isRight = (deltaX > 0);
    		// A zero drag, or a drag toward a side with no action, keeps the front view in place
    		// and hides the back view.
    		if (deltaX == 0
    				|| (isRight && !isSwipeRightAvailable())
    				|| (!isRight && !isSwipeLeftAvailable()))
    			resetSwipe();
    		else {
    			ViewHelper.setTranslationX(mFrontView, deltaX);
    			// Alpha falls with distance and is clamped to [0,1]; with factor 1.0 and a 600 px
    			// row, a 150 px drag gives 1 - 150/600 = 0.75.
    			ViewHelper.setAlpha(mFrontView, Math.max(0f, Math.min(1f, 1f - SwipeParams.instance().getAlphaFactorFront() * Math.abs(deltaX) / mViewWidth)));
    			updateBackView(isRight);
            
    			mBackView.setVisibility(View.VISIBLE);
    			if (mBackgroundView != null) {
    				mBackgroundView.setBackgroundColor(SwipeParams.instance().getColorBack(getContext()));
    			}
    		}
    	}
    }
    
    private void actionSwipe(boolean isRight)
    {
    	// The gesture ends here, so swiping state and tracker are cleared before any check can
    	// return early.
    	mSwiping = false;
    	clearTracker();
    	
    	if (!isSwipeAvailable()) {
    		return;
    	}
    	
    	if ((isRight && isSwipeRightAvailable())
    			|| (!isRight && isSwipeLeftAvailable())) {
    		int iAction;
    		if (isRight)
    			iAction = SwipeParams.instance().getRightAction();
    		else
    			iAction = SwipeParams.instance().getLeftAction();
	    	final int finalActionType = iAction;
	    	final String finalNumber = mNumber;
	    	final ContactManager.ContactInfo finalContactInfo = mContactInfo;
	    	ViewPropertyAnimator.animate(mFrontView)
	            .translationX(isRight ? mViewWidth : -mViewWidth)
	            .alpha(0)
	            .setDuration(SwipeParams.instance().getAnimationTime())
	            .setListener(new AnimatorListenerAdapter() {
	                @Override
	                public void onAnimationEnd(Animator animation) {
	    	    		if (mSwipeListener != null) {
	    	    			// The number and contact are the ones taken when the swipe finished,
	    	    			// before the animation started.
	    	    			mSwipeListener.onSwipeAction(finalActionType, finalNumber, finalContactInfo);
	    				}
	    	    		
	                    resetSwipe();
	                }
	            });
	    	
	    	// Called again because a fling after a short drag may end toward a side the back view
	    	// was not yet set up for.
	    	updateBackView(isRight);
    	}
    	else {
    		resetSwipe();
    	}
    }
    
    private void updateBackView(boolean isRight)
    {
    	if (isSwipeAvailable()) {
    		if (!mBackViewInit) {
    			// On first setup the back view gets the row's current height, so it covers the
    			// same area as the front view.
    			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, getHeight());
    			mBackView.setLayoutParams(lp);
    		}
    		
    		// update if different mask
    		if (mActionMask != SwipeParams.instance().getActionMask()) {
    			mActionMask = SwipeParams.instance().getActionMask();
				mBackViewInit = false;
    		}
    		
    		// Dragging right uncovers the left edge, so the left image and text show the right
    		// action's icon and label while the right ones are hidden, and the reverse holds for a
    		// left drag.
    		if (!mBackViewInit || mBackViewRight != isRight) {

    			ImageView imgLeft = (ImageView) mBackView.findViewById(R.id.swipeImgLeft); 
    			if (imgLeft != null) {
    				imgLeft.setVisibility(isRight ? View.VISIBLE : View.GONE);
    				if (isRight) {
    					imgLeft.setImageBitmap(SwipeParams.instance().getImageRight(getContext()));
    				}
    			}

    			ImageView imgRight = (ImageView) mBackView.findViewById(R.id.swipeImgRight); 
    			if (imgRight != null) {
    				imgRight.setVisibility(isRight ? View.GONE : View.VISIBLE);
    				if (!isRight) {
    					imgRight.setImageBitmap(SwipeParams.instance().getImageLeft(getContext()));
    				}
    			}
    			
    			int iAction;
        		if (isRight)
        			iAction = SwipeParams.instance().getRightAction();
        		else
        			iAction = SwipeParams.instance().getLeftAction();

				TextView txtLeft = (TextView) mBackView.findViewById(R.id.swipeTextLeft);
				if (txtLeft != null) {
					txtLeft.setVisibility(isRight ? View.VISIBLE : View.GONE);
					if (isRight) {
						txtLeft.setText(GUIWrapperUtil.getSwipeActionString(iAction));
					}
				}

				TextView txtRight = (TextView) mBackView.findViewById(R.id.swipeTextRight);
				if (txtRight != null) {
					txtRight.setVisibility(isRight ? View.GONE : View.VISIBLE);
					if (!isRight) {
						txtRight.setText(GUIWrapperUtil.getSwipeActionString(iAction));
					}
				}
				
    			// A right drag uses getColorLeft and a left drag uses getColorRight, matching the
    			// side of the row that is uncovered.
    			mBackView.setBackgroundColor(isRight ? 
    					SwipeParams.instance().getColorLeft(getContext()) : SwipeParams.instance().getColorRight(getContext()));
	    		
    			mBackViewInit = true;
    			mBackViewRight = isRight;
    		}
    	}
    }
   
}
