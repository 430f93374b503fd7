/*
 * Classifies the device maker from Build.MANUFACTURER into one of the MFCT constants and caches
 * the result in static fields after the first call.
 */
package com.elvefen.calllog.util;

import android.os.Build;

import java.util.Locale;

public final class DeviceInfo
{
	public static final int MFCT_GENERIC = 0;
	public static final int MFCT_HTC = 1;
	public static final int MFCT_SAMSUNG = 2;
	public static final int MFCT_LG = 3;
	public static final int MFCT_SONY = 4;
	public static final int MFCT_MOTOROLA = 5;
	public static final int MFCT_ZTE = 6;
	public static final int MFCT_ASUS = 7;
	
	static boolean sWasResolved = false;
	static int sMfctType = 0;
	public static int getDeviceManufacturer()
	{
		// Later calls return the cached type without reading Build again.
		if(sWasResolved)
		{
			return sMfctType;
		}
		
		sWasResolved = true;
		int mfctType = MFCT_HTC;
		String manfacturer = Build.MANUFACTURER;
		// Lower-casing with Locale.US keeps matching independent of the device language.
		manfacturer = manfacturer.toLowerCase(Locale.US);
		// Checks are substring matches taken in order, so the first maker name contained in the
		// string wins and anything unmatched becomes MFCT_GENERIC.
		if(manfacturer.contains("samsung"))
		{
			mfctType = MFCT_SAMSUNG;
			sMfctType = MFCT_SAMSUNG;
		} else if(manfacturer.contains("sony"))
		{
			mfctType = MFCT_SONY;
			sMfctType = MFCT_SONY;
		} else if(manfacturer.contains("motorola"))
		{
			mfctType = MFCT_MOTOROLA;
			sMfctType = MFCT_MOTOROLA;
		} else if(manfacturer.contains("htc"))
		{
			mfctType = MFCT_HTC;
			sMfctType = MFCT_HTC;
		} else if(manfacturer.contains("zte"))
		{
			mfctType = MFCT_ZTE;
			sMfctType = MFCT_ZTE;
		} else if(manfacturer.contains("asus"))
		{
			mfctType = MFCT_ASUS;
			sMfctType = MFCT_ASUS;
		} else if(manfacturer.contains("lge"))
		{
			mfctType = MFCT_LG;
			sMfctType = MFCT_LG;
		} else
		{
			mfctType = MFCT_GENERIC;
			sMfctType = MFCT_GENERIC;
		}
		
		return mfctType;
	}
	
	
}
