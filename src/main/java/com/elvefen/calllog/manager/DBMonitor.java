package com.elvefen.calllog.manager;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.util.DeviceInfo;
import com.elvefen.calllog.util.ExceptionHandling;

import java.util.HashMap;
import java.util.Map;

//------------------------------------------------------------------------
/**
 * The monitor of several databases in the system.
 *
 */
public final class DBMonitor
{
    //
    // Data type monitored
    //
    public static final class DataChange
    {
        //
        // Data type mask
        //
        public static final int DATA_CHANGE_NONE = 0;
        /**
         * Flags are single bits so several can be OR-ed into one mask.
         */
        public static final int CONTACT_CHANGE = 1 << 0;
        public static final int CALLLOG_CHANGE = 1 << 1;
        public static final int HISTORY_CHANGE = 1 << 2;
        public static final int SMS_CONTENT_CHANGE = 1 << 3;
        public static final int MMS_CONTENT_CHANGE = 1 << 4;
        public static final int DATA_CHANGE_ALL = ~0;
    }

	//
	// Data change callback
	//
	public static interface DataChangeCallback
	{
		/**
		 * The call back of data change events notification.
		 * 
		 * @param whichData The mask of data changed
		 */
	    public void onDataChange(int whichData);
	}

	//
	// Handler, message lock and message record to adjust call rate.
	//
	private final Handler mHandler;
    static final String sLock = "Lock.Message";
	private Message mCurMessage = null;
	/**
	 * Coalescing window in milliseconds used by onDataChanged.
	 */
	public final int DELAY_CHECK = 1000;
	
	//
	// Observers and map them to corresponding data
	//
	private ContentObserver mObserverContact;
	private ContentObserver mObserverCallLog;
    private ContentObserver mObserverHistoryLog;
    private ContentObserver mObserverSMS;
	
    //
    // Map of call backs from registered consumers
    //
	final HashMap<DataChangeCallback, Integer> mMapObservers;
	
	//
	// The Singleton
	//
	static DBMonitor sInstance;
	
	//
	// Disable constructor
	//
	protected DBMonitor()
	{
		// Create the map
		mMapObservers = new HashMap<>();

		// Config handler
        mHandler = new Handler(AppContext.getAppContext().getMainLooper());			
	}
	
	/********************************************************
	 * 
	 * Publics 
	 *
	 ********************************************************/
    // -------------------------------------------------------------
	/**
     * Start listening observers.
	 */
	public boolean startListening()
	{
		// Check current state
		if (mObserverContact != null)
		{
			// mObserverContact is always registered while listening, so it serves as the started
			// flag. A second start does nothing.
			return false;
		}
		
		// Register content observers
		registerContentObservers();
		return true;
	}
	
	
    // -------------------------------------------------------------
    /**
     * Stop listening observers.
     */
    public boolean stopListening()
    {
        // Check current state
        if (mObserverContact == null)
        {
            // Not listening, so there is nothing to unregister.
            return false;
        }
        
        // Unregister content observers
        unregisterContentObservers();
        return true;
    }
    
	
	// -------------------------------------------------------------
	/**
	 * Register data observer with its target data type.
	 * 
	 * @param obs Call backs notifies data change
	 * @param whichData Data type required to monitor
	 */
	public void registerObserver(DataChangeCallback obs, int whichData)
	{
		// Put into collection
		synchronized (mMapObservers)
		{
		    mMapObservers.put(obs, whichData);
		}
	}

    // -------------------------------------------------------------
    /**
     * Unregister data observer.
     * 
     * @param obs Call backs notifies data change
     */
   public boolean unregisterObserver(DataChangeCallback obs)
   {
       // Remove from collection
       synchronized (mMapObservers)
       {
           return (mMapObservers.remove(obs) != null);
       }
   }
	
	// -------------------------------------------------------------
	/**
	 * Invoked when data changed, which will notify the registered data
	 * observers about the change.
	 * 
	 * @param whichData The type of data changed
	 */
	protected void onDataChanged(int whichData)
	{
		// Update flag of message sent
		if (mCurMessage != null)
		{
		    // Changes arriving before the pending message runs are OR-ed into it, so they produce
		    // one notification. For example, a contact change then a call log change within
		    // DELAY_CHECK leave what = 1 | 2 = 3.
		    mCurMessage.what |= whichData;
		}
		else
		{
	        // Send message to handle data change
		    mCurMessage = Message.obtain(mHandler, new Runnable()
		        {
	                @Override
                    public void run()
	                {
	                    handleMessage();
                    }
	            });
		    mCurMessage.what = whichData;
		    // DELAY_CHECK is in milliseconds and sets the window during which changes are
		    // coalesced.
		    mHandler.sendMessageDelayed(mCurMessage, DELAY_CHECK);
		}
	}
	
    // -------------------------------------------------------------
    /**
     * Do the latest message.
     * 
     * @return true to keep on recycling
     */
	public boolean handleMessage()
	{
	    // Check current context
        if (mCurMessage != null)
        {
            // Get data mask of the current message
            final int whichData = mCurMessage.what;
            // Cleared before notifying, so a change raised during the callbacks starts a new
            // delayed message instead of merging into one already being handled.
            mCurMessage = null;
            
            // Notify observers
            final Map<DataChangeCallback, Integer> snapshot;
            synchronized (mMapObservers)
            {
                snapshot = new HashMap<>(mMapObservers);
            }
            for (Map.Entry<DataChangeCallback, Integer> entry : snapshot.entrySet())
            {
                // Catching per entry keeps one failing callback from stopping the others.
                try
                {
                    // Each callback receives only the bits it registered for. For example,
                    // registered 1 | 2 and changed 2 | 8 delivers 2. DATA_CHANGE_ALL sets every
                    // bit, so it matches any change.
                    if (0 != (entry.getValue() & whichData))
                    {
                        // Notify only required data for the observer
                        entry.getKey().onDataChange(entry.getValue() & whichData);
                    }
                }
                catch (Exception ex)
                {
                    // The exception is totally out of control. All we can do
                    // is to catch it, and doesn't display it to the caller
                    ExceptionHandling.handleException(ex);
                }
            }
        }
        
        // Always true.
        return true;
	}
	
	
	// -------------------------------------------------------------
	/**
	 * Register content observers to monitor database changes.
	 */
	protected void registerContentObservers()
	{
		// Get content resolver
	    ContentResolver resolver = AppContext.getAppContext().getContentResolver();
		
		// Contacts
		mObserverContact = new ContentObserver(mHandler)
			{
				@Override
				public void onChange(boolean selfChange)
				{
					super.onChange(selfChange);
					
					// Notify
					onDataChanged(DataChange.CONTACT_CHANGE);
				}
			};
		// Observers are built on mHandler, so onChange runs on the main looper, the same thread
		// that runs handleMessage.
		resolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, mObserverContact);
		
		// Calllog
		mObserverCallLog = new ContentObserver(mHandler)
			{
				@Override
				public void onChange(boolean selfChange)
				{
					super.onChange(selfChange);
					
					// Notify
					onDataChanged(DataChange.CALLLOG_CHANGE);
				}
			};
		resolver.registerContentObserver(CallLog.Calls.CONTENT_URI, false, mObserverCallLog);
		
		// History log on devices of manufacturer 2, SMS otherwise
		if (DeviceInfo.getDeviceManufacturer() == 2)
		{
		    mObserverHistoryLog = new ContentObserver(mHandler)
	        {
	            @Override
	            public void onChange(boolean selfChange)
	            {
	                super.onChange(selfChange);
	                
	                // Notify
	                onDataChanged(DataChange.HISTORY_CHANGE);
	            }
	        };
	        resolver.registerContentObserver(Uri.parse("content://logs/historys"), false, mObserverHistoryLog);
		}
		else
		{
	        mObserverSMS = new ContentObserver(mHandler)
	        {
	            @Override
	            public void onChange(boolean selfChange)
	            {
	                super.onChange(selfChange);
	                
	                // Notify
	                onDataChanged(DataChange.SMS_CONTENT_CHANGE);
	            }
	        };
	        // notifyForDescendants is true, so changes to URIs under this one are reported too.
	        resolver.registerContentObserver(Uri.parse("content://sms/"), true, mObserverSMS);
		}
	}
	

    // -------------------------------------------------------------
    /**
     * Unregister content observers to monitor database changes.
     */
    protected void unregisterContentObservers()
    {
        // Get content resolver
        ContentResolver resolver = AppContext.getAppContext().getContentResolver();
        
        // Contacts
        if (mObserverContact != null)
        {
            resolver.unregisterContentObserver(mObserverContact);
            // Nulling each field lets startListening register again later.
            mObserverContact = null;
        }
        
        // Call log
        if (mObserverCallLog != null)
        {
            resolver.unregisterContentObserver(mObserverCallLog);
            mObserverCallLog = null;
        }
        
        // History log
        if (mObserverHistoryLog != null)
        {
            resolver.unregisterContentObserver(mObserverHistoryLog);
            mObserverHistoryLog = null;
        }
        
        // SMS content
        if (mObserverSMS != null)
        {
            resolver.unregisterContentObserver(mObserverSMS);
            mObserverSMS = null;
        }
    }
	
    
    /********************************************************
     * 
     * Statics
     *
     ********************************************************/
	// -------------------------------------------------------------
	/**
	 * The singleton.
	 * 
	 * @return The instance of DBMonitor.
	 */
	public static synchronized DBMonitor instance()
	{
		// Synchronized lazy creation. The constructor needs AppContext already set, because it
		// reads the main looper.
		if (null == sInstance)
		{
			sInstance = new DBMonitor();
		}
		return sInstance;
	}

}
//------------------------------------------------------------------------
