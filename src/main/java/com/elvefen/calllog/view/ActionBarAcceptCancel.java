/*
 * A horizontal bar with an accept side and a cancel side, each made of a container, a button and a
 * text view, that turns a tap on any of those views into one callback. onFinishInflate wires all
 * six views to this class as click listener and keeps the two text views. onClick maps the tapped
 * view's id to true for the accept side or false for the cancel side and forwards it to the
 * registered listener. Because the text views are looked up during inflation, setDisplayOptions
 * only works once onFinishInflate has run.
 */
package com.elvefen.calllog.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.R;

public final class ActionBarAcceptCancel extends LinearLayout implements View.OnClickListener {

    //
    // interface OnAcceptCancelListener
    //

    public interface OnAcceptCancelListener {

        /**
         * Receives true when any accept-side view was tapped and false when any cancel-side view
         * was tapped.
         */
        public void onAcceptCancel(boolean accept);
    }

    //
    // ctor / init
    //

    public ActionBarAcceptCancel(Context context) {
        this(context, null);
    }

    public ActionBarAcceptCancel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBarAcceptCancel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    // Note: findViewById is valid after onFinishInflate
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The container, button and text all get the same listener, so a tap counts no matter
        // which nested view ends up consuming the touch.
        findViewById(R.id.actionBarAcceptContainer).setOnClickListener(this);
        findViewById(R.id.actionBarAcceptButton).setOnClickListener(this);
        mAcceptText = ((TextView) findViewById(R.id.actionBarAcceptText));
        mAcceptText.setOnClickListener(this);

        findViewById(R.id.actionBarCancelContainer).setOnClickListener(this);
        findViewById(R.id.actionBarCancelButton).setOnClickListener(this);
        mCancelText = ((TextView) findViewById(R.id.actionBarCancelText));
        mCancelText.setOnClickListener(this);
    }

    //
    // Public
    //

    public void setOnAcceptCancelListener(OnAcceptCancelListener listener) {
        // A single listener is kept; setting a new one replaces the old, and passing null silences
        // the bar.
        mListener = listener;
    }

    /**
     * Takes string resource ids; mAcceptText and mCancelText are null until onFinishInflate, so
     * calling this earlier throws.
     */
    public final void setDisplayOptions(int acceptTextId, int cancelTextId) {
        mAcceptText.setText(acceptTextId);
        mCancelText.setText(cancelTextId);
    }

    public final void setDisplayOptions(String acceptText, String cancelText) {
        mAcceptText.setText(acceptText);
        mCancelText.setText(cancelText);
    }

    //
    // implements OnClickListener
    //

    @Override
    public void onClick(View view) {
        // With no listener registered, the tap is dropped rather than remembered for later.
        if (mListener != null) {
            switch (view.getId()) {
                case R.id.actionBarAcceptButton:
                case R.id.actionBarAcceptText:
                case R.id.actionBarAcceptContainer:
                    mListener.onAcceptCancel(true);
                    break;

                case R.id.actionBarCancelButton:
                case R.id.actionBarCancelText:
                case R.id.actionBarCancelContainer:
                    mListener.onAcceptCancel(false);
                    break;

                // Ids outside the six wired views are ignored.
                default:
                    break;
            }
        }
    }

    //
    // Members
    //

    private OnAcceptCancelListener mListener;
    private TextView mAcceptText;
    private TextView mCancelText;
}
