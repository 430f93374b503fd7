/*
 * Stand-in for Dropbox v1 SDK's AuthActivity (the SDK is not served by any Maven repository).
 * Written from the app's callers only. checkAppBeforeAuth accepts any non-empty app key (it does
 * not inspect the manifest). The activity is the "sign-in page" that the stand-in
 * AndroidAuthSession.startOAuth2Authentication opens: it shows nothing and finishes at once, so
 * the calling screen is paused and resumed as after a real sign-in. Declare it in the manifest.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class AuthActivity extends Activity {

	public static boolean checkAppBeforeAuth(Context context, String appKey, boolean alertUser) {
		return context != null && appKey != null && appKey.length() > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
