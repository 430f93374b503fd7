/*
 * Snapshot of one dialer search hit: the matched number plus the contact's name and photo id,
 * copied at construction.
 */
package com.elvefen.calllog.data;

public final class DialerSearchInfo {

    public final static int MIN_SEARCH_NUMBER = 3;

    public final String mNumber;
    public final String mContactName;
    public final int mPhotoId;

    public DialerSearchInfo(final String number, final ContactInfo contactInfo) {
        mNumber = number;
        mContactName = contactInfo.mContactName;
        mPhotoId = contactInfo.mPhotoId;
    }
}
