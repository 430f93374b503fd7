/*
 * Keeps, per log source, the highest date seen and a stored id, mirrored to shared preferences
 * under keys formed from a prefix plus the source index. A dirty flag tracks unsaved changes:
 * updates set it, while load and save clear it, so save skips writing when nothing has changed
 * since. Out-of-range sources are rejected by the update methods and read back as 0 by the
 * getters.
 */
package com.elvefen.calllog.data;

import android.content.SharedPreferences;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.data.LogInfo.LogSource;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.Arrays;

/**
 * Stores the max date and id from calllog or sms in the shared preferences
 */
public final class MaxDateSource {

	/**
	 * Keys append the source index, e.g. the SMS date is stored under this prefix followed by "1".
	 */
	private static final String PREF_DATE_SOURCE = "maxdatesource.pref.";
	private static final String PREF_ID_SOURCE   = "maxdidsource.pref.";
	
	/**
	 * Indexed by LogSource value (CALLLOG 0, SMS 1); UNKNOWN (-1) has no slot.
	 */
	private final long[] mMaxDateSource = new long[LogSource.SIZE];
	private final int[]  mMaxIdSource   = new int[LogSource.SIZE];
	
	private boolean mDirty = true;

	public MaxDateSource() {
		mDirty = true;
		Arrays.fill(mMaxDateSource, 0L);
		Arrays.fill(mMaxIdSource, 0);
	}

	public final boolean getIsDirty() {
		return mDirty;
	}

	public final void setIsDirty(boolean dirty) {
		mDirty = dirty;
	}
	
	/**
	 * The date only ever rises: with 500 stored, a date of 300 changes nothing yet still returns
	 * true; false is returned only for an invalid source.
	 */
	public final boolean updateMaxDate(final int source, final long date) {
		boolean result = true;
		if(source >=0 && source < LogSource.SIZE) {
			if(date > mMaxDateSource[source]) {
				mMaxDateSource[source] = date;
				setIsDirty(true);
			}
		} else 
			result = false;
		return result;
	}
	
	public final boolean updateMaxId(final int source, final int id) {
		boolean result = true;
		// Unlike the date, the id is overwritten unconditionally and can go down; negative ids are
		// rejected.
		if(source >=0 && source < LogSource.SIZE && id >= 0) {
			mMaxIdSource[source] = id;
			setIsDirty(true);
		} else 
			result = false;
		return result;
	}
	
	/**
	 * Load data from the shared preferences to internal
	 */
	public final boolean load() {
		try {
			SharedPreferences sharedPref = AppPrefereces.getSharedPref();
			for(int i = 0; i < LogSource.SIZE; i++) {
				// Missing keys read as 0; an exception part way leaves earlier entries loaded and
				// the method returns false.
				mMaxDateSource[i] = sharedPref.getLong(PREF_DATE_SOURCE + String.valueOf(i), 0);
			}
			for(int i = 0; i < LogSource.SIZE; i++) {
				mMaxIdSource[i] = sharedPref.getInt(PREF_ID_SOURCE + String.valueOf(i), 0);
			}
			setIsDirty(false);
			return true;
		}
		catch(Exception ex) {
			ExceptionHandling.handleException(ex);
		};
		return false;
	}

	/**
	 * Save data from internal to the shared preferences
	 */			
	public final boolean save() {
		boolean result = false;

		// Nothing changed since the last load or save, so report success without writing.
		if (mDirty == false) {
			result = true;
		} else {
			try {
				SharedPreferences.Editor sharedPrefsEditor = AppPrefereces.getSharedPref().edit();
				for(int i = 0; i < LogSource.SIZE; i++) {
					sharedPrefsEditor.putLong(PREF_DATE_SOURCE + String.valueOf(i), mMaxDateSource[i]);
				}
				for(int i = 0; i < LogSource.SIZE; i++) {
					sharedPrefsEditor.putInt(PREF_ID_SOURCE + String.valueOf(i), mMaxIdSource[i]);
				}
				// commit writes synchronously and returns whether it succeeded.
				result = sharedPrefsEditor.commit();
				setIsDirty(false);
			}
			catch(Exception ex) {
				ExceptionHandling.handleException(ex);
			};
		}
						
		return result;
	}
	
	public final long getMaxDate(final int source){
		return source >=0 && source < LogSource.SIZE ? mMaxDateSource[source] : 0;
	}
	
	public final int getMaxId(final int source){
		return source >=0 && source < LogSource.SIZE ? mMaxIdSource[source] : 0;
	}
}
