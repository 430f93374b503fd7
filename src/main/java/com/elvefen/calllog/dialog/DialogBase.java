/*
 * Base dialog fragment that draws its own title bar, text area and up to three result buttons from
 * string fields set before showing. createView builds that frame from the fields; subclasses call
 * it in onCreateView and inflate their own views into getContentView. The strings are saved to and
 * restored from the instance state, and a button click reports a RESULT_* code to the listener and
 * then dismisses. mContentList must be decided before createView, because it chooses which content
 * container is visible and returned.
 */
package com.elvefen.calllog.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;
import com.elvefen.calllog.util.Utils;

public class DialogBase extends DialogFragment {

    /**
     * Codes passed to OnDialogResultListener to say which button was pressed.
     */
    public static final int RESULT_NEGATIVE = 0;
    public static final int RESULT_POSITIVE = 1;
    public static final int RESULT_NEUTRAL = 2;

    private static final String STATE_TITLE = "dialog_base_title";
    private static final String STATE_CONTENT = "dialog_base_content";
    private static final String STATE_POSITIVE = "dialog_base_positive";
    private static final String STATE_NEGATIVE = "dialog_base_negative";
    private static final String STATE_NEUTRAL = "dialog_base_neutral";

    protected OnDialogResultListener mListener;
    protected String mContentText, mTitle, mPositiveText, mNegativeText, mNeutralText;
    /**
     * True selects the list container instead of the scrolling content; it is read by createView
     * and getContentView.
     */
    protected boolean mContentList = false;

    /**
     * Kept so that updateTitle can change the title shown; it is null until createView runs.
     */
    protected TextView mDialogTitle;

    public interface OnDialogResultListener {
        boolean onDialogResult(int result);
    }

    public void setOnDialogResultListener(OnDialogResultListener listener) {
        mListener = listener;
    }

    public void setTitle(String titleString) {
        mTitle = titleString;
    }

    /**
     * The resource overloads resolve the string at call time, so the stored text is what gets
     * saved and restored.
     */
    public void setTitle(int titleId) {
        mTitle = AppContext.getResString(titleId);
    }

    public void setContentText(String contentString) {
        mContentText = contentString;
    }

    public void setContentText(int contentId) {
        mContentText = AppContext.getResString(contentId);;
    }

    public void setPositiveText(String buttonString) {
        mPositiveText = buttonString;
    }

    public void setPositiveText(int buttonId) {
        mPositiveText = AppContext.getResString(buttonId);
    }

    public void setNeutralText(String buttonString) {
        mNeutralText = buttonString;
    }

    public void setNeutralText(int buttonId) {
        mNeutralText = AppContext.getResString(buttonId);
    }

    public void setNegativeText(String buttonString) {
        mNegativeText = buttonString;
    }

    public void setNegativeText(int buttonId) {
        mNegativeText = AppContext.getResString(buttonId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog rebuilt by the system gets back the title, text and button labels it was shown
        // with.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TITLE)) {
            // The title key is written on every save, even when the title is null, so its presence
            // marks a bundle from onSaveInstanceState.
            mTitle = savedInstanceState.getString(STATE_TITLE);
            mContentText = savedInstanceState.getString(STATE_CONTENT);
            mPositiveText = savedInstanceState.getString(STATE_POSITIVE);
            mNegativeText = savedInstanceState.getString(STATE_NEGATIVE);
            mNeutralText = savedInstanceState.getString(STATE_NEUTRAL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_TITLE, mTitle);
        outState.putString(STATE_CONTENT, mContentText);
        outState.putString(STATE_POSITIVE, mPositiveText);
        outState.putString(STATE_NEGATIVE, mNegativeText);
        outState.putString(STATE_NEUTRAL, mNeutralText);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dlgView = createView(inflater, container);
        return dlgView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removes the platform title, because the layout draws its own title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View dlgView = inflater.inflate(R.layout.dialog_base, container, false);

        // Exactly one of the scroll and list containers is visible, chosen by mContentList.
        dlgView.findViewById(R.id.dialogContentScroll).setVisibility(mContentList ? View.GONE : View.VISIBLE);
        dlgView.findViewById(R.id.dialogContentList).setVisibility(mContentList ? View.VISIBLE : View.GONE);

        mDialogTitle = (TextView)dlgView.findViewById(R.id.dialogTitleText);

        View dialogTitle = dlgView.findViewById(R.id.dialogTitle);
        ThemeUtils.instance().updatePreLOLBkColor(dialogTitle, R.attr.color_main, R.attr.color_backstrong);

        // An empty or null title hides the whole title bar, not just its text.
        if (TextUtils.isEmpty(mTitle)) {
            dialogTitle.setVisibility(View.GONE);

        } else {
            dialogTitle.setVisibility(View.VISIBLE);
            mDialogTitle.setText(mTitle);
        }

        TextView content = (TextView)dlgView.findViewById(R.id.dialogContentText);

        if (TextUtils.isEmpty(mContentText)) {
            content.setVisibility(View.GONE);

        } else {
            content.setVisibility(View.VISIBLE);
            content.setText(mContentText);
        }

        LinearLayout dialogButtons = (LinearLayout)dlgView.findViewById(R.id.dialogButtons);
        // createResultButton returns null for an empty label, so only buttons with text are
        // created.
        View bPositive = createResultButton(inflater, dialogButtons, mPositiveText, RESULT_POSITIVE);
        View bNegative = createResultButton(inflater, dialogButtons, mNegativeText, RESULT_NEGATIVE);
        View bNeutral  = createResultButton(inflater, dialogButtons, mNeutralText, RESULT_NEUTRAL);

        if (bPositive == null && bNeutral == null && bNegative == null) {
            dialogButtons.setVisibility(View.GONE);
        }
        else {
            dialogButtons.setVisibility(View.VISIBLE);

            View last = null;
            // On ICE_CREAM_SANDWICH and later the order is negative, neutral, positive; on earlier
            // versions it is reversed. With all three set, the positive button ends last on newer
            // systems and the negative one on older systems.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                if (bNegative != null) {
                    dialogButtons.addView(bNegative);
                    last = bNegative;
                }
                if (bNeutral != null) {
                    dialogButtons.addView(bNeutral);
                    last = bNeutral;
                }
                if (bPositive != null) {
                    dialogButtons.addView(bPositive);
                    last = bPositive;
                }

            } else {

                if (bPositive != null) {
                    dialogButtons.addView(bPositive);
                    last = bPositive;
                }
                if (bNeutral != null) {
                    dialogButtons.addView(bNeutral);
                    last = bNeutral;
                }
                if (bNegative != null) {
                    dialogButtons.addView(bNegative);
                    last = bNegative;
                }
            }

            // The button added last gets no right margin, so no gap trails after the final button.
            // This relies on its params being LinearLayout.LayoutParams, which inflating against
            // the button container provides.
            if (last != null) {
                LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) last.getLayoutParams();
                lParam.rightMargin = 0;
                last.setLayoutParams(lParam);
            }
        }

        return dlgView;
    }

    /**
     * The button is inflated against the container only for layout params; createView attaches it
     * later.
     */
    protected View createResultButton(LayoutInflater inflater, ViewGroup container, String text, final int result) {

        LinearLayout button = null;
        if (TextUtils.isEmpty(text)) {
        }
        else {
            button = (LinearLayout)inflater.inflate(R.layout.view_dlgbutton_item, container, false);
            ThemeUtils.instance().setPressedBackgroundColor(button, R.attr.color_main, R.attr.color_mainstrong, 0);
            ((TextView)button.findViewById(R.id.dialogButtonText)).setText(text);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onResultButtonClick(result);
                }
            });
        }

        return button;
    }

    /**
     * The listener runs before dismissal, and the dialog closes whatever the listener returns.
     */
    protected void onResultButtonClick(int result) {
        if (mListener != null) {
            mListener.onDialogResult(result);
        }

        getDialog().dismiss();
    }

    protected LinearLayout getContentView(View dlgView) {
        return mContentList ?
                (LinearLayout)dlgView.findViewById(R.id.dialogContentList) :
                (LinearLayout)dlgView.findViewById(R.id.dialogContent);
    }

    /**
     * Does nothing when getDialog() is still null, for example before the dialog is created. It
     * replaces any OnShowListener already set on the dialog.
     */
    protected void setEditSoftKeyboard(final EditText editText) {
        try {
            Dialog dlg = getDialog();
            if (dlg != null && editText != null) {
                editText.requestFocus();

                dlg.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        Utils.showSoftKeyboard(editText);
                    }
                });

                // Asks the window to show the keyboard for the focused field in addition to the
                // call made on show.
                dlg.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    /**
     * Changes the text only; a title bar hidden because the title was empty when createView ran
     * stays hidden.
     */
    protected void updateTitle(String title) {
        mTitle = title;
        if (mDialogTitle != null) {
            mDialogTitle.setText(title);
        }
    }
}
