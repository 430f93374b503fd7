/*
 * Opens the store listing of an app package, choosing the store from a BuildStore meta-data entry
 * in this app's manifest. viewAppStore asks getBuildStore for the store type, then hands off to
 * actionViewAppSamsung or actionViewAppMarket, which each build a VIEW intent with that store's
 * URI scheme. Both start methods fall back to the calling app's own package when none is given,
 * and show an error message when the activity cannot be started.
 */
package com.elvefen.calllog.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.activity.BaseActivity;

public final class AppStore
{
	public static final String CALLLOG_MONITOR = "com.elvefen.calllog";
	public static final String CALLLOG_SMS_BACKUP = "com.elvefen.calllogsmsbackup";
	public static final String UNLIMITED_CALLLOG = "com.elvefen.unlimitedcalllog";
	
	public static void viewAppStore(BaseActivity activity, String packageName)
	{
		if(getBuildStore(activity) == StoreType.SAMSUNG_STORE)
		{
			actionViewAppSamsung(activity, packageName);
		}
		else
		{
			actionViewAppMarket(activity, packageName);
		}
	}
	
	protected static int getBuildStore(BaseActivity activity)
	{
		// Google Play is the default and stays the result for a null activity, a missing
		// application info or any failure while reading the metadata.
		int store = StoreType.GOOGLEPLAY_STORE;
		try 
		{
			ApplicationInfo ai = null;
			if(activity != null)
			{
				ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			}
			
			if(ai != null)
			{
				String storeName = ai.metaData.get("BuildStore").toString();
				// The match ignores case, so a value of samsung or Samsung selects the Samsung
				// store.
				if(storeName != null && (storeName.compareToIgnoreCase("SAMSUNG") == 0))
				{
					store = StoreType.SAMSUNG_STORE;
				}
			}
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
		}
		
		return store;
	}

	protected static void actionViewAppMarket(BaseActivity activity, String packageName)
	{
		try 
		{
			if(TextUtils.isEmpty(packageName) )
			{
				packageName = activity.getPackageName();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			// NO_HISTORY keeps the store screen off the back stack, so returning from it does not
			// leave it behind.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			activity.startActivity(intent);
			
		} catch (Exception e) {
			CustomActions.showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	@SuppressLint("InlinedApi")
	protected static void actionViewAppSamsung(BaseActivity activity, String packageName)
	{
		try 
		{
			if(TextUtils.isEmpty(packageName) )
			{
				packageName = activity.getPackageName();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse("samsungapps://ProductDetail/" + packageName));
			// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12, one above HONEYCOMB, hence the
			// version check and the InlinedApi suppression.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
						| Intent.FLAG_ACTIVITY_CLEAR_TOP 
						| Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			else
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			activity.startActivity(intent);
		} catch (Exception e) {
			CustomActions.showError(activity, R.string.errmessage_failedstartactivity);
		}
	}
	
	protected static final class StoreType 
	{
		public static final int GOOGLEPLAY_STORE = 1;
		public static final int SAMSUNG_STORE = 2;
	}
}
