/*
 * Stand-in for google-api-client-android's GooglePlayServicesAvailabilityIOException (needs Play
 * services, not served): "Play services are missing or outdated", with the ConnectionResult code.
 * Nothing in the stand-ins throws it, since the stand-in Play services are always available; it
 * exists so the app's checks compile, and tests may throw one.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityIOException extends UserRecoverableAuthIOException {

	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityIOException(int connectionStatusCode, Intent intent) {
		super("Google Play services not available: " + connectionStatusCode, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public final int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
