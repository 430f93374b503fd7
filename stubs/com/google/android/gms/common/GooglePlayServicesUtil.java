/*
 * Stand-in for Play services' GooglePlayServicesUtil (play-services-base is served only as an
 * AAR): Play services count as always installed and current, so isGooglePlayServicesAvailable
 * answers SUCCESS; getErrorString names a status code.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode) {
		switch (errorCode) {
			case ConnectionResult.SUCCESS:
				return "SUCCESS";
			case ConnectionResult.SERVICE_MISSING:
				return "SERVICE_MISSING";
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				return "SERVICE_VERSION_UPDATE_REQUIRED";
			case ConnectionResult.SERVICE_DISABLED:
				return "SERVICE_DISABLED";
			default:
				return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}
}
