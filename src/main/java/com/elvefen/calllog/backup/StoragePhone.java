/*
 * Keeps backups as plain files in a local folder, so the authentication and connection methods
 * report state 5 at once and validateSession always passes. A backup is written straight to
 * info.mFilePath/info.mFileName through the stream from getBackupWriteStream, which leaves
 * writeBackupStream nothing to do; reading, listing and deleting use the same folder. The static
 * helpers find candidate storage roots in /proc/mounts, append the backup folder name, and create
 * and test that folder.
 */
package com.elvefen.calllog.backup;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class StoragePhone extends StorageBase
{
	/*
	 * Returns the available storage paths:
	 * 0 - default external storage directory
	 * > 0 other mounted storage paths found in /proc/mounts
	 */
	public static ArrayList<String> getExternalStorage()
	{		
		BufferedReader sr = null;
		ArrayList<String> result = new ArrayList<String>();
		try
		{
			// The default external storage is added first, so the list holds at least that path
			// unless reading it fails.
			String defualtExternalStorage = Environment.getExternalStorageDirectory().getPath();
			result.add(defualtExternalStorage);
			sr = new BufferedReader(new FileReader("/proc/mounts"));
			for (String line = sr.readLine(); line != null; line = sr.readLine())
			{
				// Only lines mentioning vfat or /mnt are parsed, and the second space-separated
				// token is the mount point. Example: the line /dev/block/vold/179:1 /mnt/extsd
				// vfat rw 0 0 passes every test below and adds /mnt/extsd.
				if (!line.contains("vfat") && !line.contains("/mnt"))
					continue;
				StringTokenizer tokens = new StringTokenizer(line, " ");
				tokens.nextToken(); // device
				String mount = tokens.nextToken();  // mount point
				if (mount.equals(defualtExternalStorage))
					continue; // default external storage
				// Only volumes mounted by vold are kept, minus secure, asec, obb, device-mapper
				// and tmpfs mounts.
				if (line.contains("/dev/block/vold"))
				{
					if (!line.contains("/mnt/secure") 
							&& !line.contains("/mnt/asec")
							&& !line.contains("/mnt/obb") 
							&& !line.contains("/dev/mapper")
							&& !line.contains("tmpfs")
							)
					{
						result.add(mount);
					}
				}
			}

		}catch (Exception ex)
		{
			// On a read failure the paths found so far are still returned; the reader is closed in
			// finally either way.
			ExceptionHandling.handleException(ex);			
		} finally
		{
			CloseableUtil.closeableClose(sr);
		}
		return result;
	}

	public static boolean isPathWritable(String path)
	{
		boolean written = false;
		try
		{
			// A null or empty path gives false.
			if (path != null && path.length() != 0)
			{
				File cfile = new File(path);
				written = cfile.canWrite();
			}
		}catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
		return written;
	}
	
	public static String appendBackupPath(String location)
	{
		// Example: /sdcard becomes /sdcard/CallLogMonitor/; File drops the title's trailing
		// separator, so exactly one slash is appended.
		File backupFolder = new File(location, "CallLogMonitor/");
		String backupLoctaion = backupFolder.getPath() + "/";
		return backupLoctaion;
	}
	
	public static boolean createBackupPath(String backupLoctaion)
	{
		boolean created = false;
		try
		{
			if (backupLoctaion != null && backupLoctaion.length() != 0)
			{
				File backupFolder = new File(backupLoctaion);
				// An existing directory counts only if writable; otherwise mkdir creates only the
				// last folder, so a missing parent or a plain file at that path gives false.
				if (backupFolder.exists() && backupFolder.isDirectory())
					created = isPathWritable(backupLoctaion);
				else
					created = backupFolder.mkdir();
			}
		}catch (Exception ex)
		{
			ExceptionHandling.handleException(ex);
		}
		return created;
	}

	static StoragePhone sInstance;

	public static synchronized StoragePhone instance()
	{
		if (sInstance == null)
			sInstance = new StoragePhone();
		return sInstance;
	}

	// Phone storage needs no authentication, so it starts in the valid state
	public StoragePhone()
	{
		super(0);
		mAuthState = 5;
	}

	public String getStorageName()
	{
		return AppContext.getResString(R.string.storagetype_phone);
	}

	public String getLocation()
	{
		return "CallLogMonitor/";
	}

	public String getStoreAcountNameKey()
	{
		return null;
	}
	
	@Override
	public void initSession(Activity activity, Handler notifyChangeState)
	{
		setAuthState(5, notifyChangeState);
	}

	public void checkAuthentication(Handler notifyChangeState)
	{
		// Phone storage is always authenticated
		setAuthState(5, notifyChangeState);
	}

	public void checkConnection(Activity activity, Handler notifyChangeState)
	{
		setAuthState(5, notifyChangeState);
	}
	
	public void cancelCheckConnection()
	{
		
	}
	
	public boolean validateSession()
	{
		return true;
	}

	public OutputStream getBackupWriteStream(BackupStorageInfo info)
	{
		OutputStream output = null;
		try
		{
			File file = new File(info.mFilePath, info.mFileName);
			// The false flag truncates an existing file of that name instead of appending to it.
			output = new FileOutputStream(file, false);
		} catch (Exception ex)
		{
			handleException(ex);
			output = null;
		}
		return output;
	}

	/**
	 *  The backup is already written to the file through the stream returned by getBackupWriteStream.
	 */
	public boolean writeBackupStream(BackupStorageInfo info, OutputStream output, final IBackupProgressListener backupProgress)
	{
		return true;
	}

	public InputStream readBackupStream(BackupStorageInfo info, final IBackupProgressListener backupProgress)
	{
		InputStream input = null;
		try
		{
			File backupFile = new File(info.mFilePath, info.mFileName);
			// A missing or unreadable file returns null after handleException.
			input = new FileInputStream(backupFile);
		} catch (Exception ex)
		{
			handleException(ex);
			input = null;
		}
		return input;
	}

	public ArrayList<BackupFileInfo> getBackupFiles(BackupStorageInfo info)
	{
		ArrayList<BackupFileInfo> res = null;
		try
		{
			if (!validateSession())
				res = null;
			else
			{
				res = new ArrayList<BackupFileInfo>();
				File dir = new File(info.mFilePath); 
				// listFiles returns null when the path is not a directory, and the method then
				// returns null through the catch.
				File[] files = dir.listFiles();
				for (File file : files) 
				{
					// Only regular files whose names pass isBackupFile are listed, with size and
					// modification time from the file system.
					if (file.isFile())
					{
						String filenName = file.getName();
						if (BackupStorageInfo.isBackupFile(filenName))
							res.add(new BackupFileInfo(filenName, file.length(), file.lastModified()));
					}
				}
			}
		} catch (Exception ex)
		{
			handleException(ex);
			res =  null;
		}		
		return res;
	}

	public boolean deleteBackupFile(BackupStorageInfo info)
	{
		boolean succeeded = false;
		try
		{
			if (!validateSession())
				succeeded = false;
			else
			{
				File deleteFile = new File(info.mFilePath, info.mFileName);
				// The result is File.delete's return value, so a missing file gives false.
				succeeded = deleteFile.delete();
			}
		} catch (Exception ex)
		{
			handleException(ex);
			succeeded = false;
		}
		return succeeded;
	}
}
