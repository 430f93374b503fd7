/*
 * Keeps one in-memory list of call entries (source 0, from CallLogManager) and SMS entries (source
 * 1, from SMSManager), stores it through a FileChunkManager, and keeps per-source high-water marks
 * (max date and max original id) in MaxDateSource. synchronizeLogsTask loads from file on first
 * use, asks each dirty source only for rows past its marks, appends them, saves, and refreshes the
 * restricted view. rebuild and restoreFromBackup instead merge whole sets against the sorted list
 * and rewrite every chunk. Without the pro module, readers see mRestrictedLogs, the newest entries
 * per kind, instead of mLogs. Most public methods synchronize on the single instance.
 */
package com.elvefen.calllog.manager;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.backup.IBackupProgressListener;
import com.elvefen.calllog.data.LogInfo;
import com.elvefen.calllog.data.MaxDateSource;
import com.elvefen.calllog.util.DeviceInfo;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ModulesUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public final class LogManager {
	
	/**
	 * True only after loadFromFile succeeds; clear() resets it, so a failed load leaves it false.
	 */
	protected boolean mLoaded = false;
    /**
     * Positions in this list are the indices FileChunkManager tracks. Each single add or remove
     * must be paired with the matching chunk-manager call at the same index. Only rebuild and
     * restoreFromBackup skip this pairing, because they rewrite all chunks afterwards.
     */
    protected final ArrayList<LogInfo> mLogs = new ArrayList<LogInfo>();
    protected final FileChunkManager mFileChunkManager;
    protected final MaxDateSource mMaxDateSource;
    
    /**
     * Derived from mLogs by rebuildRestrictedLogs. It goes stale whenever mLogs changes and
     * nothing calls the rebuild.
     */
    protected final ArrayList<LogInfo> mRestrictedLogs;
    protected boolean mHasMoreLogs;
    
    /**
     * Created lazily by instance(). Every manager call shares this one object.
     */
    static LogManager sInstance = null;

    protected LogManager() {
    	mFileChunkManager = new FileChunkManager();
    	mMaxDateSource = new MaxDateSource();
    	// The marks are loaded here so addLog has them even before the first loadFromFile, which
    	// loads them again.
    	mMaxDateSource.load();
        mLoaded = false;
        mRestrictedLogs = new ArrayList<LogInfo>();
        mHasMoreLogs = false;
    }
    
    public final synchronized boolean isLoaded() {
    	return mLoaded;
    }
    
    /**
     * Also calls LogInfo.resetId, so every loadFromFile starts from this reset before it reads the
     * chunks.
     */
    private void clear() {
    	mLogs.clear();
    	mFileChunkManager.clear();
    	mRestrictedLogs.clear();
    	mHasMoreLogs = false;
    	mLoaded = false;
    	
    	LogInfo.resetId();
    }
    
    /**
     * Each store is written only when its dirty flag is set. If the chunks are clean, the method
     * returns true without writing anything.
     */
    public final synchronized boolean saveToFile() {
    	if (mMaxDateSource.getIsDirty()) {
    		mMaxDateSource.save();
    	}
    	
    	return mFileChunkManager.getIsDirty() ? mFileChunkManager.saveAll(this.mLogs) : true;
    }

    /**
     * clear() runs first, so a failed load leaves an empty list and mLoaded false. The restricted
     * view is rebuilt only after a successful load.
     */
    public final synchronized boolean loadFromFile() {
    	clear();
    	
    	mMaxDateSource.load();
    	
    	mLoaded = mFileChunkManager.loadAll(mLogs);
    	if (mLoaded) {
    		rebuildRestrictedLogs();
    	}
    	
    	return mLoaded;
    }
    
    /**
     * Two entries count as the same when source and date match and the numbers are equal ignoring
     * case. The scan runs from the end, where appended entries sit, and returns false at once on
     * an empty list.
     */
    private boolean existLog(LogInfo logInfo) {
    	boolean ret = false;
    	
    	int logSize = mLogs.size(); 
    	if (logSize != 0) {
    		for (int i = logSize - 1; i >= 0; i--) {
    			LogInfo logInfoSrc = mLogs.get(i);
    			if ((logInfoSrc.mSource == logInfo.mSource)
    					&& (logInfoSrc.mDate == logInfo.mDate)
    					&& logInfoSrc.mNumber.equalsIgnoreCase(logInfo.mNumber)) {
    				ret = true;
    				break;
    			}
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * An entry dated after its source's stored max date is appended with no duplicate check, and
     * both marks are updated. An older entry is appended only if existLog finds no match, and then
     * only the id mark is updated. For example, with a max date of 1000, an entry dated 1200 is
     * appended and the mark becomes 1200. An entry dated 900 that matches a stored one is skipped.
     * A null entry returns false.
     */
    private boolean addLog(LogInfo logInfo) {
    	boolean ret = false;
    	
    	if (logInfo != null) {
    		if (logInfo.mDate > mMaxDateSource.getMaxDate(logInfo.mSource)) {
    			mLogs.add(logInfo);
        		// The chunk manager receives the new entry's index, which is the last position
        		// after the add.
        		mFileChunkManager.addLogInfo(mLogs.size() - 1);
        		mMaxDateSource.updateMaxDate(logInfo.mSource, logInfo.mDate);
        		mMaxDateSource.updateMaxId(logInfo.mSource, logInfo.mOrigId);
        		ret = true;
    		}
    		else {
    			if (!existLog(logInfo)) {
    				mLogs.add(logInfo);
    				mFileChunkManager.addLogInfo(mLogs.size() - 1);
    				mMaxDateSource.updateMaxId(logInfo.mSource, logInfo.mOrigId);
    				ret = true;
    			}
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Returns true if at least one entry was added. A null or empty list returns false.
     */
    private boolean addLogs(ArrayList<LogInfo> logs) {
    	boolean ret = false;
    	
    	if ((logs != null) && (logs.size() != 0)) {
    		for (LogInfo logInfo : logs) {
    			if (addLog(logInfo)) {
    				ret = true;
    			}
    		}
    	}
    	
    	return ret;
    }
    
	/**
	 * Walks backwards so that removing index i never shifts indices still to be visited. The chunk
	 * manager is given that same index. Removed entries come back in reverse list order, and the
	 * list is empty when ids is null or empty or nothing matches. Nothing is written to file here.
	 */
	public final synchronized Collection<LogInfo> deleteLogs(HashSet<Integer> ids) {
		ArrayList<LogInfo> deletedlogs = new ArrayList<LogInfo>();
		
		if (ids != null && ids.size() != 0) {
			boolean deleted = false;
			
			for (int i = mLogs.size() - 1; i >= 0; i--) {
				LogInfo logInfo = mLogs.get(i);
				if (ids.contains(logInfo.mId)) {
					deleted = true;
					deletedlogs.add(logInfo);
					mLogs.remove(i);
					mFileChunkManager.removeLogInfo(i);
				}
			}
			
			if (deleted) {
				rebuildRestrictedLogs();
			}
		}
		
		return deletedlogs;
	}
	
	/**
	 * Not synchronized. It returns a read-only view over whichever live list is displayed, so
	 * later changes show through; getCopyOfLogs returns a snapshot instead.
	 */
	public final Collection<LogInfo> getLogs() {
		return Collections.unmodifiableCollection(getLogsDisplayed());
	}
	
	public final synchronized Collection<LogInfo> getCopyOfLogs() {
		return Collections.unmodifiableCollection(new ArrayList<LogInfo>(getLogsDisplayed()));
	}

	/**
	 * Compares each displayed entry's contact key with contactKey, ignoring case. Every entry's
	 * getContactInfo().getKey() is dereferenced.
	 */
	public final synchronized HashSet<Integer> getLogIdsForContact(String contactKey) {
		HashSet<Integer> logIds = new HashSet<Integer>();

		for (LogInfo logInfo : getLogsDisplayed()) {
			if (logInfo.getContactInfo().getKey().equalsIgnoreCase(contactKey)) {
				logIds.add(logInfo.mId);
			}
		}

		return logIds;
	}

	public final synchronized Collection<LogInfo> getLogsForContact(String key) {
		ArrayList<LogInfo> logs = new ArrayList<LogInfo>();

		for (LogInfo logInfo : getLogsDisplayed()) {
			if (logInfo.getContactInfo().getKey().equalsIgnoreCase(key)) {
				logs.add(logInfo);
			}
		}
		
	    return logs;
	}
	
	/**
	 * Returns the date of the entry at position 0 of the displayed list, or 0 when that list is
	 * empty.
	 */
	public final synchronized long getFirstDate() {
    	ArrayList<LogInfo> logs = getLogsDisplayed();
    	return (logs.size() == 0) ? 0 : logs.get(0).mDate;
    }
    
	/**
	 * Returns the number of the last displayed entry, or null when the list is empty.
	 */
	public final synchronized String getLastNumber() {
    	ArrayList<LogInfo> logs = getLogsDisplayed();
    	return (logs.size() == 0) ? null : logs.get(logs.size() - 1).mNumber;
    }
	
    /**
     * Returns true when this call loaded from file or added any entry. If the first load fails, it
     * returns false before querying the sources, so their dirty flags stay set for the next
     * attempt.
     */
    public final synchronized boolean synchronizeLogsTask() {
    	boolean changed = false; 
    	if (!isLoaded()) {
        	if (!loadFromFile()) {
        		return changed;
        	}
        	
        	changed = true;
    	}
    	
    	boolean needRebuildRestrictedLogs = false;
    	
    	ArrayList<LogInfo> newLogs = null;
    	// A source is queried only when its dirty flag is set. Its stored date and id marks are
    	// passed so that only newer rows come back. The flag is cleared even when nothing was
    	// added.
    	if (CallLogManager.instance().getIsDirty()) {
    		newLogs = CallLogManager.instance().getNewLogs(
    				mMaxDateSource.getMaxDate(0),
    				mMaxDateSource.getMaxId(0));
    		if (addLogs(newLogs)) {
    			changed = true;
    			needRebuildRestrictedLogs = true;
    		}
    		
    		CallLogManager.instance().setIsDirty(false);
    	}
    	
    	if (SMSManager.instance().getIsDirty()) {
    		newLogs = SMSManager.instance().getNewLogs(
    				mMaxDateSource.getMaxDate(1),
    				mMaxDateSource.getMaxId(1));
    		if (addLogs(newLogs)) {
    			changed = true;
    			needRebuildRestrictedLogs = true;
    		}
    		
    		SMSManager.instance().setIsDirty(false);
    	}
    	
    	// saveToFile also writes the mark store if that store is dirty.
    	if (mFileChunkManager.getIsDirty()) {
    		saveToFile();
    	}
    	
    	if (needRebuildRestrictedLogs) {
    		rebuildRestrictedLogs();
    	}
    	
    	return changed;
    }
    
    /**
     * Reloads from file, sorts, then fetches every call and SMS row (marks 0, 0) and merges them
     * in. On failure it logs the exception, reloads from file to drop the half-merged list, and
     * returns false. Otherwise it returns the chunk rebuild's result.
     */
    public final synchronized boolean rebuild() {
    	boolean ret = false;
    	
    	try {
    		ret = loadFromFile();
        	if (!ret) {
        		return false;
        	}
        	
        	// Captured before anything is appended, so the merge walks only the stored entries and
        	// never the ones added during this loop.
        	int logSize = mLogs.size();
        	
        	// first sort all logs
        	Collections.sort(mLogs, new LogInfo.LogInfoComparator(1, false));
        	
        	ArrayList<LogInfo> newCallLogs = CallLogManager.instance().getNewLogs(0, 0);
        	int callMaxId = 0, j = 0;
        	long callMaxDate = 0;
        	// Two-pointer merge. j moves forward over stored entries of source 0 until one has a
        	// date at or after the new entry. An equal date counts as present and consumes that
        	// stored entry. For example, with stored dates 100, 200, 300 and fetched dates 100,
        	// 150, 300: 100 matches, 150 stops at 200 and is appended, and 300 matches. Matches
        	// are found only if both sequences run in rising date order.
        	for (LogInfo newLogInfo : newCallLogs) {
        		if (newLogInfo.mOrigId > callMaxId) {
        			callMaxId = newLogInfo.mOrigId;
        		}
        		
        		if (newLogInfo.mDate > callMaxDate) {
        			callMaxDate = newLogInfo.mDate;
        		}
        		
        		boolean exist = false;
        		
        		for (; j < logSize; j++) {
        			LogInfo logInfo = mLogs.get(j);
        			if (logInfo.mSource != 0)
        				continue;
        			
        			if (newLogInfo.mDate <= logInfo.mDate) {
        				if (newLogInfo.mDate == logInfo.mDate) {
        					exist = true;
        					j++;
        				}
        				break;
        			}
        		}
        		if (!exist)
        			mLogs.add(newLogInfo);
        	}
        	
        	// Passes the largest date and id seen among all fetched calls as the source-0 marks.
        	mMaxDateSource.updateMaxDate(0, callMaxDate);
        	mMaxDateSource.updateMaxId(0, callMaxId);
        	
        	ArrayList<LogInfo> newSMSLogs = SMSManager.instance().getNewLogs(0, 0);
        	int smsMaxId = 0, k = 0;
        	long smsMaxDate = 0;
        	for (LogInfo newLogInfo : newSMSLogs) {
        		if (newLogInfo.mOrigId > smsMaxId) {
        			smsMaxId = newLogInfo.mOrigId;
        		}
        		
        		if (newLogInfo.mDate > smsMaxDate) {
        			smsMaxDate = newLogInfo.mDate;
        		}
        		
        		boolean exist = false;
        		// Same walk as for calls, but over source-1 entries. It is still bounded by the
        		// pre-merge size, so the call entries appended just above are never visited.
        		for (; k < logSize; k++) {
        			LogInfo logInfo = mLogs.get(k);
        			if (logInfo.mSource != 1)
        				continue;
        			
        			if (newLogInfo.mDate <= logInfo.mDate) {
        				if (newLogInfo.mDate == logInfo.mDate) {
        					exist = true;
        					k++;
        				}
        				break;
        			}
        		}
        		if (!exist)
        			mLogs.add(newLogInfo);
        	}
        	
        	mMaxDateSource.updateMaxDate(1, smsMaxDate);
        	mMaxDateSource.updateMaxId(1, smsMaxId);
        	
        	// Sorts again so the appended entries take their places before the chunks are
        	// rewritten.
        	Collections.sort(mLogs, new LogInfo.LogInfoComparator(1, false));

        	if (mMaxDateSource.getIsDirty()) {
        		mMaxDateSource.save();
        	}
        	
        	rebuildRestrictedLogs();
        	
        	ret = mFileChunkManager.rebuild(mLogs);
            
    	}
    	catch (Exception ex) {
			ExceptionHandling.handleException(ex);

			loadFromFile();

			ret = false;
		}
    	
    	return ret;
    }
    
    /**
     * Returns the number of backup entries added, or -1 on failure. backupLogs is sorted in place.
     * CallLogManager skips changes until the finally block. An early return -1 after a failed load
     * still runs that finally block, so the skip is released and onEnd(2) is called.
     */
    public final synchronized int restoreFromBackup(ArrayList<LogInfo> backupLogs, 
    		IBackupProgressListener progressListener) {
    	boolean valueAvailabel = false;
    	int value = 0;
    	
    	try {
    		CallLogManager.instance().setSkipChanges();
    		
    		if (progressListener != null) {
    			progressListener.onStart(2);
    		}
    		
    		valueAvailabel = !isLoaded();
        	if (valueAvailabel) {
            	if (!loadFromFile()) {
            		return -1;
            	}
        	}
        	
        	int logSize = mLogs.size();
        	
        	// first sort all logs
        	Collections.sort(mLogs, new LogInfo.LogInfoComparator(1, false));
        	
        	Collections.sort(backupLogs, new LogInfo.LogInfoComparator(1, false));
        	
        	// Unlike in rebuild, j is not limited to one source. A backup entry counts as present
        	// only when the first stored entry at or after its date has the same date and source.
        	// Only the date mark is updated for added entries, not the id mark.
        	int j = 0;
        	for (LogInfo backupLogInfo : backupLogs) {
        		boolean exist = false;
        		
        		for (; j < logSize; j++) {
        			LogInfo logInfo = mLogs.get(j);
        			if (backupLogInfo.mDate <= logInfo.mDate) {
        				if ((backupLogInfo.mDate == logInfo.mDate)
        						&& (backupLogInfo.mSource == logInfo.mSource)) {
        					exist = true;
        					j++;
        				}
        				break;
        			}
        		}
        		
        		if (!exist) {
        			mLogs.add(backupLogInfo);
        			
            		mMaxDateSource.updateMaxDate(backupLogInfo.mSource, backupLogInfo.mDate);
            		
            		value++;
        		}
        	}

        	Collections.sort(mLogs, new LogInfo.LogInfoComparator(1, false));

        	if (mMaxDateSource.getIsDirty()) {
        		mMaxDateSource.save();
        	}
        	
        	if (!mFileChunkManager.rebuild(mLogs)) {
        		value = -1;
        	}
        	
        	rebuildRestrictedLogs();
        	
    	}
    	catch (Exception ex) {
			ExceptionHandling.handleException(ex);

			value = -1;
		}
    	finally {
    		CallLogManager.instance().releaseSkipChanges();
    		
    		if (progressListener != null) {
    			progressListener.onEnd(2);
    		}
    	}
    	
    	// restore failed: reload the saved state
    	if (value == -1) {
    		// Reloads the saved state so merged but unsaved entries are dropped from memory.
    		loadFromFile();
    	}
    	
    	return value;
	}

    /**
     * Writes app-only call entries into the system call log. It looks at up to the 500 newest
     * source-0 entries and collects those whose mOrigId is negative. It inserts them oldest first
     * and stores the id each insert returns. Returns false only on an exception.
     */
    public final synchronized boolean updatePhoneLogs(IBackupProgressListener progressListener) {
    	boolean ret = false;
    	
    	try {
    		CallLogManager.instance().setSkipChanges();
    		
    		if (progressListener != null) {
    			progressListener.onStart(1);
    		}
    		
    		int numTemp = 0, i = mLogs.size() - 1, totalCount = 0, handleCount = 0, maxOrigId = 0;
    		
    		ArrayList<Integer> indexs = new ArrayList<Integer>();
    		// numTemp counts every call entry it checks, not only the ones collected. With 600
    		// call entries, only the newest 500 are examined.
    		for (; i >= 0 && numTemp < 500; i--) {
    			LogInfo logInfo = mLogs.get(i);
    			if (logInfo.mSource == 0) {
    				numTemp++;
    				if (logInfo.mOrigId < 0) {
    					indexs.add(i);
    				}
    			}
    		}
    		
    		totalCount = indexs.size();
    		
    		// synchronize native
    		if(totalCount == 0) {
    			ret = true;
    			return ret;
    		}
    		
    		if (progressListener != null) {
    			progressListener.onProgress(1, handleCount, totalCount);
    		}

    		int origId = 0;
    		// Indices were collected from the end of the list, so reading indexs backwards visits
    		// the smallest list index first.
    		for (i = indexs.size() - 1; i >= 0; i--) {
    			int index = indexs.get(i);
    			LogInfo logInfo = mLogs.get(index);
    			origId = CallLogManager.insertCallLog(logInfo);
    			if (progressListener != null) {
        			handleCount++;
        			progressListener.onProgress(1, handleCount, totalCount);
        			
        			// On cancel it returns true at once, before the chunk save, the id mark
        			// update, and the restricted view rebuild below.
        			if (progressListener.isCancel()) {
            			ret = true;
            			return ret;
    				}
        		}
    			
    			// A negative result leaves the entry unchanged. Only successful inserts update the
    			// id and mark that entry's chunk dirty.
    			if (origId >= 0) {
    				if (origId > maxOrigId) {
    					maxOrigId = origId;
    				}
    				
    				logInfo.updateOrigId(origId);
    				
    				mFileChunkManager.setDirtyLogInfo(index);
    			}
    		}
    		
    		if (mFileChunkManager.getIsDirty()) {
    			mFileChunkManager.saveAll(mLogs);
    		}
    		
    		if (maxOrigId > 0) {
        		mMaxDateSource.updateMaxId(0, maxOrigId);
    		}
        	
        	if (mMaxDateSource.getIsDirty()) {
        		mMaxDateSource.save();
        	}
        	
        	rebuildRestrictedLogs();
        	
        	ret = true;
        			
    	}
        catch (Exception ex) {
        	ExceptionHandling.handleException(ex);
        	ret = false;
        }
        finally {
        	CallLogManager.instance().releaseSkipChanges();
        	
        	if (progressListener != null) {
    			progressListener.onEnd(1);
    		}
        }
    	
    	return ret;
    }

    /**
     * The pro module decides which list all readers see.
     */
    private ArrayList<LogInfo> getLogsDisplayed() {
    	return ModulesUtil.instance().isProVersion() ? mLogs : mRestrictedLogs;
    }
    
    /**
     * Always false with the pro module, because the full list is shown.
     */
    public boolean hasMoreLogs() {
    	return ModulesUtil.instance().isProVersion() ? false : mHasMoreLogs;
    }
    
    /**
     * No-op with the pro module. Otherwise it walks mLogs from the end and keeps up to maxCount
     * phone-type source-0 entries and up to maxCount of all others. The walk stops once both
     * quotas are reached. With maxCount 50, it keeps the 50 newest calls and the 50 newest others.
     * Exceptions are logged, which can leave a partial list.
     */
    protected void rebuildRestrictedLogs() {
    	try {
    		if (ModulesUtil.instance().isProVersion()) {
    			return;
    		}
    		
    		mRestrictedLogs.clear();
    		mHasMoreLogs = false;
    		
    		int maxCount = ModulesUtil.instance().getRestrictedCount();
    		int phoneLogCount = 0;
    		// SMS logs only count on devices whose SMS are read
    		int smsLogCount = (DeviceInfo.getDeviceManufacturer() != 2) ? maxCount : 0;
			for (int i = mLogs.size() - 1; i >= 0
					&& (phoneLogCount < maxCount || smsLogCount < maxCount); i--) {
				LogInfo logInfo = mLogs.get(i);
				if (LogInfo.LogType.isPhoneType(logInfo.mType)
						&& (logInfo.mSource == 0)) {
					if (++phoneLogCount <= maxCount) {
						mRestrictedLogs.add(logInfo);
					}
				}
				else {
					if (++smsLogCount <= maxCount) {
						mRestrictedLogs.add(logInfo);
					}
				}
			}
    		
			// Both counters must reach maxCount. Reaching exactly maxCount is enough, even with no
			// further entries. The preference is set to true here but never cleared.
			if (phoneLogCount >= maxCount && smsLogCount >= maxCount) {
				mHasMoreLogs = true;
				AppPrefereces.setBoolPref("pref.lite.morelogs", true);
			}
        	
        	// Entries were collected newest first, so this sort restores the comparator's order.
        	Collections.sort(mRestrictedLogs, new LogInfo.LogInfoComparator(1, false));
    	}
    	catch (Exception ex) {
			ExceptionHandling.handleException(ex);
        }
    }
    
	/**
	 * Creates the manager lazily under the class lock. The first call also loads the marks.
	 */
	public synchronized static LogManager instance() {
		if (sInstance == null) {
			sInstance = new LogManager();
		}

		return sInstance;
	}
}
