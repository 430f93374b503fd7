/*
 * Stand-in for Dropbox v1 SDK's AppKeyPair: only holds the app key and secret given to it. The
 * stand-in sign-in never sends them anywhere.
 */
package com.dropbox.client2.session;

public final class AppKeyPair {
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
