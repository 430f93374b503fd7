/*
 * Turns a list item into a row you can swipe sideways. A front view slides and fades with the
 * finger to reveal a back view, and a swipe that goes far enough or fast enough runs the action
 * set for that side. setContactInfo or setLogInfo must be called after the item views exist, since
 * binding looks them up, resets them and wires the click listeners. Touches go first to
 * onInterceptTouchEvent, which records the down point and claims the gesture once it passes the
 * touch slop, then to onTouchEvent, which moves the front view and on release runs either
 * actionSwipe or cancelSwipe. Thresholds, actions and timings all come from the shared SwipeParams
 * instance.
 */
package com.elvefen.calllog.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.ActionData;
import com.elvefen.calllog.action.IActionListener;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.ThemeUtils;

public class SwipeViewGroup extends RelativeLayout {
	private int mViewWidth = 1; // 1 and not 0 to prevent dividing by zero

	/**
	 * Obtained on each down while swiping is available and recycled by clearTracker; it is null
	 * whenever no gesture is being followed, and onTouchEvent checks that before deciding an
	 * action on release.
	 */
	private VelocityTracker mVelocityTracker = null;
	/**
	 * Raw screen X of the down event; every deltaX is measured from it, so a positive delta means
	 * the finger moved right.
	 */
	private float mDownX = 0;
	/**
	 * Set once horizontal movement passes the touch slop; from then on this group owns the gesture
	 * until it is cancelled or acted on.
	 */
	private boolean mSwiping = false;

	private View mFrontView = null;
	private View mBackView = null;
	/**
	 * Whether the back view's height and visible side have been set; cleared on each rebind, or
	 * when the action mask changes, so that updateBackView redoes them.
	 */
	private boolean mBackViewInit = false;
	private boolean mBackViewRight = false;
	/**
	 * Snapshot of the SwipeParams action mask taken at bind time, compared on each back view
	 * update so that a settings change rebuilds the back view.
	 */
	private int mActionMask = 0;
	private IActionListener mActionListener = null;

	private ContactInfo mContactInfo = null;
	private LogInfo mLogInfo = null;

	public SwipeViewGroup(Context context) {
		super(context);
	}

	public SwipeViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/********************************************************************/
	// Swipe

	private boolean isSwipeAvailable() {
		// Swiping needs both views, a listener and at least one side with a nonzero action;
		// otherwise both touch handlers return false and never intercept.
		return mFrontView != null && mBackView != null
				&& mActionListener != null
				&& (isSwipeLeftAvailable() || isSwipeRightAvailable());
	}

	private boolean isSwipeLeftAvailable() {
		// An action value of 0 means that side has no action, which turns off swiping in that
		// direction.
		return SwipeParams.instance().getLeftAction() != 0;
	}

	private boolean isSwipeRightAvailable() {
		return SwipeParams.instance().getRightAction() != 0;
	}

	public void setContactInfo(ContactInfo contactInfo,
			IActionListener actionListener) {
		mContactInfo = contactInfo;
		mLogInfo = null;
		mActionListener = actionListener;
		initalize();
	}

	public void setLogInfo(LogInfo logInfo, IActionListener actionListener) {
		mContactInfo = null;
		mLogInfo = logInfo;
		mActionListener = actionListener;
		initalize();
	}

	private ActionData getActionData() {
		// Log data takes precedence; each setter clears the other source, so normally only one is
		// set, and null comes back when neither is bound.
		return mLogInfo != null ? ActionData.fromLogInfo(mLogInfo)
				: mContactInfo != null ? ActionData
						.fromContactInfo(mContactInfo) : null;
	}

	private void initalize() {
		mSwiping = false;

		// clear tracker
		clearTracker();

		mActionMask = SwipeParams.instance().getActionMask();

		mBackViewInit = false;
		if (mFrontView != null) {
			// Stops any slide still running on the previous front view before the views are looked
			// up again for the new binding.
			mFrontView.animate().cancel();
		}
		mFrontView = findViewById(R.id.itemFront);
		mBackView = findViewById(R.id.itemBack);

		// reset views
		resetSwipe();

		// set click listener only on front view
		if (mFrontView != null && mActionListener != null) {
			mFrontView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mActionListener.onSwipeClick(getActionData());
				}
			});

			mFrontView.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					return mActionListener.onSwipeLongClick(getActionData());
				}
			});
		}
	}

	private void resetSwipe() {
		if (mFrontView != null) {
			mFrontView.setTranslationX(0);
			if (mFrontView.getAlpha() != 1) {
				mFrontView.setAlpha(1);
			}
		}

		resetBackgroundFrontView();
	}

	private void clearTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		mDownX = 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		boolean intercept = false;
		if (isSwipeAvailable()) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				// The width is read on the first down, after layout, and kept from then on; until
				// then the placeholder of 1 stays.
				if (mViewWidth <= 1) {
					mViewWidth = getWidth();
				}

				// clear tracker
				clearTracker();

				mDownX = e.getRawX();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(e);

				break;
			}

			case MotionEvent.ACTION_MOVE: {
				// get new velocity
				if (mVelocityTracker != null) {
					mVelocityTracker.addMovement(e);
				}

				float deltaX = e.getRawX() - mDownX;

				// check touch slop
				if (Math.abs(deltaX) > SwipeParams.instance().getTouchSlop()) {
					// disallow listview to move up or down if swiping is very
					// likely
					if (ViewParent.class.isInstance(getParent())) {
						// Past the slop, the parent list is told to stop intercepting and is sent
						// a cancel copy of this move, keeping the pointer index bits, so it drops
						// any scroll or press it had started.
						getParent().requestDisallowInterceptTouchEvent(true);

						MotionEvent eCancel = MotionEvent.obtain(e);
						eCancel.setAction(MotionEvent.ACTION_CANCEL
								| (e.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
						((View) getParent()).onTouchEvent(eCancel);
						eCancel.recycle();
					}

					// move with finger
					mSwiping = true;
				}

				// Returning true takes the rest of the gesture away from the children, so later
				// moves and the release go to onTouchEvent.
				intercept = mSwiping;
				break;
			}

			case MotionEvent.ACTION_UP: {
				// action to stop dragging (from over the item)
				intercept = mSwiping;
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				// clear tracker
				clearTracker();

				intercept = mSwiping;
				break;
			}
			}
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean ret = false;
		if (isSwipeAvailable()) {
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (mSwiping) {
					ret = true;

					// Example: a down at X 300 and a move to X 180 give deltaX -120, which slides
					// the front view 120 pixels left.
					float deltaX = e.getRawX() - mDownX;
					moveSwipe(deltaX);
				} else {
					clearTracker();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				ret = true;
				cancelSwipe();
				break;

			case MotionEvent.ACTION_UP:
				if (mSwiping && mVelocityTracker != null) {
					ret = true;

					float deltaX = e.getRawX() - mDownX;
					mVelocityTracker.addMovement(e);
					// Velocity is in pixels per second, because the units argument is 1000
					// milliseconds.
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocityX = mVelocityTracker.getXVelocity();

					boolean action = false;
					boolean actionRight = false;
					// Distance is checked first: with a width of 1000 and a factor of 0.5, a
					// release at deltaX -600 exceeds 500 and runs the left action. A shorter swipe
					// still acts when its speed is within the fling range and points the same way
					// as the drag; a right fling after a leftward drag cancels.
					if (Math.abs(deltaX) > mViewWidth
							* SwipeParams.instance().getWithFactorAction()) {
						// middle action
						action = true;
						actionRight = (deltaX > 0);
					} else if (SwipeParams.instance().getMinFlingVelocity() <= Math
							.abs(velocityX)
							&& Math.abs(velocityX) <= SwipeParams.instance()
									.getMaxFlingVelocity()) {
						// velocity action
						action = (((velocityX < 0) == (deltaX < 0)));
						actionRight = (velocityX > 0);
					}

					if (action) {
						actionSwipe(actionRight);
					} else {
						cancelSwipe();
					}
				} else {
					clearTracker();
				}
				break;
			}
		}

		return ret;
	}

	private void cancelSwipe() {
		mSwiping = false;

		// clear tracker
		clearTracker();

		if (isSwipeAvailable()) {
			// Slides the front view home and restores full opacity; the back view is hidden and
			// the front deselected only when this finishes, so the reveal stays visible during the
			// return.
			mFrontView
					.animate()
					.translationX(0)
					.alpha(1)
					.setDuration(SwipeParams.instance().getAnimationTime())
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// reset swipe (post)
							resetSwipe();
						}
					});
		}
	}

	private void moveSwipe(float deltaX) {
		if (isSwipeAvailable()) {
			boolean swipeRight = deltaX > 0;

			// A zero delta, or a drag toward a side without an action, snaps back instead of
			// moving, so nothing is revealed for a disabled side.
			if (deltaX == 0 || swipeRight && !isSwipeRightAvailable()
					|| !swipeRight && !isSwipeLeftAvailable()) {
				resetSwipe();
			} else {
				// move and fade front view
				mFrontView.setTranslationX(deltaX);
				// Opacity falls in a straight line with distance and is clamped to 0..1: with a
				// width of 1000 and an alpha factor of 2, a drag of 250 gives 1 - 2*250/1000 =
				// 0.5.
				mFrontView
						.setAlpha(Math
								.max(0,
										Math.min(
												1,
												1
														- SwipeParams
																.instance()
																.getAlphaFactorFront()
														* Math.abs(deltaX)
														/ mViewWidth)));
				setBackgroundFrontView();

				// start update back view (pre)
				updateBackView(swipeRight);
			}
		}
	}

	private void actionSwipe(boolean swipeRight) {
		mSwiping = false;

		// clear tracker
		clearTracker();

		if (isSwipeAvailable()) {
			// The side is checked again because onTouchEvent picks the direction without asking
			// whether that side has an action; such a swipe only resets.
			if ((swipeRight && !isSwipeRightAvailable())
					|| (!swipeRight && !isSwipeLeftAvailable())) {
				resetSwipe();
			} else {

				final int action = swipeRight ? SwipeParams.instance()
						.getRightAction() : SwipeParams.instance()
						.getLeftAction();

				final ActionData actionData = getActionData();
				// The front view slides off by the cached width toward the swiped side while
				// fading to transparent.
				mFrontView
						.animate()
						.translationX(
								swipeRight ? mViewWidth : -mViewWidth)
						.alpha(0)
						.setDuration(SwipeParams.instance().getAnimationTime())
						.setListener(new AnimatorListenerAdapter() {
							// The action runs after the slide-out ends, or when a rebind cancels
							// it, with the data bound when the swipe finished.
							@Override
							public void onAnimationEnd(Animator animation) {
								if (mActionListener != null) {
									// perform swipe action
									mActionListener.performAction(action,
											actionData, true);
								}
							}
						});

				// start update back view (pre)
				setBackgroundFrontView();

				// start update back view (pre)
				updateBackView(swipeRight);
			}
		}
	}

	private void updateBackView(boolean swipeRight) {
		if (isSwipeAvailable()) {

			if (!mBackViewInit) {
				// On first use after init, the back view gets full width and the row's current
				// height so it fills the space behind the front view.
				mBackView.setLayoutParams(new LayoutParams(
						LayoutParams.MATCH_PARENT, getHeight()));
			}

			if (mActionMask != SwipeParams.instance().getActionMask()) {
				mActionMask = SwipeParams.instance().getActionMask();
				mBackViewInit = false;
			}

			// Swiping right uncovers the left edge, so the left icon and text show and the right
			// ones hide, and the reverse for a left swipe; the views are changed only when the
			// side flips or after invalidation.
			if (!mBackViewInit || mBackViewRight != swipeRight) {
				mBackView.findViewById(R.id.swipeImgLeft).setVisibility(
						swipeRight ? View.VISIBLE : View.GONE);
				mBackView.findViewById(R.id.swipeTextLeft).setVisibility(
						swipeRight ? View.VISIBLE : View.GONE);

				mBackView.findViewById(R.id.swipeImgRight).setVisibility(
						swipeRight ? View.GONE : View.VISIBLE);
				mBackView.findViewById(R.id.swipeTextRight).setVisibility(
						swipeRight ? View.GONE : View.VISIBLE);

				mBackViewInit = true;
				mBackViewRight = swipeRight;
			}
		}
	}

	private void setBackgroundFrontView() {
		if (mFrontView != null) {
			// Each state is changed only when it differs, since this runs on every move event.
			if (mBackView != null && mBackView.getVisibility() != View.VISIBLE) {
				mBackView.setVisibility(View.VISIBLE);
			}

			if (!mFrontView.isSelected()) {
				mFrontView.setSelected(true);
			}
		}
	}

	private void resetBackgroundFrontView() {
		if (mFrontView != null) {
			Drawable backDrawable = mFrontView.getBackground();
			if (backDrawable == null) {
				ThemeUtils.instance().setPressedBackgroundTrans(mFrontView,
						R.attr.color_mainfade, R.attr.color_backstrong, false);
			}

			// update view properties
			mFrontView.setSelected(false);

			if (mBackView != null && mBackView.getVisibility() == View.VISIBLE) {
				mBackView.setVisibility(View.GONE);
			}
		}
	}
}
