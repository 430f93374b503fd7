/*
 * Holds one contact's identity (id, raw id, name, photo, star and usage count), its phone numbers
 * and precomputed name tokens used for search. The one-argument constructor builds a placeholder
 * for a number with no contact. The full constructor fills the contact data and builds lowercase
 * name tokens plus their keypad-digit forms. addNumber merges further numbers, choosing the
 * primary by the primary flag. hasNumber, getNumberType and the match methods then look at the
 * primary number first and the other numbers after it. getKey gives the string identity that log
 * entries are grouped by.
 */
package com.elvefen.calllog.data;

import android.annotation.SuppressLint;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ExceptionHandling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

@SuppressLint("DefaultLocale")
public final class ContactInfo implements Serializable {

    /**
     * An id of 0 makes getKey fall back to the primary number.
     */
    public final static int NO_CONTACT_ID = 0;
    public final static int NO_RAWCONTACT_ID = -1;
    public final static int NO_PHOTO_ID = 0;

    public final int mContactId;
    public final int mRawContactId;
    public final String mContactName;
    public final int mPhotoId;
    /**
     * Uppercased first character when the name starts with a letter, else char 0; for example
     * "anna" gives 'A' and "1st" gives 0.
     */
    public final char mSearchLetter;

    public NumberInfo mPrimaryNumber;

    public ArrayList<NumberInfo> mOtherNumbers;

    public boolean mIsStared;

    protected boolean mHasPrimary;

    /**
     * Lowercase words of the name split on single spaces. They stay null in the placeholder
     * constructor, so both match methods then skip name matching.
     */
    private String[] mTokenContactName;
    private String[] mTokenDialerName;

    /**
     * Starts false and is set only by setDirty; nothing here clears it.
     */
    private boolean mDirty;

    public int mTimesContacted;

    public ContactInfo(final String number) {
        mTimesContacted = 0;
        mDirty = false;

        // Type -1 equals NumberInfo.NO_PHONE_TYPE, so getTypeLabel returns the custom label for
        // it.
        mPrimaryNumber = new NumberInfo(number, -1);
        mContactId = NO_CONTACT_ID;
        mContactName = "";
        mPhotoId = NO_PHOTO_ID;
        mRawContactId = NO_RAWCONTACT_ID;
        mSearchLetter = 0;
    }

    public ContactInfo(final String number, final int contactId, final String contactName,
            final int photoId, final int rawContactId, final int type, final boolean stared, final boolean primary, final int times_contacted) {
        mTimesContacted = 0;
        mDirty = false;

        mPrimaryNumber = new NumberInfo(number, type);
        mContactId = contactId;
        mContactName = contactName == null ? "" : contactName;
        mSearchLetter = mContactName.length() > 0 && Character.isLetter(mContactName.charAt(0)) ? mContactName.toUpperCase().charAt(0) : 0;
        mPhotoId = photoId;
        mRawContactId = rawContactId;
        mIsStared = stared;
        mHasPrimary = primary;
        mTimesContacted = times_contacted;
        // Example: "Anna Maria" gives the tokens "anna" and "maria", whose keypad forms are "2662"
        // and "62742".
        mTokenContactName = mContactName.toLowerCase().split(" ");
        if (mTokenContactName != null) {
            mTokenDialerName = new String[mTokenContactName.length];
            for (int n = 0; n < mTokenContactName.length; n++) {
                mTokenDialerName[n] = PhoneNumberUtils.convertKeypadLettersToDigits(mTokenContactName[n]);
            }
        }
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty() {
        mDirty = true;
    }

    public final String getKey() {
        // Example: contact id 42 gives "Id_42"; id 0 gives the primary number itself.
        return ContactInfo.getKey(mContactId, mPrimaryNumber.mNumber);
    }

    public static String getKey(final long id, final String fallbackNumber) {
        return id != 0 ? "Id_" + String.valueOf(id) : fallbackNumber;
    }

    private void addOtherNumber(final NumberInfo number) {
        // Created lazily; hasMultipleNumbers treats null and empty alike.
        if (mOtherNumbers == null) {
            mOtherNumbers = new ArrayList<ContactInfo.NumberInfo>();
        }
        mOtherNumbers.add(number);
    }

    public void addNumber(String number, final int type, final boolean stared, final boolean primary) {
        if (number == null) number = "";

        // Separators are stripped so that "555-1234" is stored and compared as "5551234".
        number = PhoneNumberUtils.stripSeparators(number);
        if (stared) {
            mIsStared = true;
        }

        // A primary number replaces the current primary unless PhoneNumberUtils.compare finds them
        // equal; the old primary moves to the other numbers.
        if (primary) {
            mHasPrimary = true;

            if (!PhoneNumberUtils.compare(AppContext.getAppContext(), mPrimaryNumber.mNumber, number)) {
                addOtherNumber(mPrimaryNumber);
                mPrimaryNumber = new NumberInfo(number, type);
            }
        } else if (mHasPrimary) { // not primary
            // Once a primary is known, non-primary numbers are only added to the others, and only
            // if they match no stored number.
            if (!hasNumber(number)) {
                addOtherNumber(new NumberInfo(number, type));
            }
        } else { // not primary, no primary number found
            // With no primary seen yet, each differing number displaces the current one. So the
            // last number added becomes primary: adding A, then B, leaves B primary and A among
            // the others.
            if (!PhoneNumberUtils.compare(AppContext.getAppContext(), mPrimaryNumber.mNumber, number)) {
                addOtherNumber(mPrimaryNumber);
                mPrimaryNumber = new NumberInfo(number, type);
            }
        }
    }

    public final boolean hasNumber(final String number) {
        // A null number matches nothing and returns false.
        if (number != null) {
            if (PhoneNumberUtils.compare(AppContext.getAppContext(), mPrimaryNumber.mNumber, number)) {
                return true;
            }

            if (mOtherNumbers != null) {
                for (final NumberInfo n : mOtherNumbers) {
                    if (PhoneNumberUtils.compare(AppContext.getAppContext(), n.mNumber, number)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public final boolean hasMultipleNumbers() {
        return mOtherNumbers != null && mOtherNumbers.size() > 0;
    }

    public final int getNumberType(final String number) {
        // Null or empty input returns -1. Otherwise it returns the type of the first matching
        // number, checking the primary first.
        if (!TextUtils.isEmpty(number)) {
            if (PhoneNumberUtils.compare(AppContext.getAppContext(), mPrimaryNumber.mNumber, number)) {
                return mPrimaryNumber.mType;
            }

            if (mOtherNumbers != null) {
                for (final NumberInfo n : mOtherNumbers) {
                    if (PhoneNumberUtils.compare(AppContext.getAppContext(), n.mNumber, number)) {
                        return n.mType;
                    }
                }
            }
        }

        return -1;
    }

    public boolean machDialer(final String combFilter, final ArrayList<String> result) {
        boolean found = false;
        // The result list is cleared, then filled with the numbers to show for this contact.
        result.clear();

        if (mTokenDialerName != null) {
            for (final String num : mTokenDialerName) {
                // A name match on any token's keypad form adds the primary number once.
                if (num.startsWith(combFilter)) {
                    result.add(mPrimaryNumber.mNumber);
                    found = true;
                    break;
                }
            }
        }

        // Number matching needs a filter of three or more digits. The primary is checked only when
        // no name matched, but every other number containing the filter is added.
        if (combFilter.length() >= 3) {
            if (!found) {
                if (mPrimaryNumber.mNumber.contains(combFilter)) {
                    result.add(mPrimaryNumber.mNumber);
                    found = true;
                }
            }

            if (mOtherNumbers != null) {
                for (final NumberInfo num2 : mOtherNumbers) {
                    if (num2.mNumber.contains(combFilter)) {
                        result.add(num2.mNumber);
                        found = true;
                    }
                }
            }
        }

        return found;
    }

    public boolean machSearch(final String combFilter) {
        boolean found = false;

        if (mTokenContactName != null) {
            for (final String name : mTokenContactName) {
                // Tokens are lowercase, so an uppercase filter never matches a name; it returns at
                // the first name or number hit and has no minimum length.
                if (name.startsWith(combFilter)) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            if (mPrimaryNumber.mNumber.contains(combFilter)) {
                found = true;
            }
            if (!found && mOtherNumbers != null) {
                for (final NumberInfo num : mOtherNumbers) {
                    if (num.mNumber.contains(combFilter)) {
                        found = true;
                        break;
                    }
                }
            }
        }

        return found;
    }

    public static class ContactInfoComparatorFrequently implements Comparator<ContactInfo> {

        @Override
        public int compare(final ContactInfo object1, final ContactInfo object2) {
            // Descending order, so the most contacted come first.
            return object1.mTimesContacted > object2.mTimesContacted ? -1 : object1.mTimesContacted == object2.mTimesContacted ? 0 : 1;
        }
    }

    public static class ContactInfoComparatorName implements Comparator<ContactInfo> {

        @Override
        public int compare(final ContactInfo object1, final ContactInfo object2) {
            // Case-insensitive name order; placeholder contacts with "" sort first.
            return object1.mContactName.compareToIgnoreCase(object2.mContactName);
        }
    }

    public static class NumberInfo implements Serializable {

        public static final int NO_PHONE_TYPE = -1;

        public String mNumber;
        public int mType;

        public NumberInfo(final String number, final int type) {
            // A null number is stored as "".
            mNumber = number != null ? PhoneNumberUtils.stripSeparators(number) : "";
            mType = type;
        }

        public final String getTypeLabel() {
            // Falls back to the custom label when the type is -1, when the platform returns an
            // empty label, or when a lookup exception is handled.
            String ret = AppContext.getResString(R.string.phone_type_custom);

            try {
                if (mType != NO_PHONE_TYPE) {
                    final String x = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                            AppContext.getAppResources(), mType, ret);
                    if (!TextUtils.isEmpty(x)) {
                        ret = x;
                    }
                }
            } catch (final Exception ex) {
                ExceptionHandling.handleException(ex);
            }

            return ret;
        }
    }
}
