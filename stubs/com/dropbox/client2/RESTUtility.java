/*
 * Stand-in for Dropbox v1 SDK's RESTUtility (the SDK is not served by any Maven repository).
 * Only parseDate, for the date format that the stand-in DropboxAPI writes into Entry.modified
 * ("EEE, dd MMM yyyy HH:mm:ss Z", English names, e.g. "Tue, 04 Mar 2014 10:15:00 +0000").
 */
package com.dropbox.client2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RESTUtility {

	static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";

	static SimpleDateFormat newDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Returns null for null or unparseable text. */
	public static Date parseDate(String date) {
		if (date == null)
			return null;
		try {
			return newDateFormat().parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
