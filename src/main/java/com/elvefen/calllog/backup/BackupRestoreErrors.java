/*
 * Defines the numeric error codes used by backup and restore and turns each one into a localized
 * message. throwException builds that message, optionally adds detail text, and raises it as a
 * plain Exception. Callers therefore see only the text, not the code.
 */
package com.elvefen.calllog.backup;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.GUIWrapperUtil;

public final class BackupRestoreErrors {
	public static final class ErrorType {
		/**
		 * ERROR_UNKNOWN has no case of its own; it falls through to the generic message, like any
		 * undefined code.
		 */
		public static final int ERROR_UNKNOWN 					= -1;
		public static final int ERROR_INVALID_PARAM 			= 0;
		public static final int ERROR_INVALID_STORE 			= 1;
		public static final int ERROR_FAILED_WRITE 				= 2;
		public static final int ERROR_FAILED_READ 				= 3;
		public static final int ERROR_INVALID_OPERATION 		= 4;
		public static final int ERROR_FAILED_GETFILES 			= 5;
		public static final int ERROR_FAILED_DELETEFILE 		= 6;
		public static final int ERROR_NOT_AUTH 					= 7;
		public static final int ERROR_FAILED_AUTH_DROPBOX 		= 8;
		public static final int ERROR_INVALID_ACCOUNT 			= 9;
		public static final int ERROR_CONNECTION_TIMEOUT 		= 10;
		public static final int ERROR_FILENOTFOUND 				= 11;
		public static final int ERROR_EXTERNALSTORAGE_NOTAVAILABLE = 12;
	}
	/**
	 * Maps a code to its string resource; for example, ERROR_FILENOTFOUND (11) gives the
	 * file-not-found text, while 42 or -1 gives the unknown-error text.
	 */
	public static String getErrorText(int errorType) {
		switch(errorType) {
			case ErrorType.ERROR_INVALID_PARAM:
				return AppContext.getResString(R.string.errmessage_invalid_param);
			case ErrorType.ERROR_INVALID_STORE:
				return AppContext.getResString(R.string.errmessage_invalid_store);
			case ErrorType.ERROR_FAILED_WRITE:
				return AppContext.getResString(R.string.errmessage_failed_write_backup);
			case ErrorType.ERROR_FAILED_READ:
				return AppContext.getResString(R.string.errmessage_failed_read_backup);
			case ErrorType.ERROR_INVALID_OPERATION:
				return AppContext.getResString(R.string.errmessage_invalid_operation);
			case ErrorType.ERROR_FAILED_GETFILES:
				return AppContext.getResString(R.string.errmessage_failed_getfiles);
			case ErrorType.ERROR_FAILED_DELETEFILE:
				return AppContext.getResString(R.string.errmessage_failed_deletefile);
			case ErrorType.ERROR_NOT_AUTH:
				return AppContext.getResString(R.string.errmessage_not_auth);
			case ErrorType.ERROR_FAILED_AUTH_DROPBOX:
				return AppContext.getResString(R.string.errmessage_failed_auth_dropbox);
			case ErrorType.ERROR_INVALID_ACCOUNT:
				return AppContext.getResString(R.string.errmessage_invalid_account_google);
			case ErrorType.ERROR_CONNECTION_TIMEOUT:
				return AppContext.getResString(R.string.errmessage_connection_timeout);
			case ErrorType.ERROR_FILENOTFOUND:
				return AppContext.getResString(R.string.errmessage_filenotfound);
			case ErrorType.ERROR_EXTERNALSTORAGE_NOTAVAILABLE :
				return AppContext.getResString(R.string.errmessage_noexternalstorage);
		}
		return AppContext.getResString(R.string.errmessage_unknown);
	}
	
	public static void throwException(int errorType, String text) throws Exception {
		String error = getErrorText(errorType);
		// Null or empty detail text leaves the base message unchanged; otherwise the detail goes
		// on a new line below it.
		if ( text != null && text.length() > 0 ) {
			error += GUIWrapperUtil.newLine() + text;
		}
		// Always throws, so callers can treat a call to this method as the end of their own code
		// path.
		throw new Exception(error);
	}
	
	
}
