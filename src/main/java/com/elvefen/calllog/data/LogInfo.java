/*
 * Represents one call or message log record: mostly final fields, an original id that can be
 * replaced, and a contact lookup that is fetched lazily and cached. Each instance takes its id
 * from a static counter unless a constructor is given one explicitly; resetId restarts numbering
 * at 1. Records round-trip through data streams in a fixed field order without their id, and
 * LogInfoComparator orders them by date, contact, direction or duration.
 */
package com.elvefen.calllog.data;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.manager.ContactManager;
import com.elvefen.calllog.util.DateTimeUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Comparator;

public final class LogInfo {
	
	public static final class LogSource {
		public static final int UNKNOWN = -1;
		public static final int CALLLOG = 0;
		public static final int SMS = 1;
		public static final int SIZE = 2;
	}
	
	public static final class LogType {
		public static final int UNKNOWN = -1;
		public static final int PHONE = 0;
		public static final int VIDEOPHONE = 1;
		public static final int SMS = 2;
		public static final int MMS = 3;
		public static final int EMAIL = 4;
		
		/**
		 * ALL_TYPES has the same value (-1) as UNKNOWN, so a -1 passed around cannot tell the two
		 * apart.
		 */
		public static final int ALL_TYPES = -1;
		
		/**
		 * Only PHONE and VIDEOPHONE count; UNKNOWN and any other value fall to the default and
		 * give false.
		 */
		public static boolean isPhoneType(int type) {
			switch(type) {
			case PHONE:
			case VIDEOPHONE:
				return true;
			case SMS:
			case MMS:
			case EMAIL:
			default:
				return false;
			}
		}
		
		/**
		 * Only SMS and MMS count; EMAIL is neither a phone type nor a message type.
		 */
		public static boolean isMessageType(int type) {
			switch(type) {
			case SMS:
			case MMS:
				return true;
			case PHONE:
			case VIDEOPHONE:
			case EMAIL:
			default:
				return false;
			}
		}
	}
	
	
	public static final class LogDirection {
		public static final int UNKNOWN = -1;
		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
		public static final int MISSED = 2;
		public static final int REJECTED = 3;
		
		public static final int ALL_DIRECTIONS = -1;
	}
	
	public static final int NO_LOG_ID = 0;
	public static final int BACKUP_ORIGLOG_ID = -2;
	
	
	/**
	 * Next id to hand out; starting at 1 keeps 0 free for NO_LOG_ID.
	 */
	public static int mMaxId = 1; //reserve 0 as unset
	
	public static int incremetId() {
		// Post-increment returns the current value before raising it: after resetId, the first
		// call yields 1 and the next 2.
		return mMaxId++;
	}
	public static void resetId() {
		mMaxId = 1;
	}
	
	public static String getNumberPrivate(final String number) {
		// A null number, or one of the sentinel strings "-1", "-2", "-3", becomes the localized
		// private-number text; any other number is returned as is.
		return number == null || number.equals("-1") || number.equals("-2") || number.equals("-3") ?
				AppContext.getAppContext().getString(R.string.private_number) : number;
	}
		
	public final int mId;
	public final int mSource;
	public       int mOrigId;
	public final String mNumber;
	public final long mDate;
	public final int  mDuration;
	public final int  mDirection;
	public final int  mType;
	public final int  mDateKey;
	
	protected ContactInfo mContactInfo;
	
	public LogInfo(int source, int origId, String number, long date, int duration, int direction, int type) {
		mId = incremetId();
		mSource = source;
		mOrigId = origId;
		// Null is stored as an empty string, so writeUTF and getPrimaryName's callers never see a
		// null number.
		mNumber = number == null ? "" : number;
		mDate = date;
		mDuration = duration;
		mDirection = direction;
		mType = type;
		
		mDateKey = DateTimeUtil.getDateKey(mDate);
		mContactInfo = null;
	}
	
	/**
	 * Takes a precomputed date key instead of deriving it, which lets readFromStream keep the
	 * stored key.
	 */
	public LogInfo(int source, int origId, String number, long date, int duration, int direction, int type, int dateKey) {
		mId = incremetId();
		mSource = source;
		mOrigId = origId;
		mNumber = number == null ? "" : number;
		mDate = date;
		mDuration = duration;
		mDirection = direction;
		mType = type;
		mDateKey = dateKey;
		
		mContactInfo = null;
	}
	
	/**
	 * Uses the given id and leaves the static counter untouched.
	 */
	public LogInfo(final int id, int source, int origId, String number, long date, int duration, int direction, int type) {
		mId = id;
		mSource = source;
		mOrigId = origId;
		mNumber = number == null ? "" : number;
		mDate = date;
		mDuration = duration;
		mDirection = direction;
		mType = type;
		
		mDateKey = DateTimeUtil.getDateKey(mDate);
		mContactInfo = null;
	}
	
	public final ContactInfo getContactInfo(){
		// Fetches the contact on first use and fetches it again whenever the cached one reports
		// itself dirty.
		if(mContactInfo == null) {
			mContactInfo = ContactManager.instance().getContactInfo(mNumber);
		}
		else if(mContactInfo.isDirty()) {
			mContactInfo = ContactManager.instance().getContactInfo(mNumber);
		}
		
		return mContactInfo;
	}
	
	public final String getContactName(){
		ContactInfo contact = getContactInfo();
		// A contact id of 0 is treated as no matching contact.
		return contact.mContactId != 0 ?contact.mContactName : "";
	}
	
	public final String getPrimaryName(){
		ContactInfo contact = getContactInfo();
		// Falls back to the number when there is no contact or its name is empty, e.g. contact id
		// 5 with name "" gives the number; getSecondaryName returns the number only when this
		// returns the name.
		return (contact.mContactId != 0 && contact.mContactName.length() > 0) ? contact.mContactName : mNumber;
	}
	
	public final String getSecondaryName(){
		ContactInfo contact = getContactInfo();
		return (contact.mContactId != 0 && contact.mContactName.length() > 0) ? mNumber : "";
	}

	public final void updateOrigId(int origId) {
		mOrigId = origId;
	}
	
	public static LogInfo readFromStream(DataInputStream in) throws IOException{
		// Fields are read in exactly the order writeToStream writes them; the id is not stored, so
		// each read record gets a fresh counter id.
		return new LogInfo(in.readInt(),		//source
						in.readInt(),			//orig-id
						in.readUTF(), 			//number
						in.readLong(), 			//date
						in.readInt(),  			//duration
						in.readInt(),  			//direction
						in.readInt(),  			//type
						in.readInt());  		//datekey
	}
	
	public void writeToStream(DataOutputStream out) throws IOException{
		out.writeInt(mSource);
		out.writeInt(mOrigId);
		out.writeUTF(mNumber);
		out.writeLong(mDate);
		out.writeInt(mDuration);
		out.writeInt(mDirection);
		out.writeInt(mType);
		out.writeInt(mDateKey);
	}

	/**
	 * Comparator class for sorting log data
	 */
	public static class LogInfoComparator implements Comparator<LogInfo> {
		private int mSortBy = 0;
		/**
		 * 1 for ascending, set to -1 when sortByDesc is true; every compare result is multiplied
		 * through it.
		 */
		private int mSortVal = 1;
		
		public LogInfoComparator(int sortBy, boolean sortByDesc){
			mSortBy = sortBy;
			if(sortByDesc)
				mSortVal = -1;
		}
		
		@Override
		public int compare(LogInfo left, LogInfo right) {
			// Even codes are descending variants and pass -mSortVal: with sortByDesc false, case 0
			// compares dates with -1, so a date of 200 sorts before 100; sortByDesc true reverses
			// every case, and unknown codes return 0.
			switch(mSortBy){
			case 2: //contact desc
				return compareContact(left, right, -mSortVal);
			
			case 0: //date desc
				return compareDate(left, right, -mSortVal);
			
			case 4: //direction desc
				return compareDirection(left, right, -mSortVal);
			
			case 6: //duration desc
				return compareDuration(left, right, -mSortVal);
				
			case 3: //contact asc
				return compareContact(left, right, mSortVal);
			
			case 1: //date asc
				return compareDate(left, right, mSortVal);
			
			case 5: //direction asc
				return compareDirection(left, right, mSortVal);
			
			case 7: //duration asc
				return compareDuration(left, right, mSortVal);
			
			default:
				return 0;
			}
		}
		
		protected int compareDate(final LogInfo left, final LogInfo right, int sortVal3){
			// Returns -sortVal3 when left is earlier: with sortVal3 1, left 100 and right 200 give
			// -1, placing left first.
			return left.mDate == right.mDate ? 0 : (left.mDate <= right.mDate) ? -sortVal3 : sortVal3;
		}
		
		protected int compareContact(final LogInfo left, final LogInfo right, int sortVal3){
			// Case-sensitive String.compareTo on primary names, scaled by sortVal3; each
			// comparison may trigger contact lookups.
			return sortVal3 * left.getPrimaryName().compareTo(right.getPrimaryName());
		}
		
		protected int compareDirection(final LogInfo left, final LogInfo right, int sortVal3){
			return left.mDirection == right.mDirection ? 0 : (left.mDirection <= right.mDirection ? -sortVal3 : sortVal3);
		}
		
		protected int compareDuration(final LogInfo left, final LogInfo right, int sortVal3){
			return left.mDuration == right.mDuration ? 0 : (left.mDuration <= right.mDuration ? -sortVal3 : sortVal3);
		}

	}

}
