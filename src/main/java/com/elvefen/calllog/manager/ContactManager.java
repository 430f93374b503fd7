/*
 * Keeps an in-memory index of phone contacts read from the contacts provider and answers lookups
 * by number, dialer-pad searches, text searches and favourite and frequent lists. The singleton is
 * registered with DBMonitor; a change notification with bit 1 set only marks the data dirty and
 * broadcasts. initContacts rebuilds the data synchronously, but only before the first load.
 * buildContactInfoAsync builds fresh structures on a background task and swaps them in when the
 * task finishes. Three structures are kept in step: a map from exact number to ContactInfo, a
 * 101-bucket hash table keyed on trailing dialable characters, and a name-sorted list with one
 * entry per contact.
 */
package com.elvefen.calllog.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.SparseArray;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.comm.BroadcastMessage;
import com.elvefen.calllog.data.ContactInfo;
import com.elvefen.calllog.data.DialerSearchInfo;
import com.elvefen.calllog.util.CloseableUtil;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ContactManager implements DBMonitor.DataChangeCallback {

    /**
     * Bucket count and modulus used by getHashKey.
     */
    final int HASH_SIZE = 101;

    private HashMap<String, ContactInfo> mMapNumberToContactInfo = new HashMap<String, ContactInfo>();
    private ListContactInfo[] mHashListContactInfo = new ListContactInfo[HASH_SIZE];
    private ArrayList<ContactInfo> mContactList = new ArrayList<ContactInfo>();

    /**
     * Starts dirty so the first initContacts or buildContactInfoAsync call performs a build.
     */
    private boolean mDirty = true;
    private boolean mLoaded = false;
    private boolean mBuildInProgress = false;

    static ContactManager sInstance;

    protected ContactManager() {
        ContactImageManager.instance();
        DBMonitor.instance().registerObserver(this, 1);
        // Every bucket needs a ListContactInfo object before getContactInfo or a build indexes
        // into it.
        initHashListContact(mHashListContactInfo);
    }

    private void initHashListContact(ListContactInfo[] hashListContactInfo) {
        if (hashListContactInfo != null) {
            for (int i = 0; i < HASH_SIZE; i++) {
                hashListContactInfo[i] = new ListContactInfo();
            }
        }
    }

    private void clearHashListContact(ListContactInfo[] hashListContactInfo) {
        if (hashListContactInfo != null) {
            for (int i = 0; i < HASH_SIZE; i++) {
                if (hashListContactInfo[i].mContacts != null) {
                    hashListContactInfo[i].mContacts.clear();
                    // Only the inner list is dropped, and the bucket object stays, so
                    // addContactInfo recreates the list on demand.
                    hashListContactInfo[i].mContacts = null;
                }
            }
        }
    }

    @Override
    public void onDataChange(int changes) {
        if ((changes & 1) != 0) {
            handleContactsChanged();
        }
    }

    protected void handleContactsChanged() {
        // No rebuild happens here; the flag lets the next buildContactInfoAsync or initContacts
        // call pick up the change.
        this.mDirty = true;
        BroadcastMessage.sendContactChanged();
    }

    protected boolean buildContactInfoTask(HashMap<String, ContactInfo> mapNumberToContactInfo,
            ListContactInfo[] hashListContactInfo, ArrayList<ContactInfo> mContactList) {
        // The three containers are filled in place. The method returns true only after every
        // cursor row has been read and the list has been sorted.
        if (mapNumberToContactInfo == null || hashListContactInfo == null || mContactList == null) {
            return false;
        }
        boolean result = false;
        Cursor cursorNumber = null;
        try {
            // The columns are joined with commas and split back into the projection array for the
            // query.
            String SELECT = CommonDataKinds.Phone.NUMBER + ","
                    + CommonDataKinds.Phone.CONTACT_ID + ","
                    + CommonDataKinds.Phone.DISPLAY_NAME + ","
                    + CommonDataKinds.Phone.PHOTO_ID + ","
                    + CommonDataKinds.Phone.RAW_CONTACT_ID + ","
                    + CommonDataKinds.Phone.TYPE + ","
                    + CommonDataKinds.Phone.STARRED + ","
                    + CommonDataKinds.Phone.IS_PRIMARY + ","
                    + CommonDataKinds.Phone.TIMES_CONTACTED;

            ContentResolver cr = AppContext.getAppContext().getContentResolver();

            cursorNumber = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    SELECT.split(","), null, null, null);

            int numIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.NUMBER);
            int contactIdIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
            int nameIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
            int photoIdIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID);
            int rawIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.RAW_CONTACT_ID);
            int typeIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.TYPE);
            int staredIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.STARRED);
            int primaryIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.IS_PRIMARY);
            int timesContactedIdx = cursorNumber.getColumnIndex(CommonDataKinds.Phone.TIMES_CONTACTED);

            String number;
            int contactId;
            ContactInfo info;
            int type;
            boolean stared;
            boolean primary;

            // Groups phone rows by contact id, so a contact with several numbers gets one
            // ContactInfo: the first row creates it and later rows call addNumber.
            SparseArray<ContactInfo> hashContactId = new SparseArray<ContactInfo>();

            while (cursorNumber.moveToNext()) {
                number = cursorNumber.getString(numIdx);
                contactId = cursorNumber.getInt(contactIdIdx);

                info = hashContactId.get(contactId);
                // A null type becomes -1, and null primary or starred values become false.
                if (cursorNumber.isNull(typeIdx)) {
                    type = -1;
                } else {
                    type = cursorNumber.getInt(typeIdx);
                }
                primary = false;
                if (cursorNumber.isNull(primaryIdx)) {
                    primary = false;
                } else {
                    primary = cursorNumber.getInt(primaryIdx) > 0 ? true : false;
                }
                stared = false;
                if (cursorNumber.isNull(staredIdx)) {
                    stared = false;
                } else {
                    stared = cursorNumber.getInt(staredIdx) > 0 ? true : false;
                }

                if (info == null) {
                    info = new ContactInfo(
                            number,
                            cursorNumber.getInt(contactIdIdx),
                            cursorNumber.getString(nameIdx),
                            cursorNumber.isNull(photoIdIdx) ? 0 : cursorNumber.getInt(photoIdIdx),
                            cursorNumber.isNull(rawIdx) ? -1 : cursorNumber.getInt(rawIdx),
                            type, stared, primary,
                            cursorNumber.isNull(timesContactedIdx) ? 0 : cursorNumber.getInt(timesContactedIdx)
                            );
                    hashContactId.put(contactId, info);
                    mContactList.add(info);
                } else {
                    info.addNumber(number, type, stared, primary);
                }

                // Each number is entered in both the map and its hash bucket. A contact with two
                // numbers that hash alike is added to that bucket twice.
                mapNumberToContactInfo.put(number, info);
                hashListContactInfo[getHashKey(number)].addContactInfo(info);
            }
            // Name order for the list that the search methods scan.
            Collections.sort(mContactList, new ContactInfo.ContactInfoComparatorName());

            result = true;

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        } finally {
            CloseableUtil.cursorClose(cursorNumber);
        }
        return result;
    }

    public void initContacts() {
        synchronized (this) {
            // The mLoaded check means this synchronous path runs only for the first load; later
            // changes go through buildContactInfoAsync.
            if (mLoaded == false && mDirty == true && mBuildInProgress == false) {
                mBuildInProgress = true;

                try {
                    this.mMapNumberToContactInfo.clear();
                    this.mContactList.clear();
                    // Cleared in place because this build fills the live structures directly.
                    clearHashListContact(mHashListContactInfo);
                    buildContactInfoTask(mMapNumberToContactInfo, mHashListContactInfo, this.mContactList);
                } catch (Exception ex) {
                    ExceptionHandling.handleException(ex);
                }

                this.mDirty = false;
                this.mBuildInProgress = false;
                this.mLoaded = true;
            }
        }
    }

    public void buildContactInfoAsync() {
        synchronized (this) {
            if (this.mDirty == true && mBuildInProgress == false) {
                mBuildInProgress = true;
                // Dirty is cleared before the build starts, so a change that arrives during the
                // build sets it again and the next call builds once more.
                this.mDirty = false;

                final HashMap<String, ContactInfo> mapNumberToContactInfo = new HashMap<String, ContactInfo>();
                final ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();
                // The build fills fresh containers, so readers keep using the current ones while
                // the background work runs.
                final ListContactInfo[] hashListContactInfo = new ListContactInfo[HASH_SIZE];

                initHashListContact(hashListContactInfo);

                new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean result = false;
                        try {
                            result = buildContactInfoTask(mapNumberToContactInfo, hashListContactInfo, contactList);
                        } catch (Exception ex) {
                            ExceptionHandling.handleException(ex);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {

                        // mDirty is set back to true here, so the next call retries the build.
                        if (result == false) {
                            // The old structures stay in use after a failed build.
                            mDirty = true;
                            mBuildInProgress = false;
                            return;
                        }

                        // Each ContactInfo from the old data gets setDirty before the old
                        // containers are emptied.
                        for (ContactInfo cInfo : mMapNumberToContactInfo.values()) {
                            cInfo.setDirty();
                        }

                        mMapNumberToContactInfo.clear();
                        mContactList.clear();
                        clearHashListContact(mHashListContactInfo);
                        // Swap in the new containers, then clear the image cache and failed ids so
                        // photos are looked up again against the new data.
                        mMapNumberToContactInfo = mapNumberToContactInfo;
                        mHashListContactInfo = hashListContactInfo;
                        mContactList = contactList;
                        ContactImageManager.instance().clearContactImage();
                        mBuildInProgress = false;
                        mLoaded = true;

                        BroadcastMessage.sendRefresh(0);
                    }
                }.execute((Void[]) null);
            }
        }
    }

    public DialerSearchInfo getSmallDialSeach(final String dial, AtomicInteger count, int maxCount) {
        // count receives the total number of matched numbers, and the method returns the first
        // matching number and its contact. The scan stops once the total exceeds maxCount, so with
        // maxCount 3 and two contacts matching 2 numbers each, it stops at a total of 4.
        count.set(0);
        DialerSearchInfo result = null;

        if (TextUtils.isEmpty(dial)) {
            return result;
        }

        int total = 0;
        ArrayList<String> matchNumbers = new ArrayList<String>();

        for (ContactInfo info : mContactList) {
            if (!info.machDialer(dial, matchNumbers)) {
                continue;
            }

            total += matchNumbers.size();
            if (result == null && matchNumbers.size() > 0) {
                result = new DialerSearchInfo(matchNumbers.get(0), info);
            }
            if (total > maxCount) {
                break;
            }
        }

        count.set(total);
        return result;
    }

    public ArrayList<DialerSearchInfo> getDialSeach(final String dial) {

        ArrayList<DialerSearchInfo> result = new ArrayList<DialerSearchInfo>();
        if (TextUtils.isEmpty(dial)) {
            return result;
        }

        ArrayList<String> matchNumbers = new ArrayList<String>();

        for (ContactInfo info : mContactList) {
            if (!info.machDialer(dial, matchNumbers)) {
                continue;
            }

            for (String number : matchNumbers) {
                result.add(new DialerSearchInfo(number, info));
            }
        }
        return result;
    }

    public ArrayList<ContactInfo> getContactList(final String search) {
        if (TextUtils.isEmpty(search)) {
            // With no search text the live internal list is returned, so callers must not modify
            // it.
            return mContactList;
        }

        // The text is split on single spaces, and a contact is kept only when machSearch accepts
        // every token.
        String[] tokensFilter = search.split(" ");
        if (tokensFilter == null || tokensFilter.length == 0) {
            return mContactList;
        }

        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

        boolean add;
        for (ContactInfo info : mContactList) {
            add = true;
            for (String f : tokensFilter) {
                if (!info.machSearch(f)) {
                    add = false;
                    break;
                }
            }
            if (add) {
                result.add(info);
            }
        }
        return result;
    }

    public ArrayList<ContactInfo> getFavoriteList(final String search) {
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

        for (ContactInfo info : mContactList) {
            if (!info.mIsStared) {
                continue;
            }
            if (TextUtils.isEmpty(search) || info.machSearch(search)) {
                result.add(info);
            }
        }
        return result;
    }

    public ArrayList<ContactInfo> getFrequentlyList(final String search) {
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();

        for (ContactInfo info : mContactList) {
            // Frequent contacts exclude starred ones and anyone with zero or fewer contacts, and
            // are then re-sorted by the frequency comparator.
            if (info.mIsStared || info.mTimesContacted <= 0) {
                continue;
            }
            if (TextUtils.isEmpty(search) || info.machSearch(search)) {
                result.add(info);
            }
        }
        Collections.sort(result, new ContactInfo.ContactInfoComparatorFrequently());
        return result;
    }

    public final boolean updateContactFavorite(final int contactId, boolean favorite) {
        boolean result = false;

        try {
            ContentValues values = new ContentValues();
            // Writes STARRED on the Contacts row with this _ID; the in-memory ContactInfo objects
            // are not changed here.
            values.put(CommonDataKinds.Phone.STARRED, favorite ? 1 : 0);

            int updatedRows = AppContext.getAppContext().getContentResolver()
                    .update(ContactsContract.Contacts.CONTENT_URI, values,
                            ContactsContract.Contacts._ID + " = " + String.valueOf(contactId), null);

            result = updatedRows > 0;

        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
        return result;
    }

    public final ContactInfo findContactInfo(int contactId) {
        // Id 0 is treated as no contact; otherwise the list is scanned linearly.
        if (contactId == 0) {
            return null;
        }

        for (ContactInfo info : this.mContactList) {
            if (info.mContactId == contactId) {
                return info;
            }
        }
        return null;
    }

    public final ContactInfo getContactInfo(String number) {
        // The exact-string map is tried first, then the number's bucket is scanned with hasNumber,
        // and a hit is cached in the map under the queried string.
        ContactInfo info = mMapNumberToContactInfo.get(number);
        if (info != null) {
            return info;
        }

        int index = getHashKey(number);

        info = mHashListContactInfo[index].findContactInfo(number);
        if (info != null) {
            mMapNumberToContactInfo.put(number, info);
            return info;
        }

        // Unknown numbers get a number-only ContactInfo stored in the map and the bucket, so
        // repeated lookups return the same object until the next asynchronous swap replaces these
        // containers.
        info = new ContactInfo(number);
        mMapNumberToContactInfo.put(number, info);
        mHashListContactInfo[index].addContactInfo(info);

        return info;
    }

    // djb2 hash over the last dialable characters of the number
    private int getHashKey(String mNumber) {
        // At most 6 dialable characters are hashed, from the end of the number, and separators are
        // skipped, so "555-1234" and "5551234" land in the same bucket. 5381*33^6 is about 6.9e12,
        // so the long never overflows and the result stays in 0..100.
        long hash = 5381;
        int length = 0;
        int MAX_LENGTH = 6;

        for (int i = mNumber.length() - 1; i >= 0 && length < MAX_LENGTH; i--) {
            char c = mNumber.charAt(i);
            if (PhoneNumberUtils.isDialable(c)) {
                hash = ((hash << 5) + hash) + c;
                length++;
            }
        }
        return (int) (hash % HASH_SIZE);
    }

    public static synchronized ContactManager instance() {
        if (sInstance == null) {
            sInstance = new ContactManager();
        }
        return sInstance;
    }

    /**
     * One hash bucket, whose list is created by the first addContactInfo.
     */
    protected static final class ListContactInfo {
        private ArrayList<ContactInfo> mContacts;

        public final void addContactInfo(ContactInfo info) {
            if (mContacts == null) {
                mContacts = new ArrayList<ContactInfo>();
            }
            mContacts.add(info);
        }

        public final ContactInfo findContactInfo(String number) {
            if (mContacts != null) {
                for (ContactInfo info : mContacts) {
                    // The first contact in insertion order whose hasNumber matches is returned.
                    if (info.hasNumber(number)) {
                        return info;
                    }
                }
            }
            return null;
        }
    }

}
