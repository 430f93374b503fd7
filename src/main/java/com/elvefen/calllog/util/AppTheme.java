/*
 * Holds the user's chosen colour theme as a process-wide singleton and maps theme ids to style,
 * name and preview image resources. instance lazily creates the object, whose constructor loads
 * the id from the pref.view.theme preference and falls back to LIGHT when the stored value is out
 * of range. setThemeId persists a new valid id and resets ThemeUtils; the static lookups work on
 * any id without touching the stored one.
 */
package com.elvefen.calllog.util;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;

public final class AppTheme 
{	
	/**
	 * Theme ids are stored in preferences, so existing values must keep their numbers; the range
	 * check in isValidTheme assumes they run contiguously from 0 to 10.
	 */
	public static final int LIGHT = 0;
	public static final int DARK = 1;
	public static final int LIGHT_MONO = 2;
	public static final int LIGHT_PANDA = 3;
	public static final int LIGHT_CANDY = 4;
	public static final int DARK_MIDNIGHT = 5;
	public static final int LIGHT_REGGAE = 6;
	public static final int LIGHT_NAVY = 7;
	public static final int LIGHT_PURPLE = 8;
	public static final int LIGHT_BROWN = 9;
	public static final int DARK_BLACKCAB = 10;

	public static final int MIN_PRO_VERSION = 2;
	
	private static AppTheme sInstance;
	private int mThemeId = AppTheme.LIGHT;
	
	public AppTheme()
	{
		mThemeId = AppPrefereces.getIntPref("pref.view.theme", AppTheme.LIGHT);
		if(!isValidTheme(mThemeId))
		{
			mThemeId = AppTheme.LIGHT;
		}
	}
	
	public final boolean isValidTheme(int themeId)
	{
		// The upper bound 10 is DARK_BLACKCAB; a new theme id needs this bound raised, or it is
		// rejected here and the constructor resets it to LIGHT.
		return (themeId >= 0 && themeId <= 10);
	}
	
	public final int getThemeId()
	{
		return mThemeId;
	}
	
	public final int getThemeRes()
	{
		// Unknown ids keep the Light style as the result.
		int themeRes = R.style.AppTheme_Light;
		switch (mThemeId) 
		{
			case LIGHT:
				themeRes = R.style.AppTheme_Light;
				break;
			case DARK:
				themeRes = R.style.AppTheme_Dark;
				break;
			case LIGHT_MONO:
				themeRes = R.style.AppTheme_Light_Mono;
				break;
			case LIGHT_PANDA:
				themeRes = R.style.AppTheme_Light_Panda;
				break;
			case LIGHT_CANDY:
				themeRes = R.style.AppTheme_Light_Candy;
				break;
			case DARK_MIDNIGHT:
				themeRes = R.style.AppTheme_Dark_Midnight;
				break;
			case LIGHT_REGGAE:
				themeRes = R.style.AppTheme_Light_Reggae;
				break;
			case LIGHT_NAVY:
				themeRes = R.style.AppTheme_Light_Navy;
				break;
			case LIGHT_PURPLE:
				themeRes = R.style.AppTheme_Light_Purple;
				break;
			case LIGHT_BROWN:
				themeRes = R.style.AppTheme_Light_Brown;
				break;
			case DARK_BLACKCAB:
				themeRes = R.style.AppTheme_Dark_BlackCab;
				break;
				
			default:
				break;
		}
		
		return themeRes;
	}
	
	public static String getThemeName(int themeId)
	{
		// Unknown ids yield an empty string rather than null.
		String themeName = "";
		switch (themeId) 
		{
			case LIGHT:
				themeName = AppContext.getResString(R.string.theme_light);
				break;
			case DARK:
				themeName = AppContext.getResString(R.string.theme_dark);
				break;
			case LIGHT_MONO:
				themeName = AppContext.getResString(R.string.theme_mono);
				break;
			case LIGHT_PANDA:
				themeName = AppContext.getResString(R.string.theme_panda);
				break;
			case LIGHT_CANDY:
				themeName = AppContext.getResString(R.string.theme_candy);
				break;
			case DARK_MIDNIGHT:
				themeName = AppContext.getResString(R.string.theme_midnight);
				break;
			case LIGHT_REGGAE:
				themeName = AppContext.getResString(R.string.theme_reggae);
				break;
			case LIGHT_NAVY:
				themeName = AppContext.getResString(R.string.theme_navy);
				break;
			case LIGHT_PURPLE:
				themeName = AppContext.getResString(R.string.theme_purple);
				break;
			case LIGHT_BROWN:
				themeName = AppContext.getResString(R.string.theme_brown);
				break;
			case DARK_BLACKCAB:
				themeName = AppContext.getResString(R.string.theme_blackcab);
				break;	
			default:
				break;
		}
		
		return themeName;
	}
	
	public static int getThemeImageRes(int themeId)
	{
		// Unknown ids yield 0, which is never a valid resource id.
		int themeRes = 0;
		
		switch (themeId) 
		{
			case LIGHT:
				themeRes = R.drawable.theme_light;
				break;
			case DARK:
				themeRes = R.drawable.theme_dark;
				break;
			case LIGHT_MONO:
				themeRes = R.drawable.theme_mono;
				break;
			case LIGHT_PANDA:
				themeRes = R.drawable.theme_panda;
				break;
			case LIGHT_CANDY:
				themeRes = R.drawable.theme_candy;
				break;
			case DARK_MIDNIGHT:
				themeRes = R.drawable.theme_midnight;
				break;	
			case LIGHT_REGGAE:
				themeRes = R.drawable.theme_reggae;
				break;
			case LIGHT_NAVY:
				themeRes = R.drawable.theme_navy;
				break;
			case LIGHT_PURPLE:
				themeRes = R.drawable.theme_purple;
				break;
			case LIGHT_BROWN:
				themeRes = R.drawable.theme_brown;
				break;
			case DARK_BLACKCAB:
				themeRes = R.drawable.theme_blackcab;	
				break;
			default:
				break;
		}
		return themeRes;
	}
	
	public final boolean setThemeId(int newId)
	{
		// Returns true only when newId differs from the current id and passes isValidTheme;
		// otherwise nothing is saved and ThemeUtils is not reset, e.g. setThemeId(11) returns
		// false and keeps the old theme.
		boolean themeChanged = false;
		if(newId != mThemeId)
		{
			if(isValidTheme(newId))
			{
				themeChanged = true;
				mThemeId = newId;
				// Saving under the same key the constructor reads makes the choice survive a
				// restart.
				AppPrefereces.setIntPref("pref.view.theme", mThemeId);
				
				// reset theme
				ThemeUtils.instance().resetTheme();
			}
		}
		
		return  themeChanged;
	}
	
	/**
	 * synchronized stops two threads from each creating an instance on first use.
	 */
	public static synchronized AppTheme instance()
	{
		if(sInstance == null)
		{
			sInstance = new AppTheme();
		}
		
		return sInstance;
	}
}
