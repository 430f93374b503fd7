/*
 * Stand-in for Dropbox v1 SDK's DropboxFileSizeException: thrown by the stand-in DropboxAPI when
 * an upload is larger than its single-call upload limit.
 */
package com.dropbox.client2.exception;

public class DropboxFileSizeException extends DropboxException {
	public DropboxFileSizeException(String message) {
		super(message);
	}
}
