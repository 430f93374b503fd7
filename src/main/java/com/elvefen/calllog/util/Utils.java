/*
 * Provides static UI helpers. getTextHighlight colours the first match of a search string in a
 * label with the theme's main colour. The keyboard methods show or hide the soft input through the
 * application-wide context. The remaining methods convert dp and sp to pixels, or give the screen
 * width in dp, from the app's display metrics.
 */
package com.elvefen.calllog.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;

/**
 * Suppresses lint's locale warning for the locale-less toLowerCase call in getTextHighlight.
 */
@SuppressLint("DefaultLocale")
public final class Utils {

	public static CharSequence getTextHighlight(Context context, String text, String textToHighlight, boolean formatDialer,
			boolean highlightPrefixOnly) {
		if (TextUtils.isEmpty(text) || TextUtils.isEmpty(textToHighlight))
			return text;

		String lowerCaseText = text.toLowerCase();
		int startPos = -1;

		if (formatDialer) {
			lowerCaseText = PhoneNumberUtils.convertKeypadLettersToDigits(text);
		}

		// textToHighlight is compared as given, so it must already be lower case. For example,
		// "John Smith" with "sm" does not start with it, so " sm" is searched and found at index
		// 4; the span then covers 4 to 7, space included.
		if (highlightPrefixOnly) {
			if (lowerCaseText.startsWith(textToHighlight)) {
				startPos = 0;
			} else {
				// match at the start of a later word
				textToHighlight = " " + textToHighlight;
				startPos = lowerCaseText.indexOf(textToHighlight);
			}
		} else {
			startPos = lowerCaseText.indexOf(textToHighlight);
		}

		// With no match, the original string is returned unstyled.
		if (startPos >= 0) {

			SpannableString spanText = new SpannableString(text);

			ForegroundColorSpan colorSpan = new ForegroundColorSpan(ThemeUtils.instance().getColorAttribute(context,
					R.attr.color_main));

			spanText.setSpan(colorSpan, startPos, startPos + textToHighlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			return spanText;
		}

		return text;
	}

	public static void showSoftKeyboard(EditText editText) {
		if (editText != null) {
			try {
				final Context app = AppContext.getAppContext();

				InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			} catch (Exception ex) {
				ExceptionHandling.handleException(ex);
			}
		}
	}

	public static void hideSoftKeyboard(EditText editText) {
		if (editText != null) {
			try {
				final Context app = AppContext.getAppContext();

				InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			} catch (Exception ex) {
				ExceptionHandling.handleException(ex);
			}
		}
	}

	/**
	 * applyDimension multiplies by the density and the cast truncates, e.g. 16 dp at density 2.0
	 * gives 32 px, and 10 dp at 1.5 gives 15.
	 */
	public static int dpToPx1(int dp) {
		Resources r = AppContext.getAppResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	public static float spToPx(int sp) {
		Resources r = AppContext.getAppResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
	}
	
	public static float getScreenDpWidth() {
		Resources r = AppContext.getAppResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		// Pixel width divided by density, e.g. 1080 px at density 3.0 gives 360 dp.
		return metrics.widthPixels / metrics.density;
	}
}
