package com.elvefen.calllog.util;

import android.text.TextUtils;

import com.elvefen.calllog.AppPrefereces;

/**
 * The security password, kept under PrefKey.SECURITY_PASSWORD. An empty string means no password
 * is set.
 */
public final class PasswordUtil {

	/**
	 * Never null; "" when no password is stored.
	 */
	public static String getPassword() {
		String password = AppPrefereces.getStringPref(AppPrefereces.PrefKey.SECURITY_PASSWORD, "");
		return (password == null) ? "" : password;
	}

	/**
	 * A null or empty password removes the protection. Returns false when it could not be saved.
	 */
	public static boolean setPassword(String password) {
		return AppPrefereces.setStringPref(AppPrefereces.PrefKey.SECURITY_PASSWORD, (password == null) ? "" : password);
	}

	public static boolean isPasswordProtected() {
		return !TextUtils.isEmpty(getPassword());
	}
}
