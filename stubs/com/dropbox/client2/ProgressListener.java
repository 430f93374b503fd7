/*
 * Stand-in for Dropbox v1 SDK's progress callback type (the SDK is not served by any Maven
 * repository). The app passes null; the stand-in DropboxAPI calls it, when given, while copying.
 */
package com.dropbox.client2;

public abstract class ProgressListener {
	public abstract void onProgress(long bytes, long total);
}
