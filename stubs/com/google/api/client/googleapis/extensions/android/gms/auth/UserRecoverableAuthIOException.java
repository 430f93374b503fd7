/*
 * Stand-in for google-api-client-android's UserRecoverableAuthIOException (needs Play services,
 * not served). The stand-in credential never throws it (it asks no one for consent); it exists so
 * the app's catch blocks compile, and code among the tests may throw one carrying the intent of
 * the screen that would fix the problem.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

	private final Intent mIntent;

	public UserRecoverableAuthIOException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	/** A copy of the intent of the screen the user must go through; null if there is none. */
	public final Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
