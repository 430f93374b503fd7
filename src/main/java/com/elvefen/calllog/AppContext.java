/*
 * Holds the application context in a static field, which onCreate sets along with a DateTimeUtil
 * setup, and reads strings, dimensions and integers from resources through it. Any static helper
 * called before onCreate finds a null context.
 */
package com.elvefen.calllog;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.elvefen.calllog.util.DateTimeUtil;

import java.util.Locale;

public class AppContext extends Application {

	private static Context context;

	public void onCreate() {
		super.onCreate();

		AppContext.context = getApplicationContext();

		DateTimeUtil.initialize();
	}

	public static Context getAppContext() {
		return AppContext.context;
	}

	public static Resources getAppResources() {
		return getAppContext().getResources();
	}

	public static String getResString(int resID) {
		String string = getAppResources().getString(resID);

		return string;
	}

	public static String getResStringUpper(int resID) {
		String string = getAppResources().getString(resID);

		if (TextUtils.isEmpty(string)) {
			return "";
		} else {
			return string.toUpperCase(Locale.getDefault());
		}
	}

	/**
	 * getDimension returns pixels as a float and the cast drops the fraction, so 12.7 becomes 12.
	 */
	public static int getResDimension(int resID) {
		float dimension = getAppResources().getDimension(resID);

		return (int) dimension;
	}

	public static int getResInteger(int resID) {
		int number = getAppResources().getInteger(resID);
		return number;
	}
}
