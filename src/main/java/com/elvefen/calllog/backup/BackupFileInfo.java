/*
 * Immutable description of one backup file, with a formatter for its size and a comparator that
 * sorts files newest first.
 */
package com.elvefen.calllog.backup;

import android.annotation.SuppressLint;

import java.util.Comparator;
import java.util.Locale;

public final class BackupFileInfo {
	public final String mFileName;
	public final long   mFileSize;
	public final long   mLastModifyDate;
	
	public BackupFileInfo(String fileName, long fileSize, long lastModifyDate) {
		mFileName = fileName;
		mFileSize = fileSize;
		mLastModifyDate = lastModifyDate;
	}
	
	@SuppressLint("DefaultLocale")
	public String getStringSize(){
		// A zero or negative size gives an empty string, not "0.0 KB".
		if ( mFileSize <= 0 ) {
			return "";
		}
		// Uses 1024 bytes per KB and one decimal in the device locale; 1536 bytes gives "1.5 KB".
		return String.format(Locale.getDefault(), "%.1f KB", (double)mFileSize/1024d);
	}
	
	public static class BackupDateDescComparator implements Comparator<BackupFileInfo> {
		public int compare (BackupFileInfo f1, BackupFileInfo f2) {
			if (f1.mLastModifyDate == f2.mLastModifyDate) {
				return 0;
			}
			// Compares directly instead of subtracting, and returns -1 when f1 is newer, so
			// sorting puts the latest file first.
			return f1.mLastModifyDate > f2.mLastModifyDate ? -1 : 1;
		}
	}
}
