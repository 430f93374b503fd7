/*
 * Reads received and sent text messages from the SMS content provider as source-1 LogInfo entries,
 * can write a message into that provider, and keeps a dirty flag for LogManager. The constructor
 * registers with DBMonitor for change flag 8; a change sets the flag and calls
 * AsyncAction.synchronizeLogs. LogManager.synchronizeLogsTask checks getIsDirty, calls getNewLogs
 * with its stored marks, and clears the flag. On manufacturer code 2, getNewLogs returns nothing
 * and getIsDirty is always false.
 */
package com.elvefen.calllog.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.action.AsyncAction;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.DeviceInfo;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;

public final class SMSManager implements DBMonitor.DataChangeCallback {
	static SMSManager sInstance = null;

	protected class SMSDataCols {
		public static final String SMS_CONTENT_URI = "content://sms/";  
	    
	    public static final String _ID = "_id";
	    public static final String THREAD = "thread_id";
	    public static final String ADDRESS = "address";
	    public static final String PERSON = "person";
	    public static final String DATE = "date";
	    public static final String PROTOCOL = "protocol";
	    public static final String READ = "read";
	    public static final String STATUS = "status";
	    public static final String TYPE = "type";
	    public static final String BODY = "body";
	    public static final String LOCKED = "locked";
	    public static final String SEEN = "seen";
	}
	
	//Message Type.
	protected static final class SMSType {
		public static final int MESSAGE_TYPE_INBOX = 1;
		public static final int MESSAGE_TYPE_SENT = 2;
		public static final int MESSAGE_TYPE_DRAFT = 3;
		public static final int MESSAGE_TYPE_OUTBOX = 4;
		public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
	    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later
		
		/**
		 * Inbox maps to 0, sent to 1, and everything else to -1. getNewLogs only passes inbox or
		 * sent types.
		 */
		public static int toLogDirection(int type) {
			switch (type) {
			case MESSAGE_TYPE_INBOX:
				return 0;
			case MESSAGE_TYPE_SENT:
				return 1;
			default:
				return -1;
			}
		}
	}
	
	/**
	 * Starts true, so the first synchronization pulls messages.
	 */
	private boolean mDirty;
	
	/**
	 * Initializes ContactManager before registering, so it exists by the time change callbacks
	 * arrive.
	 */
	protected SMSManager() {
		mDirty = true;
		
		// init Contact Manager
		ContactManager.instance();
    	
    	// register data change callback
		DBMonitor.instance().registerObserver(
				this, 8);
	}
	
	/**
	 * With maxDate 0, every message is read. Otherwise only newer rows are read. For example,
	 * maxDate 1000 and maxId 42 give "(date > 1000) OR (_id > 42)", so a row with a new id but an
	 * older date still comes back. Rows are ordered by date ascending, the order LogManager's
	 * merge walk relies on.
	 */
	public final ArrayList<LogInfo> getNewLogs(long maxDate, int maxId) {
		ArrayList<LogInfo> newLogs = new ArrayList<LogInfo>();
		
		// SMS logs are not read on this device type
		if(DeviceInfo.getDeviceManufacturer() == 2) {
			return newLogs;
		}
		
		Cursor cursor = null;
		
		try {
			String[] prjs = new String[] {
					SMSDataCols._ID,
					SMSDataCols.ADDRESS,
					SMSDataCols.DATE,
					SMSDataCols.TYPE
			};
			
			String selection = null;
			if (maxDate > 0) {
				selection = "(" + SMSDataCols.DATE + " > " + maxDate + ")";
				if (maxId > 0) {
					selection += " OR (" + SMSDataCols._ID + " > " + maxId + ")";
				}
			}
			
			cursor = AppContext.getAppContext().getContentResolver().query(
					Uri.parse(SMSDataCols.SMS_CONTENT_URI), 
					prjs, 
					selection, 
					null, 
					SMSDataCols.DATE + " ASC");
			// A null cursor or zero rows returns the empty list. On an exception, the entries read
			// so far are returned.
			if (cursor == null || cursor.getCount() == 0) {
				return newLogs;
			}
			
			int indexOfID = cursor.getColumnIndex(SMSDataCols._ID);
			int indexOfAddress = cursor.getColumnIndex(SMSDataCols.ADDRESS);
			int indexOfDate = cursor.getColumnIndex(SMSDataCols.DATE);
			int indexOfType = cursor.getColumnIndex(SMSDataCols.TYPE);
			
			while(cursor.moveToNext()) {
				// Rows with a null type, or a type other than inbox or sent (drafts, outbox,
				// failed, queued), are skipped.
				if (cursor.isNull(indexOfType)) {
					continue;
				}
				
				int type = cursor.getInt(indexOfType);
				if ((type != SMSType.MESSAGE_TYPE_INBOX) 
						&& (type != SMSType.MESSAGE_TYPE_SENT)) {
					continue;
				}
				
				newLogs.add(new LogInfo(1,
							cursor.getInt(indexOfID),
							LogInfo.getNumberPrivate(cursor.getString(indexOfAddress)), 
							cursor.getLong(indexOfDate), 
							0, 
							SMSType.toLogDirection(type), 
							2));
			}
			
		} 
		catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		} 
		finally {
			CloseableUtil.cursorClose(cursor);
		}
		
		return newLogs;
	}
	
	/**
	 * Writes one message into the SMS provider, received (inbox) or sent. The name is not stored:
	 * the provider keeps the contact as its id. Returns false when the provider refuses it.
	 */
	public boolean insertFakeSMS(String number, String name, long date, boolean inbox, String body, int contactId) {
		try {
			ContentValues values = new ContentValues();
			values.put(SMSDataCols.ADDRESS, number);
			// The person column is written only for a nonzero contact id.
			if (contactId != 0)
				values.put(SMSDataCols.PERSON, contactId);
			values.put(SMSDataCols.DATE, date);
			// Marked read and seen.
			values.put(SMSDataCols.READ, 1);
			values.put(SMSDataCols.SEEN, 1);
			values.put(SMSDataCols.TYPE, inbox ? SMSType.MESSAGE_TYPE_INBOX : SMSType.MESSAGE_TYPE_SENT);
			values.put(SMSDataCols.BODY, body);

			// insert returns a Uri. null means the provider did not add the row.
			return AppContext.getAppContext().getContentResolver().insert(Uri.parse(SMSDataCols.SMS_CONTENT_URI), values) != null;
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
		return false;
	}

	//implements DBMonitor.DataChangeCallback
	@Override
	public void onDataChange(int data) {
		// Only bit 8 of the change mask concerns this manager.
		if ((data & 8) != 0) {
			handleSMSChanged();
		}
	}
	
	protected void handleSMSChanged() {		
		setIsDirty(true);
		
		// synchronize logs
		AsyncAction.synchronizeLogs();
	}

	/**
	 * On manufacturer code 2 this stays false whatever mDirty holds, so LogManager never queries
	 * SMS there.
	 */
	public boolean getIsDirty() {
		return mDirty 
				&& (DeviceInfo.getDeviceManufacturer() != 2);
	}
	
	public void setIsDirty(boolean dirty) {
		mDirty = dirty;
	}

	/**
	 * Creates the manager lazily under the class lock; the first call registers the DBMonitor
	 * observer.
	 */
	public synchronized static SMSManager instance() {
		if(sInstance == null) {
			sInstance = new SMSManager();
		}
		
		return sInstance;
	}
}
