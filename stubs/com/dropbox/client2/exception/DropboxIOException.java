/*
 * Stand-in for Dropbox v1 SDK's DropboxIOException: wraps an I/O failure of the stand-in's local
 * storage folder (in the real SDK: a network failure).
 */
package com.dropbox.client2.exception;

import java.io.IOException;

public class DropboxIOException extends DropboxException {
	public DropboxIOException(IOException cause) {
		super(cause.getMessage(), cause);
	}

	public DropboxIOException(String message) {
		super(message);
	}
}
