/*
 * Stand-in for the base exception of Dropbox's v1 Android SDK (com.dropbox.client2), which is not
 * served by any Maven repository. Written from the app's callers only; every failure of the local
 * stand-in storage (see DropboxAPI) is one of its subclasses.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
