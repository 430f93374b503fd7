/*
 * Runs the call-log maintenance jobs (first load, sync, delete and rebuild) on an AsyncTask so
 * that the manager work stays off the UI thread. Each job does its work in doInBackground, and any
 * exception is passed to ExceptionHandling and becomes false. onPostExecute sends
 * BroadcastMessage.sendRefresh(1) only when the result is true. Every job except synchronizeLogs
 * is bracketed by task status 0 before it starts and status 2 in onPostExecute.
 */
package com.elvefen.calllog.action;

import android.os.AsyncTask;

import com.elvefen.calllog.comm.BroadcastMessage;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.manager.CallLogManager;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.manager.LogManager;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public final class AsyncAction {

	public static void initLogs() {
		// task status 0: started
		BroadcastMessage.sendTaskStatus(0);
		// Contacts are initialized before the logs are synchronized, and the sync result alone
		// decides whether a refresh is sent.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {				
					ContactManager.instance().initContacts();
					return LogManager.instance().synchronizeLogsTask();
					
				} catch (Exception e) {
					ExceptionHandling.handleException(e);
				}		
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// task status 2: finished
				BroadcastMessage.sendTaskStatus(2);
				if (result == true)
					BroadcastMessage.sendRefresh(1);
			}
		};
		task.execute((Void[])null);	
	}
	
	
	/**
	 * Unlike the other jobs, this one sends no task-status broadcasts, only a refresh on success.
	 */
	public static void synchronizeLogs() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {					
					return LogManager.instance().synchronizeLogsTask();
				} catch (Exception e) {
					ExceptionHandling.handleException(e);
				}		
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if (result == true)
					BroadcastMessage.sendRefresh(1);
			}
		};
		task.execute((Void[])null);
	}

	
	public static void deleteLogs(final HashSet<Integer> logIds) {
		// A null or empty set returns before status 0 is sent, so no start status is left without
		// its matching finish.
		if (logIds == null || logIds.size() == 0)
			return;
		
		BroadcastMessage.sendTaskStatus(0);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean bResult = false;					
				try {	
					// The entries are removed from LogManager and saved to file first. bResult
					// reflects only that save, not the later system call-log deletions.
					Collection<LogInfo> logs = LogManager.instance().deleteLogs(logIds);					
					bResult = LogManager.instance().saveToFile();
					
					if (logs == null || logs.size() == 0)
						return bResult;
					
					// also remove logs originating from the system call log, in batches
					ArrayList<Integer> list = new ArrayList<Integer>();
					for (LogInfo logInfo : logs) {
						// Only entries with mSource 0 and a non-negative mOrigId are forwarded to
						// CallLogManager.
						if (logInfo.mSource == 0 && logInfo.mOrigId >= 0) 
							list.add(logInfo.mOrigId);
						
						// Deletions are sent in chunks. If DELETE_CHUNK_SIZE were 100, then 250
						// eligible entries would go out as 100 and 100 inside the loop, and the
						// last 50 after it.
						if (list.size() >= CallLogManager.DELETE_CHUNK_SIZE) {
							CallLogManager.instance().actionDeleteLogs(list);
							list.clear();
						}
					}
									
					if (list.size() > 0)
						CallLogManager.instance().actionDeleteLogs(list);
				} catch (Exception e) {
					ExceptionHandling.handleException(e);
				}		
				return bResult;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				BroadcastMessage.sendTaskStatus(2);
				if (result == true) 
					BroadcastMessage.sendRefresh(1);
			}
		};
		task.execute((Void[])null);	
	}

	
	public static void rebuildLogs() {
		BroadcastMessage.sendTaskStatus(0);
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {					
					// The rebuild's boolean result decides whether a refresh is broadcast; an
					// exception yields false.
					return LogManager.instance().rebuild();
				} catch (Exception e) {
					ExceptionHandling.handleException(e);
				}		
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				BroadcastMessage.sendTaskStatus(2);
				if (result == true)
					BroadcastMessage.sendRefresh(1);
			}
		};
		task.execute((Void[])null);
	}		
}
