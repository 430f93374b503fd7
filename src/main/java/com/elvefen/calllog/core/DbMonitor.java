/*
 * Watches contacts, groups, the call log, SMS and an extra log URI through ContentObservers, and
 * tells registered callbacks which kinds of data changed as DataChange bit flags. The observers
 * and the delay Handler both use the main looper, so onChange, onDataChanged and handleMessage all
 * run on one thread and share mCurMessage. A change posts one delayed message, and later changes
 * OR their flags into it until it fires. handleMessage then gives each callback the overlap
 * between its registered mask and the collected flags.
 */
package com.elvefen.calllog.core;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.elvefen.calllog.activity.CallLogApplication;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.HashMap;
import java.util.Map;

public class DbMonitor
{
  static final String sLock = "Lock.Message";
  static DbMonitor sInstance;
  private Handler mHandler;
  private Message mCurMessage = null;

  /**
   * Lazily creates the single instance; synchronized so that two threads calling it first cannot
   * build two monitors, each with its own Handler.
   */
  public static synchronized DbMonitor instance()
  {
    if(sInstance == null)
    {
      sInstance = new DbMonitor();
    }
    
    return sInstance;
  }
  /*
   * Const
   */
  public final static class DataChange
  {
    public final static int DATA_CHANGE_NONE = 0;
    /**
     * All bits set, so a callback registered with this mask matches every flag.
     */
    public final static int DATA_CHANGE_ALL = -1;
    
    /**
     * The flags are distinct powers of two, so they can be ORed into one mask and tested with AND.
     */
    public final static int CONTACT_CHANGE = 0x1;
    public final static int LOG_CHANGE = 0x2;
    public final static int HISTORY_CHANGE = 0x4;
    public final static int GROUP_CHANGE = 0x8;
    public final static int SMS_CONTENT_CHANGE = 0x10;
    public final static int MMS_CONTENT_CHANGE = 0x20;
  }
  
  public static interface DataChangeCallback
  {
    void onDataChange(int dataChanged);
  }
  
  /**
   * Delay in milliseconds between the first change and delivery to callbacks.
   */
  public final int DELAY_CHECK = 1000;
  /*
   *  Obs
   */
  private ContentObserver mObserverHistoryLog;
  private ContentObserver mObserverLog;
  private ContentObserver mObserverContact;
  private ContentObserver mObserverGroups;
  private ContentObserver mObserverSMS;
  private ContentObserver mObserverInbox;
  
  /**
   * Maps each callback to the flag mask it wants; registering the same callback again replaces its
   * mask.
   */
  HashMap<DataChangeCallback, Integer> mMapObservers;

  protected DbMonitor()
  {
    mMapObservers = new HashMap<DbMonitor.DataChangeCallback, Integer>();
    mHandler = new Handler(CallLogApplication.getAppContext().getMainLooper());
  }
  
  /**
   * mObserverContact serves as the marker for the registered state, so a second call returns false
   * without registering the observers twice.
   */
  public boolean startListening()
  {
    if(mObserverContact != null)
    {
      return false;
    }
    
    registerContentObservers();

    return true;
  }
  
  public boolean stopListening()
  {
    if(mObserverContact == null)
    {
      return false;
    }
    
    unregisterContentObservers();
    
    return true;
  }
  
  public void registerObserver(DataChangeCallback obs, int target)
  {
    mMapObservers.put(obs, target);
  }
  
  public boolean unregisterObserver(DataChangeCallback obs)
  {
    return mMapObservers.remove(obs) != null;
  }

  // Changes arriving within DELAY_CHECK are merged into one pending message
  protected void onDataChanged(int whichData)
  {
    if(mCurMessage != null)
    {
      // Example: CONTACT_CHANGE followed by LOG_CHANGE before delivery leaves what at 0x3, and a
      // callback registered for LOG_CHANGE | GROUP_CHANGE (0xA) is later given 0x2 only.
      mCurMessage.what |= whichData;
    }
    else 
    {
      // Obtaining the message with a Runnable makes the Handler run that Runnable when the message
      // is due, which in turn calls handleMessage.
      mCurMessage = Message.obtain(mHandler, new Runnable() {
        @Override
        public void run()
        {
          handleMessage(); 
        }
      } );
      mCurMessage.what = whichData;
      mHandler.sendMessageDelayed(mCurMessage, DELAY_CHECK);
    }
  }

  public boolean handleMessage()
  {
    if(mCurMessage != null)
    {
      int dataChanged = mCurMessage.what;
      // Cleared before the callbacks run, so a change raised during delivery starts a new delayed
      // message instead of joining this one.
      mCurMessage = null;
      
      for(Map.Entry<DataChangeCallback, Integer> entry : mMapObservers.entrySet())
      {
        try
        {
          // Callbacks whose mask shares no bit with the changes are skipped; an exception from one
          // callback is reported and does not stop the others.
          if((entry.getValue() & dataChanged) != 0)
          {
            entry.getKey().onDataChange(entry.getValue() & dataChanged);
          }
        }
        catch (Exception ex)
        {
          ExceptionHandling.handleException(ex);
        }
      }
    }
    return true;
  }
  
  protected void registerContentObservers()
  {
    final ContentResolver resolver = CallLogApplication.getAppContext().getContentResolver();
    
    // Each observer is built with mHandler, so its onChange is delivered on the main thread like
    // the rest of this class.
    mObserverContact = new ContentObserver(mHandler)
    {
        @Override
        public void onChange(boolean selfChange)
        {
          super.onChange(selfChange);

          onDataChanged(DataChange.CONTACT_CHANGE);
        }
    };  

    mObserverHistoryLog = new ContentObserver(mHandler)
    {
        @Override
        public void onChange(boolean selfChange)
        {
          super.onChange(selfChange);

          onDataChanged(DataChange.HISTORY_CHANGE);
        }
    };  
    
    mObserverLog = new ContentObserver(mHandler)
    {
        @Override
        public void onChange(boolean selfChange)
        {
          super.onChange(selfChange);

          onDataChanged(DataChange.LOG_CHANGE);
        }
    };
    
    mObserverGroups = new ContentObserver(mHandler)
    {
        @Override
        public void onChange(boolean selfChange)
        {
          super.onChange(selfChange);

          onDataChanged(DataChange.GROUP_CHANGE);
        }
    };
    
    // The inbox and conversation observers report the same SMS flag, so changes seen by both
    // within the delay reach callbacks as one flag.
    mObserverInbox = new ContentObserver(mHandler)
    {
      @Override
      public void onChange(boolean selfChange)
      {
        super.onChange(selfChange);

        onDataChanged(DataChange.SMS_CONTENT_CHANGE);
      }
    };
    
    mObserverSMS = new ContentObserver(mHandler)
    {
      @Override
      public void onChange(boolean selfChange)
      {
        super.onChange(selfChange);

        onDataChanged(DataChange.SMS_CONTENT_CHANGE);
        
      }
    };    
    
    // Only the two SMS URIs are registered with notifyForDescendants true; the other URIs report
    // changes to themselves only.
    resolver.registerContentObserver(Uri.parse("content://logs/historys"), false, mObserverHistoryLog); 

    resolver.registerContentObserver(Uri.parse("content://mms-sms/conversations"), true, mObserverSMS);
    resolver.registerContentObserver(Uri.parse("content://sms/"), true, mObserverInbox);
    resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, false, mObserverLog);
    resolver.registerContentObserver(android.provider.ContactsContract.Contacts.CONTENT_URI, false, mObserverContact);
    resolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, false, mObserverGroups);
  }

  protected void unregisterContentObservers()
  {
    final ContentResolver resolver = CallLogApplication.getAppContext().getContentResolver();

    if(mObserverHistoryLog != null)
      resolver.unregisterContentObserver(mObserverHistoryLog);
    
    if(mObserverLog != null)
      resolver.unregisterContentObserver(mObserverLog);
    
    if(mObserverContact != null)
      resolver.unregisterContentObserver(mObserverContact);
    
    if(mObserverGroups != null)
      resolver.unregisterContentObserver(mObserverGroups);
    
    if(mObserverInbox != null)
      resolver.unregisterContentObserver(mObserverInbox);
    
    if(mObserverSMS != null)
      resolver.unregisterContentObserver(mObserverSMS);
    
    // Nulling the fields, mObserverContact in particular, lets startListening register the
    // observers again later.
    mObserverHistoryLog = null;
    mObserverLog = null;
    mObserverContact = null;
    mObserverGroups = null;
    mObserverSMS = null;
    mObserverInbox = null;
  }
}
