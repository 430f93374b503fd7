/*
 * Stand-in for google-api-client-android's GoogleAccountCredential, which needs Google Play
 * services (play-services-auth, not served) at run time. Written from the app's callers only:
 * usingOAuth2, setBackOff, setSelectedAccountName / getSelectedAccountName, newChooseAccountIntent,
 * and its use as the Drive client's HttpRequestInitializer.
 * It fetches no OAuth token: every request gets the header
 * "Authorization: Bearer stand-in.<account name>" (enough for the Drive replacement server in
 * com.google.drivestub, which only checks that a bearer token is there); without a selected
 * account a request fails with an IOException. The back-off is only kept (the real class uses it
 * to retry token fetches, and there are none here). newChooseAccountIntent returns the framework's
 * own account chooser intent (AccountManager.newChooseAccountIntent, type "com.google"), whose
 * result carries AccountManager.KEY_ACCOUNT_NAME; no Play services picker is involved.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

public class GoogleAccountCredential implements HttpRequestInitializer {

	public static final String ACCOUNT_TYPE = "com.google";
	public static final String TOKEN_PREFIX = "stand-in.";

	private final String mScope;
	private volatile String mAccountName;
	private BackOff mBackOff;

	private GoogleAccountCredential(String scope) {
		mScope = scope;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		if (scopes == null || scopes.isEmpty())
			throw new IllegalArgumentException("At least one scope is needed");
		return new GoogleAccountCredential("oauth2:" + String.join(" ", scopes));
	}

	public GoogleAccountCredential setBackOff(BackOff backOff) {
		mBackOff = backOff;
		return this;
	}

	public GoogleAccountCredential setSelectedAccountName(String accountName) {
		mAccountName = (accountName == null || accountName.length() == 0) ? null : accountName;
		return this;
	}

	public String getSelectedAccountName() {
		return mAccountName;
	}

	public Intent newChooseAccountIntent() {
		Account selected = mAccountName == null ? null : new Account(mAccountName, ACCOUNT_TYPE);
		return AccountManager.newChooseAccountIntent(selected, (List<Account>) null,
				new String[] { ACCOUNT_TYPE }, null, null, null, null);
	}

	@Override
	public void initialize(HttpRequest request) {
		request.setInterceptor(new HttpExecuteInterceptor() {
			@Override
			public void intercept(HttpRequest request) throws IOException {
				String account = mAccountName;
				if (account == null)
					throw new IOException("No Google account selected for " + mScope);
				request.getHeaders().setAuthorization("Bearer " + TOKEN_PREFIX + account);
			}
		});
	}
}
