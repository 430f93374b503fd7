/*
 * Stand-in for Dropbox v1 SDK's DropboxServerException: an error answer with an HTTP-like status
 * code. The stand-in DropboxAPI raises it for paths that do not exist (404), paths that leave the
 * app folder (403) and listings over the file limit (406). It has the fields and constants the
 * app reads (error, body.error, body.userError, _401_.., _403_.., _404_.., _507_..).
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _401_UNAUTHORIZED = 401;
	public static final int _403_FORBIDDEN = 403;
	public static final int _404_NOT_FOUND = 404;
	public static final int _406_NOT_ACCEPTABLE = 406;
	public static final int _507_INSUFFICIENT_STORAGE = 507;

	/** The error text of the answer: error is for developers, userError (may be null) for users. */
	public static final class Body {
		public final String error;
		public final String userError;

		public Body(String error, String userError) {
			this.error = error;
			this.userError = userError;
		}
	}

	/** The status code. */
	public final int error;
	public final Body body;

	public DropboxServerException(int error, String message) {
		super(error + " " + message);
		this.error = error;
		this.body = new Body(message, null);
	}
}
