/*
 * Stand-in for Dropbox v1 SDK's AndroidAuthSession (the SDK is not served by any Maven repository).
 * Written from the app's callers only. It talks to no server: the session is linked while it holds
 * an access token. setOAuth2AccessToken (a stored token) links it at once. startOAuth2Authentication
 * makes up a new token, marks the session as authenticated-on-return and opens the stand-in
 * AuthActivity, which closes at once, so the app is resumed just as after a real Dropbox sign-in;
 * authenticationSuccessful / finishAuthentication then hand the token over as the real flow does.
 * unlink drops the token. Tokens are not checked against anything.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {

	private final AppKeyPair mAppKeyPair;
	/** Non-null while linked. */
	private volatile String mAccessToken;
	/** Token granted by the last startOAuth2Authentication, not yet taken by finishAuthentication. */
	private volatile String mPendingToken;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		if (appKeyPair == null)
			throw new IllegalArgumentException("appKeyPair must not be null");
		mAppKeyPair = appKeyPair;
	}

	public void setOAuth2AccessToken(String accessToken) {
		mAccessToken = (accessToken == null || accessToken.length() == 0) ? null : accessToken;
	}

	public String getOAuth2AccessToken() {
		return mAccessToken;
	}

	public boolean isLinked() {
		return mAccessToken != null;
	}

	public void unlink() {
		mAccessToken = null;
		mPendingToken = null;
	}

	/**
	 * Grants a new token (taken by finishAuthentication) and starts the stand-in AuthActivity,
	 * which finishes at once. The activity must be declared in the app's manifest.
	 */
	public void startOAuth2Authentication(Context context) {
		mPendingToken = "stand-in-" + mAppKeyPair.key + "-" + UUID.randomUUID();
		Intent intent = new Intent(context, AuthActivity.class);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** True after startOAuth2Authentication until finishAuthentication or unlink. */
	public boolean authenticationSuccessful() {
		return mPendingToken != null;
	}

	/** Links the session with the token granted by startOAuth2Authentication. */
	public void finishAuthentication() throws IllegalStateException {
		String token = mPendingToken;
		if (token == null)
			throw new IllegalStateException("No Dropbox authentication to finish.");
		mPendingToken = null;
		mAccessToken = token;
	}
}
