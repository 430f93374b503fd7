/*
 * Stand-in for Dropbox v1 SDK's DropboxUnlinkedException: thrown by the stand-in DropboxAPI when
 * its session holds no access token (never logged in, or unlinked).
 */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("The Dropbox session is not linked.");
	}
}
