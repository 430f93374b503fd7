/*
 * Caches phone-number-to-contact lookups for the call log in two structures: an exact-string
 * HashMap and 101 buckets of lists searched with PhoneNumberUtils.compare, so the same number
 * written in different formats can still match. A contacts change signalled by DbMonitor only
 * marks the cache dirty and broadcasts change type 2. refreshContactLookup then rebuilds fresh
 * structures from the contacts provider on an AsyncTask and swaps them in within onPostExecute.
 * Before the swap it marks the old ContactInfo objects dirty, and afterwards it clears cached
 * contact images and broadcasts change type 1 or 2.
 */
package com.elvefen.calllog.core;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;

import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContactManager implements DbMonitor.DataChangeCallback {

//*****************************************************************************
// Static / Constructor
//*****************************************************************************

	static ContactManager sInstance;
    /**
     * Lazily creates the single instance under the class lock, so the constructor's DbMonitor
     * registration happens once.
     */
    public synchronized static ContactManager instance()
    {
    	if (sInstance == null) {
    		sInstance = new ContactManager();
    	}
        return sInstance;
    }
    
	/**
	 * The map and bucket array must be allocated before initialize, which fills every bucket.
	 */
	protected ContactManager() {
		super();
		
		mMapNumberToContactInfo = new HashMap<String, ContactInfo>();
		mHashListContactInfo = new ListContactInfo[HASH_SIZE];
		
		ImageCache.instance();
		DbMonitor.instance();
		
		initialize();
	}
	
//*****************************************************************************
// Initialization / Destruction
//*****************************************************************************
	
	protected void initialize() {
		
        // Registers with mask 1, the same bit that onDataChange tests.
        DbMonitor.instance().registerObserver(this, 1);
        // Every bucket gets a list object, so getContactInfo can index any bucket without a null
        // check.
        for (int i = 0; i < HASH_SIZE; i++) {
        	mHashListContactInfo[i] = new ListContactInfo();
        }
	}
	
//*****************************************************************************
// DataChangeCallback
//*****************************************************************************
	
    @Override
    public void onDataChange(int type) {
        // Only bit 1 counts as a contacts change; other bits are ignored.
        if ((type & 1) != 0) {
            handleContactsChanged();
        }
    }
    
	/**
	 * Does not rebuild: it only sets the dirty flag and tells listeners, and the rebuild waits for
	 * a later refreshContactLookup call.
	 */
	protected void handleContactsChanged() {
        setDirtyContacts();
    	
		Context ctx = CallLogApplication.getAppContext();
		Intent intent = new Intent("elvefen.action.logmanager.refreshed");
		intent.putExtra("logmanager.change.type", 2);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

//*****************************************************************************
// Fields / Properties
//*****************************************************************************
	
	protected boolean mBuildInProgress = false;
	/**
	 * Set by setLogDataRefreshOnFinish; decides whether the finished rebuild broadcasts change
	 * type 1 instead of 2.
	 */
	protected boolean mSendRefreshLogData = false;
	/**
	 * Starts true, so the first refreshContactLookup call always builds the lookup.
	 */
	protected boolean mDirty = true;
	
    protected final void setDirtyContacts() {
    	mDirty = true;
    }
    
    public final boolean getIsDirtyContacts() {
    	return mDirty;
    }

//*****************************************************************************
// Contact Info
//*****************************************************************************
	
    protected final int HASH_SIZE = 101;
    
	/**
	 * One contact match, or a placeholder, for a phone number; mContactName is never null because
	 * null becomes "".
	 */
	public static final class ContactInfo {
    	
    	public static final int NO_CONTACT_ID = 0;
    	public static final int NO_PHOTO_ID = 0;
    	public final String mNumber;
    	public final String mContactName;
    	public int mContactId = NO_CONTACT_ID;
    	public int mPhotoId = NO_PHOTO_ID;
    	
    	/**
    	 * Set when a rebuild replaces the lookup, so code still holding this object can tell
    	 * through isDirty that it is out of date.
    	 */
    	private boolean mDirty = false;
    	
    	public ContactInfo(String number, int contactId, String contactName, int photoId) {
    		
    		mNumber = number;
    		mContactId = contactId;
    		mContactName =  contactName != null ? contactName : "";
    		mPhotoId = photoId;
    	}
    	
    	/**
    	 * Numbers of the same contact thereby share one key; the "Id_" prefix keeps an id key such
    	 * as "Id_42" distinct from a number made of the same digits.
    	 */
    	public final String getKey() {

        	// Keyed by contact id when known, otherwise by number.
    		return mContactId != ContactInfo.NO_CONTACT_ID ? 
    				"Id_" + String.valueOf(mContactId) : mNumber;
    	}
    	
    	public boolean isDirty() {
    		return mDirty;
    	}
    	
    	private void setDirty() {
    		mDirty = true;
    	}
    }
	
	/**
	 * One hash bucket; its list is created on the first add and stays null while the bucket is
	 * empty.
	 */
	protected static final class ListContactInfo {
		private ArrayList<ContactInfo> mContacts;
		
		public final void addContactInfo(ContactInfo info) {
			if (mContacts == null) {
				mContacts = new ArrayList<ContactInfo>();
			}
			mContacts.add(info);
		}
		
		/**
		 * Linear scan that returns the first entry PhoneNumberUtils.compare accepts, or null if
		 * none is found or the list was never created.
		 */
		public final ContactInfo findContactInfo(String number) {
			if (mContacts != null) {
				Iterator<ContactInfo> itr = mContacts.iterator();
				while (itr.hasNext()) {
					ContactInfo cInfo = itr.next();
					if (PhoneNumberUtils.compare(CallLogApplication.getAppContext(), cInfo.mNumber, number)) {
						return cInfo;
					}
				}
			}
			return null;
		}
	}
	
	protected HashMap<String, ContactInfo> mMapNumberToContactInfo;
	protected ListContactInfo[] mHashListContactInfo;
	
    /**
     * Never returns null: it tries an exact map hit, then a compare-based match in the bucket,
     * which is cached in the map under this spelling, and finally creates a placeholder with no
     * id, name or photo. The placeholder is stored in both structures, so later lookups return
     * that same object until the next rebuild.
     */
    public final ContactInfo getContactInfo(String number) {
    	
    	ContactInfo result;
    	
    	ContactInfo cInfo = mMapNumberToContactInfo.get(number);
    	if (cInfo != null) {
    		result = cInfo;
    		
    	} else {
    		
    		int hashKey = getHashKey(number);
    		cInfo = mHashListContactInfo[hashKey].findContactInfo(number);
    		if (cInfo != null) {
    			mMapNumberToContactInfo.put(number, cInfo);
    			result = cInfo;
    			
    		} else {
    			
    			cInfo = new ContactInfo(number, 
    					ContactInfo.NO_CONTACT_ID,
    					"", // So will not be null
    					ContactInfo.NO_PHOTO_ID);
    			mMapNumberToContactInfo.put(number, cInfo);
    			mHashListContactInfo[hashKey].addContactInfo(cInfo);
    			result =  cInfo;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * A djb2-style hash over at most the last 6 dialable characters, read from the end; "555-1234"
     * and "5551234" both hash 4,3,2,1,5,5 and land in the same bucket.
     */
    private final int getHashKey(String mNumber) {
    	long hash = 5381;
    	int index = mNumber.length() - 1;
    	int count = 0;
    	while (index >= 0 && count < 6) {
    		
    		// Use only the last 6 dialable characters.
    		
    		char c = mNumber.charAt(index);
    		if (PhoneNumberUtils.isDialable(c)) {
    			
    			// Starting at 5381, six steps stay below about 7e12, so the long never overflows,
    			// and the hash stays non-negative, which keeps the modulo within 0 to 100.
    			hash = ((hash << 5) + hash) + c;
    			count++;
    		}
    		index--;
    	}
    	return (int) (hash % HASH_SIZE);
    }

//*****************************************************************************
// Asynchronous Handshake
//*****************************************************************************
    
    protected boolean buildContactInfoTask(HashMap<String, ContactInfo> mapNumberToContactInfo, ListContactInfo[] hashListContactInfo) {
    	
    	// Returns false on null targets, which leaves the cache dirty after onPostExecute.
    	if (mapNumberToContactInfo == null || hashListContactInfo == null) {
    		return false;
    	}
    	
    	Cursor cursorContacts = null;
    	try {

    	    // No selection arguments, so every phone row of every contact is read.
    	    cursorContacts = CallLogApplication.getAppContext().getContentResolver().query(
    	    		ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
            				ContactsContract.CommonDataKinds.Phone.NUMBER,
            				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            				ContactsContract.CommonDataKinds.Phone.PHOTO_ID },
            		null,
    	            null, null);
    	    
    	    int dataIndex = cursorContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
    	    int idIndex = cursorContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
    	    int nameIndex = cursorContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    	    int photoIndex = cursorContacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
    	    
    	    while (cursorContacts.moveToNext()) {
    	    	
    	    	String number = cursorContacts.getString(dataIndex);
    	    	// A null photo column becomes NO_PHOTO_ID; if several rows have the same number
    	    	// string, the map keeps the last one while the bucket keeps them all.
    	    	ContactInfo cInfo = new ContactInfo(number, 
    	    			cursorContacts.getInt(idIndex), 
    	    			cursorContacts.getString(nameIndex), 
        				cursorContacts.isNull(photoIndex) ? ContactInfo.NO_PHOTO_ID : cursorContacts.getInt(photoIndex));
    	    	mapNumberToContactInfo.put(number, cInfo);
    	    	hashListContactInfo[getHashKey(number)].addContactInfo(cInfo);
    	    }
    	    
    	    // The cursor is closed in finally whether the loop finishes or throws.
    	    return true;
    	    
    	} catch (Exception e) {
    		
    		ExceptionHandling.handleException(e);
    	    return false;
    	    
    	} finally {
    	    if (cursorContacts != null) {
    	    	cursorContacts.close();
    	    }
    	}    	
    }
    
	/**
	 * Runs only when dirty and not already building; clearing mDirty before starting means a
	 * contacts change during the build sets it again, so a later call rebuilds once more.
	 */
	public void refreshContactLookup() {
		
		if (getIsDirtyContacts() && !mBuildInProgress) {

			// This reset means setLogDataRefreshOnFinish only has an effect if it is called after
			// the build starts.
			mSendRefreshLogData = false;
			mBuildInProgress = true;
			mDirty = false;
			
			// Built into new structures off the main thread, so lookups keep using the old ones
			// until onPostExecute swaps them in.
			final HashMap<String, ContactInfo> mapNumberToContactInfo = new HashMap<String, ContactInfo>();
			final ListContactInfo[] hashListContactInfo = new ListContactInfo[HASH_SIZE];
			for (int i = 0; i < HASH_SIZE; i++) {
				hashListContactInfo[i] = new ListContactInfo(); // Allocate all entries
			}
			new AsyncTask<Void, Void, Boolean>() {
	
				@Override
				protected Boolean doInBackground(Void... params) {
		    		try {
		    			return buildContactInfoTask(mapNumberToContactInfo, hashListContactInfo);
		    		} catch (Exception e) {
		    			ExceptionHandling.handleException(e);
		    			return false;
		    		}
				}
	
				@Override
				protected void onPostExecute(Boolean result) {

					// On failure, the cache is marked dirty again so the next call retries, and no
					// broadcast is sent.
					mBuildInProgress = false;

					if (!result) {
						mDirty = true;
						return;
					}
					
					// The old entries are flagged dirty before their containers are emptied, so
					// ContactInfo objects held elsewhere report themselves as stale.
					Iterator<ContactInfo> itr = mMapNumberToContactInfo.values().iterator();
					while(itr.hasNext()) {
						itr.next().setDirty();
					}
					mMapNumberToContactInfo.clear();
					
					for (int i = 0; i < HASH_SIZE; i++) {
						ListContactInfo list = mHashListContactInfo[i];
						if (list.mContacts != null) {
							list.mContacts.clear();
							list.mContacts = null;
						}
					}
					
					mMapNumberToContactInfo = mapNumberToContactInfo;
					mHashListContactInfo = hashListContactInfo;
					
					// Contact images cached for the old lookup are dropped together with it.
					ImageCache.instance().clearContactImage();
					
					// Raise ui message to refresh UI.
					Context ctx = CallLogApplication.getAppContext();
					Intent intent = new Intent("elvefen.action.logmanager.refreshed");
					// Type 1 is sent if setLogDataRefreshOnFinish was called during the build,
					// otherwise type 2; the flag is reset so the next build starts at type 2.
					if (mSendRefreshLogData) {
						intent.putExtra("logmanager.change.type", 1);
					} else {
						intent.putExtra("logmanager.change.type", 2);
					}
					mSendRefreshLogData = false;
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
				}
	
			}.execute((Void[]) null);
		}
	}
	
	public final boolean getIsBuildInProgress() {
		return mBuildInProgress;
	}
	
	/**
	 * Requests that the current rebuild announce a log data refresh (type 1) when it finishes.
	 */
	public final void setLogDataRefreshOnFinish() {
		mSendRefreshLogData = true;
	}
}
