/*
 * Keeps backup settings in app preferences, namely the record of the last backup and the default
 * storage, and builds BackupStorageInfo entries for every storage choice shown to the user. Each
 * choice is created by createStorageInfo, whose result depends on the storage type and whether the
 * path is a root.
 */
package com.elvefen.calllog.backup;

import android.text.TextUtils;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;

import java.util.ArrayList;

public final class DataStorageUtil {

	/**
	 * Result of getLastBackup: time in milliseconds, location and file name.
	 */
	public static final class LastBackup {
		public long mLongTime = 0;
		public String mLocation = null;
		public String mFileName = null;
	}
	
	public static void setLastBackup(BackupStorageInfo storage) {
		// Stores the current time, not a time taken from the storage info.
		AppPrefereces.setLongPref("pref.backup.last.time", System.currentTimeMillis());
		AppPrefereces.setStringPref("pref.backup.last.location", storage.mLocation);
		AppPrefereces.setStringPref("pref.backup.last.file", storage.mFileName);
	}
	
	/**
	 * Returns null unless all three values are present. A time of 0 or an empty location or file
	 * name counts as "no backup yet".
	 */
	public static LastBackup getLastBackup() {
		LastBackup backup = new LastBackup();
		backup.mLongTime = AppPrefereces.getLongPref("pref.backup.last.time", 0L);
		if (0 == backup.mLongTime) {
			return (null);
		}
		
		backup.mLocation = AppPrefereces.getStringPref("pref.backup.last.location", "");
		if (TextUtils.isEmpty(backup.mLocation)) {
			return (null);
		}
		
		backup.mFileName = AppPrefereces.getStringPref("pref.backup.last.file", "");
		if (TextUtils.isEmpty(backup.mFileName)) {
			return (null);
		}
		
		return (backup);
	}
	
	/**
	 * Reads the saved type (default -1, the ask choice) and path. The path is passed with
	 * isRootPath false, so a phone path is used as is. On an exception the returned info stays
	 * blank with type -1.
	 */
	public static BackupStorageInfo getDefaultStorage() {
		BackupStorageInfo storageInfo = new BackupStorageInfo();
		try {
			int intValue = AppPrefereces.getIntPref("pref.backup.default.storage.type", -1);
			String stringValue = AppPrefereces.getStringPref("pref.backup.default.storage.path", "");
			// ask
			storageInfo = createStorageInfo(intValue, stringValue, false);
			
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
		return (storageInfo);
	}
	
	public static void setDefaultStorage(int storageType, String rootPath) {
		AppPrefereces.setIntPref("pref.backup.default.storage.type", storageType);
		AppPrefereces.setStringPref("pref.backup.default.storage.path", rootPath);
	}
	
	/**
	 * Unknown type gives the localized ask text for both location and display name. For a phone
	 * root, the backup subfolder is appended to the path. Network drives take their location and
	 * name from the storage. If no backend exists, only the type is set.
	 */
	public static BackupStorageInfo createStorageInfo(int storageType, String subPath, boolean isRootPath) {
		BackupStorageInfo storageInfo = new BackupStorageInfo();
		try {
			storageInfo.mStorageType = storageType;
			if (storageInfo.mStorageType == BackupStorageInfo.StorageType.STORAGE_UNKNOWN) {
				storageInfo.mDisplayName = storageInfo.mLocation = AppContext.getResString(R.string.setting_backup_default_ask);
			} else {
				StorageBase storage = StorageBase.getInstance(storageInfo.mStorageType);
				if (null != storage) {
					if (storageInfo.mStorageType == BackupStorageInfo.StorageType.STORAGE_PHONE) {
						// phone
						if (isRootPath) {
							String rootPath = subPath;
							storageInfo.mFilePath = StoragePhone.appendBackupPath(rootPath);
							// location
							storageInfo.mLocation = storageInfo.mFilePath;
							// display name
							storageInfo.mDisplayName = String.format("%s%s(%s)", storage.getStorageName(), GUIWrapperUtil.newLine(), rootPath);
							
						} else {
							// path used as is
							storageInfo.mDisplayName = subPath;
							storageInfo.mLocation = subPath;
							storageInfo.mFilePath = subPath;
						}
						
					} else {
						// netdrive
						storageInfo.mLocation = storage.getLocation();
						storageInfo.mDisplayName = storage.getStorageName();
					}
				}
			}
			
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
		return (storageInfo);
	}
	
	/**
	 * Order is: optional ask entry, each writable external storage path, Dropbox, Google Drive. An
	 * exception partway through returns the entries built so far.
	 */
	public static ArrayList<BackupStorageInfo> getAllStorageInfo(boolean addUnknown) {
		ArrayList<BackupStorageInfo> allStorage = new ArrayList<BackupStorageInfo>();
		try {
			if (addUnknown) {
				allStorage.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_UNKNOWN, null, false));
			}
			
			// phone, add all external storage.
			for (String path : StoragePhone.getExternalStorage()) {
				if (StoragePhone.isPathWritable(path)) {
					allStorage.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_PHONE, path, true));	
				}
			}
			
			// dropbox
			allStorage.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_DROPBOX, null, false));
			// google drive
			allStorage.add(createStorageInfo(BackupStorageInfo.StorageType.STORAGE_GOOGLEDRIVE, null, false));
			
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
		return (allStorage);
	}
}
