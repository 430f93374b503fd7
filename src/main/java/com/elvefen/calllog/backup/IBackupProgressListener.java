/*
 * Callback contract that long backup and restore steps use to report start, end and progress and
 * to ask whether the user canceled. TaskType holds the integer step codes and maps each to a
 * localized name.
 */
package com.elvefen.calllog.backup;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;

public interface IBackupProgressListener {
	final class TaskType {
		public static final int CALLLOG_QUERY = 0;
		public final static int CALLLOG_INSERT = 1;
		public final static int CALLLOG_MERGE = 2;
		public final static int CALLLOG_XMLWRITE = 3;
		public final static int CALLLOG_XMLREAD = 4;
		public final static int	UPLOAD = 5;
		public final static int	DOWNLOAD = 6;
		public final static int ZIP_WRITE = 7;
		public final static int ZIP_READ = 8;
		public final static int BACKUP_GETFILES = 9;
		public final static int BACKUP_DELETEFILE = 10;
		public final static int CALLLOG_DELETE = 11;
		
		/**
		 * Each defined code maps to its string resource; any other value yields an empty string.
		 */
		public static String getTaskName(int taskType) {
			String taskName = "";
			switch (taskType) {
			case CALLLOG_QUERY:
				taskName = AppContext.getResString(R.string.tasktype_calllog_query);
				break;
				
			case CALLLOG_INSERT:
				taskName = AppContext.getResString(R.string.tasktype_calllog_insert);
				break;
				
			case CALLLOG_DELETE:
				taskName = AppContext.getResString(R.string.tasktype_calllog_delete);
				break;
				
			case CALLLOG_MERGE:
				taskName = AppContext.getResString(R.string.tasktype_calllog_merge);
				break;
				
			case CALLLOG_XMLWRITE:
				taskName = AppContext.getResString(R.string.tasktype_calllog_xmlwrite);
				break;
				
			case CALLLOG_XMLREAD:
				taskName = AppContext.getResString(R.string.tasktype_calllog_xmlread);
				break;
			case UPLOAD:
				taskName = AppContext.getResString(R.string.tasktype_upload);
				break;
				
			case DOWNLOAD:
				taskName = AppContext.getResString(R.string.tasktype_download);
				break;
				
			case ZIP_WRITE:
				taskName = AppContext.getResString(R.string.tasktype_zip_write);
				break;
				
			case ZIP_READ:
				taskName = AppContext.getResString(R.string.tasktype_zip_read);
				break;
				
			case BACKUP_GETFILES:
				taskName = AppContext.getResString(R.string.tasktype_backup_getfiles);
				break;
				
			case BACKUP_DELETEFILE:
				taskName = AppContext.getResString(R.string.tasktype_backup_deletefile);
				break;
			}
			return (taskName);
		}
	}
	
	/**
	 * onStart and onEnd bracket one task, identified by a TaskType code.
	 */
	void onStart(int taskType);
	void onEnd(int taskType);
	/**
	 * Reports progressNow out of progressTotal for the given task.
	 */
	void onProgress(int taskType, int progressNow, int progressTotal);
	/**
	 * Polled between steps, for example by BackupRestoreOperation before writing or restoring;
	 * true stops the operation early.
	 */
	boolean isCancel();
}
