/*
 * Read-only record of one row from the auto-delete table, plus helpers that choose a display name
 * for it. Contact details come from ContactManager on first use and are fetched again whenever the
 * cached result reports itself dirty. getContactName picks the best available name, and
 * getContactSubName picks the second line to show beneath it.
 */
package com.elvefen.calllog.db;

import android.text.TextUtils;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.core.ContactManager;

public class AutoDeleteLog {
    public final int mId;
    public final int mOrigId;
    public final int mType;
    public final String mNumber;
    public final int mContactId;
    public final String mContactName;
    public final long mDateLong;
    public final int mDuration;
    public final int mDirection;
    public final String mBody;

    protected ContactManager.ContactInfo mContactInfo;

    public AutoDeleteLog(int id, int origId, int type, String number, int contactId, String contactName, long date, int duration, int direction, String body) {
        // prepare input
        mId = id;
        mOrigId = origId;
        mType = type;
        // A null number becomes the empty string, which keeps the NOT NULL number column satisfied
        // and lets the later equals comparison run.
        mNumber = number != null ? number : "";
        mContactId = contactId;
        mContactName = contactName;
        mDateLong = date;
        mDuration = duration;
        mDirection = direction;
        mBody = body;

        // contact information is loaded lazily
        mContactInfo = null;
    }

    public ContactManager.ContactInfo getContactInfo() {
        if (mContactInfo == null) {
            mContactInfo = ContactManager.instance().getContactInfo(mNumber);
        }

        // A cached lookup flagged dirty is replaced by a fresh one, so a stale result is never
        // returned.
        if (mContactInfo.isDirty()) {
            mContactInfo = ContactManager.instance().getContactInfo(mNumber);
        }

        return mContactInfo;
    }

    public String getContactName() {
        String result;
        ContactManager.ContactInfo contactInfo = getContactInfo();
        // Priority is a resolved contact with a non-zero id and a name, then the stored name, then
        // the number; e.g. no matching contact and a null stored name gives the number itself.
        if (contactInfo != null && contactInfo.mContactId != 0 && !TextUtils.isEmpty(contactInfo.mContactName)) {
            // use real contact name
            result = contactInfo.mContactName;
        } else if (!TextUtils.isEmpty(mContactName)) {
            // use fallback
            result = mContactName;
        } else {
            // use the number
            result = mNumber;
        }
        return result;
    }

    public String getContactSubName() {
        String result;
        String displayName = getContactName();
        // Equality with the number means no name was found, so the unknown label is shown instead
        // of repeating the number.
        if (displayName.equals(mNumber)) {
            // number is the main name give a hint that this is an unknown number.
            result = CallLogApplication.getAppResources().getString(R.string.contact_unknown);
        } else {
            // display the number
            result = mNumber;
        }

        return result;
    }
}
