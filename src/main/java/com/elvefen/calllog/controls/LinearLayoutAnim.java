/*
 * Exposes the layout's X position as a fraction of its own width, so an animation can move it in
 * whole widths instead of pixels.
 */
package com.elvefen.calllog.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Add setXFraction/getXFraction for animation to linearlayout
 */
public class LinearLayoutAnim extends LinearLayout {

	public LinearLayoutAnim(Context context) {
		super(context);
	}
	
	public LinearLayoutAnim(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public float getXFraction() {
	    int width = getWidth();
	    return width != 0 ? getX() / width : getX();
	}

	public void setXFraction(float xfraction) {
		int width = getWidth();
	    // With no positive width the fraction cannot be scaled, so X is set to the fixed value
	    // -9999.
	    setX((width > 0) ? (xfraction * width) : -9999);
	}
}
