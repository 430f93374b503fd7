package com.elvefen.calllog.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;

/**
 * This view will draw a donut chart, for contact info
 */
public final class DoughnutView extends View {

	// max number for calclutation
	private int mTotalNumber = 0;
	private int mDrawNumber = 0;

	/**
	 * -90 degrees starts the arcs at the top, and positive sweeps run clockwise.
	 */
	private final float mDrawStart = -90;
	private float mDrawSweep = 0;
	private final float mCircleAngle = 360f;

	// size of the border
	private int mBorderSize = 20;

	// color of the drawing
	private int mTotalColor = 0;
	private int mDrawColor = 0;
	private int mBackgroudColor = 0;

	private final Paint mPaint;
	private final RectF mBoundingRectf = new RectF(0, 0, 0, 0);

	public DoughnutView(Context context) {
		this(context, null);
	}

	public DoughnutView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DoughnutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		if (isInEditMode() == false) {
			// border size from resources
			mBorderSize = AppContext.getResDimension(R.dimen.doughnutview_bordersize);

			// get the color
			mTotalColor = ThemeUtils.instance().getColorAttribute(context, R.attr.color_frontstrong);
			mBackgroudColor = ThemeUtils.instance().getColorAttribute(context, R.attr.item_color_contactinfo_background);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final int width = getWidth();
		final int height = getHeight();
		// Nothing is drawn until the view has a size.
		if (width <= 0 || height <= 0 || mTotalNumber < 0 || mDrawNumber < 0) {
			return;
		}

		// The bounding square sits at the top-left, with its side equal to the smaller dimension.
		// For example, 200x120 gives a 120 square centred at 60,60.
		mBoundingRectf.right = mBoundingRectf.bottom = Math.min(width, height);
		// Inner radius is half the side minus the border, so the visible ring is mBorderSize
		// thick. If the border is larger than half the side, nothing is drawn.
		float centerRadius = mBoundingRectf.centerX() - mBorderSize;
		if (centerRadius < 0) {
			return;
		}

		// start draw color
		mPaint.setColor(mDrawColor);
		// Full wedges are drawn first. The background circle drawn last covers their centre and
		// leaves a ring, so this order matters.
		canvas.drawArc(mBoundingRectf, mDrawStart, mDrawSweep, true, mPaint);

		// this is the rest of the number
		mPaint.setColor(mTotalColor);
		// The remaining part of the circle, in the total color.
		canvas.drawArc(mBoundingRectf, mDrawStart + mDrawSweep, 360 - mDrawSweep, true, mPaint);

		// draw cirlce background
		mPaint.setColor(mBackgroudColor);
		canvas.drawCircle(mBoundingRectf.centerX(), mBoundingRectf.centerY(), centerRadius, mPaint);
	}

	/**
	 * update the current draw number and invalidate
	 * 
	 * @param totalNumber
	 * @param drawNumber
	 * @param color
	 */
	public final void updateDrawNumber(int totalNumber, int drawNumber, int color) {
		mTotalNumber = totalNumber;
		if (mTotalNumber <= 0) {
			mTotalNumber = 0;
		}

		mDrawColor = color;
		// drawNumber is clamped to totalNumber, so the sweep never exceeds 360.
		mDrawNumber = Math.min(totalNumber, drawNumber);

		if (mTotalNumber > 0) {
			// calculate draw number
			mDrawSweep = ((float) mDrawNumber / (float) mTotalNumber) * mCircleAngle;

			// min value
			if (mDrawNumber > 0 && mDrawSweep < 5f) {
				// Keeps a small non-zero share visible. For example, 1 of 500 is 0.72 degrees and
				// is raised to 5.
				mDrawSweep = 5f;
			}
		}
		else {
			// A total of 0 leaves only the total color as a full ring.
			mDrawSweep = 0;
		}

		invalidate();
	}

}
