/*
 * Describes one backup location and file (storage type, directory, file name, location and display
 * name) and resolves the StorageBase for its type. Static helpers build and recognize backup file
 * names of the form "Backup_", a 14-digit timestamp, then ".zip".
 */
package com.elvefen.calllog.backup;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class BackupStorageInfo {
	protected static final String Backup_StartFileName = "Backup_";
	protected static final String Backup_Extension = ".zip";
	
	/**
	 * Throws with error code 1 when no backend exists for mStorageType, so callers never receive
	 * null.
	 */
	public final StorageBase getStorage() throws Exception {
		StorageBase storage = StorageBase.getInstance(mStorageType);
		if (null == storage) {
			BackupRestoreErrors.throwException(1, null);
		}
		
		return (storage);
	}
	
	public static String getBackupNewFileName() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// The timestamp runs from year down to second in US digits, so names sort by creation
		// time.
		return (Backup_StartFileName + fmt.format(System.currentTimeMillis()) + Backup_Extension);
	}

	/**
	 * The match is case-sensitive on both prefix and suffix; null or empty input gives false.
	 */
	public static boolean isBackupFile(String name) {
		if (null != name && name.length() != 0 && name.startsWith(Backup_StartFileName)
				&& name.endsWith(Backup_Extension)) {
			return (true);
		}

		return (false);
	}
	
	/**
	 * Directory of the backup for phone storage. downloadBackup joins it with mFileName, and it
	 * stays empty for network drives.
	 */
	public String			mFilePath = "";
	/** backup file name. */
	public String			mFileName = "";
	/** location, depends on storage type. */
	public String			mLocation = "";
	/** display name. */
	public String			mDisplayName = "";
	/** storage type, ref StorageType. */
	public int				mStorageType = -1;

	/**
	 * Integer codes stored in mStorageType and in preferences; the default -1 means no storage has
	 * been chosen.
	 */
	public class StorageType {
		public static final int	STORAGE_UNKNOWN = -1;
		public static final int	STORAGE_PHONE = 0;
		public static final int	STORAGE_DROPBOX = 1;
		public static final int	STORAGE_GOOGLEDRIVE = 2;
	}

}
