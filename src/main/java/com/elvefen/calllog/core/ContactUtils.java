/*
 * Reads the Android contacts provider through the application context's ContentResolver and turns
 * its rows into small holder objects. These cover a contact's phone numbers and group ids, contact
 * and group names, every group with its phone summary, and lists for the whole address book.
 * BuildContactInfo chains two lookups: GetContactForNumber matches a call log number to contact
 * ids, then a second query collects the groups of those contacts. Each query method owns its
 * cursor and closes it in finally. Any exception goes to ExceptionHandling, so callers get an
 * empty list, a default value or null instead of an exception.
 */
package com.elvefen.calllog.core;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.core.ContactManager.ContactInfo;
import com.elvefen.calllog.core.LogManager.CallLogInfo;
import com.elvefen.calllog.core.rules.BaseRule.ExtCallInfo;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.ArrayList;
import java.util.List;

public class ContactUtils
{
  /**
   * Collects the phone numbers and group row ids stored as Data rows of one contact. The contact
   * id is concatenated into the selection, while the two mime types are bound as arguments, so one
   * query returns only phone and group membership rows.
   */
  public static ContactPhoneGroupInfo GetContactInfo(int contactId)
  {
    Context ctx = CallLogApplication.getAppContext();
    ContactPhoneGroupInfo info = new ContactPhoneGroupInfo();
    info.mContactId = contactId;
    info.mPhones = new ArrayList<String>();
    info.mGroups = new ArrayList<Integer>();
    
    Uri uri = ContactsContract.Data.CONTENT_URI;
    Cursor cursor_contacts = null;
    
    try 
    {
      cursor_contacts = ctx.getContentResolver()
                                .query(uri, 
                                        new String[] {Data.MIMETYPE, Phone.NUMBER, GroupMembership.GROUP_ROW_ID }, 
                                        Data.CONTACT_ID + " = " + contactId + " AND " + Data.MIMETYPE + " IN (?,?)", 
                                        new String[] { Phone.CONTENT_ITEM_TYPE, GroupMembership.CONTENT_ITEM_TYPE }, 
                                        null);
      
      // Both value columns are requested in one projection, but each row fills only the column of
      // its own mime type, which is why the loop checks MIMETYPE before choosing which column to
      // read.
      int mimeColIdx = cursor_contacts.getColumnIndex(Data.MIMETYPE);
      int numberColIdx = cursor_contacts.getColumnIndex(Phone.NUMBER);
      int groupColIdx = cursor_contacts.getColumnIndex(GroupMembership.GROUP_ROW_ID);
      
      String mimetype;
      while (cursor_contacts.moveToNext()) 
      {
        mimetype = cursor_contacts.getString(mimeColIdx);
        if(Phone.CONTENT_ITEM_TYPE.equals(mimetype))
        {
          final String number = cursor_contacts.getString(numberColIdx);
          // Phone rows with a null number are skipped; group ids are added in the order they
          // arrive, with no removal of duplicates.
          if(number != null)
            info.mPhones.add(number);
        }
        else if(GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype))
        {
          final int groupId = cursor_contacts.getInt(groupColIdx);
          info.mGroups.add(groupId);
        }
      }
    }
    catch (Exception ex) 
    {
      // On failure the phones and groups read so far stay in the result, so callers can receive a
      // partly filled object rather than an exception.
      ExceptionHandling.handleException(ex);
    }
    finally
    {
      if(cursor_contacts != null)
      {
        cursor_contacts.close();
        cursor_contacts = null;
      }
    }
    
    return info;
  }
  
  /**
   * Appending the id to Contacts.CONTENT_URI addresses a single contact row; null is returned when
   * that row is absent, the column is missing or the query fails.
   */
  public static String GetContactName(int contactId)
  {
    Context ctx = CallLogApplication.getAppContext();
    Cursor cursor = null;
    try 
    {
      Uri uriContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId));
      
      cursor = ctx.getContentResolver()
                                  .query(uriContact, 
                                          new String[] {Contacts.DISPLAY_NAME }, 
                                          null, 
                                          null, 
                                          null);
      if(!cursor.moveToFirst())
        return null;
      
      int colIdx = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
      
      if(colIdx >= 0)
        return cursor.getString(colIdx);
      
    } catch (Exception ex) {
      ExceptionHandling.handleException(ex);
    }
    finally
    {
      if(cursor != null)
        cursor.close();
    }
    
    return null;
  }
  
  /**
   * Same shape as GetContactName but against Groups; the projection is null, so all columns are
   * loaded and TITLE is looked up by name.
   */
  public static String GetGroupName(int groupId)
  {
    Context ctx = CallLogApplication.getAppContext();
    Cursor cursor = null;
    try 
    {
      Uri uriContact = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, String.valueOf(groupId));
      
      cursor = ctx.getContentResolver()
                                  .query(uriContact, 
                                          null, 
                                          null, 
                                          null, 
                                          null);
      if(!cursor.moveToFirst())
        return null;
      
      int colIdx = cursor.getColumnIndex(ContactsContract.Groups.TITLE);
      
      if(colIdx >= 0)
        return cursor.getString(colIdx);
      
    } catch (Exception ex) {
      ExceptionHandling.handleException(ex);
    }
    finally
    {
      if(cursor != null)
        cursor.close();
    }
    
    return null;
  }
  
  /**
   * Plain holder filled by GetContactInfo, which creates both lists, so they are never null in its
   * result even when nothing matched.
   */
  public final static class ContactPhoneGroupInfo
  {
    public int mContactId;
    public ArrayList<String> mPhones;
    public ArrayList<Integer> mGroups;
  }
  

  /**
   * Wraps a call log entry with the ids of contacts whose number matches it and the distinct
   * groups of those contacts. For example, a number matching contacts 5 and 9 yields the selection
   * CONTACT_ID IN (5,9,-1), combined with the group membership mime type.
   */
  public static ExtCallInfo BuildContactInfo(CallLogInfo logInfo)
  {
    Context ctx = CallLogApplication.getAppContext();
    ExtCallInfo callInfo = new ExtCallInfo();
    callInfo.mCallLogInfo = logInfo;
    callInfo.mContacts = GetContactForNumber(logInfo.mNumber);
    callInfo.mGroups = new ArrayList<Integer>();

    // An unmatched number returns here with both lists empty and no second query.
    if(callInfo.mContacts.size() == 0)
      return callInfo;
    
    // trailing -1 closes the list after the last comma
    StringBuilder strBuilder = new StringBuilder();
    strBuilder.append(RawContacts.CONTACT_ID);
    strBuilder.append(" IN (");
    
    // The ids are ints read from the provider, so they are written straight into the SQL text
    // without quoting.
    for(int id : callInfo.mContacts)
    {
      strBuilder.append(id);
      strBuilder.append(",");
    }
    strBuilder.append(-1);
    strBuilder.append(")");

    Cursor cursor_groups = null;
    try 
    { 
      cursor_groups = ctx.getContentResolver()
                                .query(ContactsContract.Data.CONTENT_URI, 
                                        new String[] { GroupMembership.GROUP_ROW_ID }, 
                                        strBuilder.toString() + " AND " + Data.MIMETYPE + " = ?", 
                                        new String[] { GroupMembership.CONTENT_ITEM_TYPE }, 
                                        null);
      
      int groupColIdx = cursor_groups.getColumnIndex(GroupMembership.GROUP_ROW_ID);
      int groupId;
      while (cursor_groups.moveToNext()) 
      {
        groupId = cursor_groups.getInt(groupColIdx);
        // Two matched contacts sharing a group give that group id once, since contains is checked
        // before each add.
        if(!callInfo.mGroups.contains(groupId))
          callInfo.mGroups.add(groupId);
      }
      
    }
    catch (Exception ex) 
    {
      ExceptionHandling.handleException(ex);
    }
    finally
    {
      if(cursor_groups != null)
      {
        cursor_groups.close();
        cursor_groups = null;
      }
    }
    
    return callInfo;
  }

  /**
   * Describes one contact group; the main constructor turns null strings into empty ones, so the
   * name and account fields are never null after construction.
   */
  public static class GroupInfo
  {
    /**
     * Copies field by field through the main constructor; the String fields refer to the same
     * immutable objects as the source.
     */
    public GroupInfo(GroupInfo rhs)
    {
      this(rhs.mId, rhs.mName, rhs.mAccountName, rhs.mAccountType, rhs.mNoPhones);
    }
    
    public GroupInfo(int id, String name, String accountName, String accountType, int noPhoneNumbers)
    { 
      mId = id; 
      mName = name == null ? "" :  name;
      mAccountName = accountName == null ? "" : accountName;
      mAccountType = accountType == null ? "" :  accountType; 
      mNoPhones = noPhoneNumbers; 
    }

    public int mId;
    public String mName;
    public String mAccountName;
    public String mAccountType;
    /**
     * Count of group members that have a phone number, taken from Groups.SUMMARY_WITH_PHONES.
     */
    public int mNoPhones;
  }
  
  /**
   * Lists every group from the summary URI, which, unlike Groups.CONTENT_URI, exposes
   * SUMMARY_WITH_PHONES; the order is whatever the provider returns, since no sort is given.
   */
  public static List<GroupInfo> GetAllGroupInfo()
  {
    Context ctx = CallLogApplication.getAppContext();
    List<GroupInfo> groups = new ArrayList<GroupInfo>();

    Cursor cursor_groups = null;
    try 
    {
      cursor_groups = ctx.getContentResolver()
                                .query(ContactsContract.Groups.CONTENT_SUMMARY_URI, 
                                        new String[] { Groups._ID, Groups.TITLE, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.SUMMARY_WITH_PHONES }, 
                                        null, 
                                        null, 
                                        null);
      
      int titleColIdx = cursor_groups.getColumnIndex(Groups.TITLE);
      int groupIdColIdx = cursor_groups.getColumnIndex(Groups._ID);
      int groupAccountNameColIdx = cursor_groups.getColumnIndex(Groups.ACCOUNT_NAME);
      int groupAccountTypeColIdx = cursor_groups.getColumnIndex(Groups.ACCOUNT_TYPE);
      int noPhonesColIdx = cursor_groups.getColumnIndex(Groups.SUMMARY_WITH_PHONES);
      
      GroupInfo curGroup;
      while (cursor_groups.moveToNext()) 
      {
        curGroup = new GroupInfo(
                cursor_groups.getInt(groupIdColIdx), 
                cursor_groups.getString(titleColIdx),
                cursor_groups.getString(groupAccountNameColIdx),
                cursor_groups.getString(groupAccountTypeColIdx),
                cursor_groups.getInt(noPhonesColIdx));
        
        groups.add(curGroup);
      }
    }
    catch (Exception ex) 
    {
      ExceptionHandling.handleException(ex);
    }
    finally
    {
      if(cursor_groups != null)
      {
        cursor_groups.close();
        cursor_groups = null;
      }
    }
    
    return groups;
  }
  
  /**
   * Uses PhoneLookup, so the provider's own number matching decides equality; Uri.encode keeps
   * characters such as '#' or '/' from altering the path. Duplicate ids are dropped, and a failure
   * or no match gives an empty list, never null.
   */
  public static List<Integer> GetContactForNumber(String phoneNumber)
  {
    final Context ctx = CallLogApplication.getAppContext();
    Cursor cursor_contact = null;
    ArrayList<Integer> list_contacts = new ArrayList<Integer>();
    
    try
    {
      final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
      
      cursor_contact = ctx.getContentResolver().query(uri, new String[] {ContactsContract.PhoneLookup._ID }, null, null, null);
      final int colIdIdx = cursor_contact.getColumnIndex(ContactsContract.PhoneLookup._ID);
      
      while(cursor_contact.moveToNext())
      {
        int contactId = cursor_contact.getInt(colIdIdx);
        if(!list_contacts.contains(contactId))
          list_contacts.add(contactId);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandling.handleException(ex);
    } 
    finally
    {
      if(cursor_contact != null)
      {
        cursor_contact.close(); 
        cursor_contact = null;
      }
    }
    
    return list_contacts;
  }
  
  /**
   * Sorting the column in descending order puts the largest value in the first row, so reading
   * only that row gives the maximum; for example, values 3, 17 and 8 return 17. An empty result, a
   * null cursor or a failure returns defIfNotFound unchanged.
   */
  public static long GetMaxForColumn(Uri uri, final String colName, long defIfNotFound)
  {
    final Context ctx = CallLogApplication.getAppContext();
    Cursor cursor_max = null;
    
    try
    {
      cursor_max = ctx.getContentResolver()
                                .query(uri, 
                                        new String[] { colName }, 
                                        null, 
                                        null, 
                                        colName + " DESC");
      
      if(cursor_max == null)
        return defIfNotFound;
      
      final int colIdx = cursor_max.getColumnIndex(colName);

      if(cursor_max.moveToNext())
      {
        // The parameter doubles as the result holder, so it changes only when at least one row
        // exists.
        defIfNotFound = cursor_max.getLong(colIdx);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandling.handleException(ex);
    } 
    finally
    {
      if(cursor_max != null)
      {
        cursor_max.close(); 
        cursor_max = null;
      }
    }
    
    return defIfNotFound;
  }

  
  /**
   * Null and exactly the three literal strings below count as private; any other value returns
   * false.
   */
  public static boolean IsPrivateNumber(String number)
  {
    if(null == number)
    {
      return true;
    }

    if (number.equals("-1") || number.equals("-2") || number.equals("-3"))
    {
      return true;
    }

    return false;
  }

  /**
   * Returns one ContactInfo per phone row, sorted by display name, so a contact with two numbers
   * appears twice with the same id and name.
   */
  public final static ArrayList<ContactInfo> GetAllPhonesInfo()
  {
    final Context ctx = CallLogApplication.getAppContext();
    final ArrayList<ContactInfo> contacts = new ArrayList<ContactManager.ContactInfo>();
    Cursor cursor = null;
    try
    {
      cursor = ctx.getContentResolver()
                .query(CommonDataKinds.Phone.CONTENT_URI, 
                    new String[] {CommonDataKinds.Phone.NUMBER, // 0
                        CommonDataKinds.Phone.CONTACT_ID, // 1
                        CommonDataKinds.Phone.DISPLAY_NAME, // 2
                        CommonDataKinds.Phone.PHOTO_ID, // 3
                    }, null, null, CommonDataKinds.Phone.DISPLAY_NAME + " asc");
      
      int columnIndexNumber = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
      int columnIndexContactId = cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID);
      int columnIndexDisplayName = cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME);
      int columnIndexPhotoId = cursor.getColumnIndex(CommonDataKinds.Phone.PHOTO_ID);
      
      while (cursor.moveToNext())
      {
        // isNull is checked first, so a row without a photo gets 0 instead of whatever getInt
        // would return for a null column.
        final ContactInfo contactInfo = new ContactInfo(
                                              cursor.getString(columnIndexNumber),
                                              cursor.getInt(columnIndexContactId),
                                              cursor.getString(columnIndexDisplayName),
                                              cursor.isNull(columnIndexPhotoId) ? 0 : cursor.getInt(columnIndexPhotoId));
        contacts.add(contactInfo);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandling.handleException(ex);
    } 
    finally     
    {
      if(cursor != null)
      {
        cursor.close();
        cursor = null;
      }
    }

    return contacts;
  }
  
  /**
   * Walks Contacts instead of phone rows, so each contact appears once in display name order,
   * including contacts without any number, since no selection is given.
   */
  public final static ArrayList<ContactInfo> GetAllContactsInfo()
  {
    final Context ctx = CallLogApplication.getAppContext();
    final ArrayList<ContactInfo> contacts = new ArrayList<ContactManager.ContactInfo>();
    Cursor cursor = null;
    try
    {
      cursor = ctx.getContentResolver().query(Contacts.CONTENT_URI, 
                new String[] {
                    Contacts._ID, // 0
                    Contacts.HAS_PHONE_NUMBER,  //1
                    Contacts.DISPLAY_NAME, //2
                    Contacts.PHOTO_ID, //3
                }, 
                null, 
                null, Contacts.DISPLAY_NAME + " asc");
      
      int columnIndexContactId = cursor.getColumnIndex(Contacts._ID);
      int columnIndexHasPhone = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
      int columnIndexDisplayName = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
      int columnIndexPhotoId = cursor.getColumnIndex(Contacts.PHOTO_ID);
      
      while (cursor.moveToNext())
      {
        final ContactInfo contactInfo = new ContactInfo(
                                              cursor.getString(columnIndexHasPhone),
                                              cursor.getInt(columnIndexContactId),
                                              cursor.getString(columnIndexDisplayName),
                                              cursor.isNull(columnIndexPhotoId) ? 0 : cursor.getInt(columnIndexPhotoId));
        contacts.add(contactInfo);
      }
    }
    catch (Exception ex)
    {
      ExceptionHandling.handleException(ex);
    } 
    finally     
    {
      if(cursor != null)
      {
        cursor.close();
        cursor = null;
      }
    }

    return contacts;
  }
}
