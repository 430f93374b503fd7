/*
 * Formats and parses call timestamps and durations, and computes day and month boundaries for date
 * filters. initialize must run first: it builds the DateFormat fields, which stay null until then,
 * loads localised labels and caches today's Julian day through updateCurrentDay. The relative
 * formatters compare a timestamp's Julian day with that cached day, so labels such as today and
 * yesterday are only as current as the last updateCurrentDay call. Methods that reuse the shared
 * mTmpTime hold the DateTimeUtil class lock, the same lock updateCurrentDay takes.
 */
package com.elvefen.calllog.util;

import android.text.TextUtils;
import android.text.format.Time;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtil
{
	private static DateFormat mDateMediumFormat = null;
	private static DateFormat mTimeFormat = null;
	private static DateFormat mDateWithoutYearFormat = null;
	private static DateFormat mXMLFormat = null;
	private static DateFormat mStandardFormat = null;
	/**
	 * English defaults used until initialize replaces them with string resources.
	 */
	private static String mToday = "Today";
	private static String mYesterday = "Yesterday";
	/**
	 * Julian day of the current date, set by updateCurrentDay and compared with each timestamp's
	 * Julian day.
	 */
	private static int mCurrentJulianDay = 0;
	private static final Time mTmpTime = new Time();
	private static String mHourAbr = "h ";
	private static String mMinuteAbr = "m ";
	private static String mSecondAbr = "s";
	
	public static void initialize()
	{
		mDateMediumFormat = DateFormatPref.getDateFormat();
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(AppContext.getAppContext());
		mDateWithoutYearFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
		// Locale.US keeps the digits and layout fixed for machine-readable output whatever the
		// device language.
		mXMLFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		mStandardFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		mToday = AppContext.getAppResources().getString(R.string.day_today);
		mYesterday = AppContext.getAppResources().getString(R.string.day_yesterday);
		mHourAbr = AppContext.getAppResources().getString(R.string.duration_abr_hour);
		mMinuteAbr = AppContext.getAppResources().getString(R.string.duration_abr_minute);
		mSecondAbr = AppContext.getAppResources().getString(R.string.duration_abr_second);
		DateTimeUtil.updateCurrentDay();
	}
	
	public static void updateCurrentDay()
	{
		synchronized (DateTimeUtil.class) 
		{
			mTmpTime.set(System.currentTimeMillis());
			// gmtoff shifts the Julian day to local time, so the day changes at local midnight.
			mCurrentJulianDay = Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
		}
	}
	
	public static String getDateFormat(long longDate)
	{
		return getDateFormat(longDate, true);
	}
	
	public static synchronized String getDateFormat(long longDate, boolean useRel)
	{
		if(useRel)
		{
			mTmpTime.set(longDate);
			// diffDays 0 gives the today label and 1 the yesterday label; older dates and future
			// dates (negative diffs) fall through to the medium date format.
			int diffDays = mCurrentJulianDay - Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
			
			if(diffDays == 0)
			{
				return mToday;
			}
			else if(diffDays == 1)
			{
				return mYesterday;
			}
		}
		
		return mDateMediumFormat.format(longDate);
	}
	
	public static String getTimeFormat(long longDate)
	{
		// Needs initialize first; mTimeFormat follows the device's 12 or 24 hour setting.
		return mTimeFormat.format(longDate);
	}
	
	public static String getDateTimeFormat(long longDate)
	{
		StringBuilder strDateTimeFormat = new StringBuilder();
		strDateTimeFormat.append(DateTimeUtil.getDateFormat(longDate));
		strDateTimeFormat.append(" ");
		strDateTimeFormat.append(DateTimeUtil.getTimeFormat(longDate));
		
		return strDateTimeFormat.toString();
	}

	public static synchronized String getRelativeTimeFormat(long longDate)
	{
		mTmpTime.set(longDate);
		int diffDays = mCurrentJulianDay - Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
		
		if(diffDays == 0)
		{
			// don't show date today, just time
			return DateTimeUtil.getTimeFormat(longDate);
		}
		
		// Dates other than the cached today show month and day without a year, as an abbreviated
		// month name followed by the day number.
		return mDateWithoutYearFormat.format(longDate);
	}
	
	public static synchronized String getDateTimeFormatSmall(long longDate)
	{
		mTmpTime.set(longDate);
		int diffDays = mCurrentJulianDay - Time.getJulianDay(mTmpTime.toMillis(false), mTmpTime.gmtoff);
		
		// diffDays of 0 or 1, and negative values for future dates, take the full date and time;
		// older entries take the time format.
		if(diffDays <= 1)
		{
			return DateTimeUtil.getDateTimeFormat(longDate);
		}
		else
		{
			return DateTimeUtil.getTimeFormat(longDate);
		}
	}

	public static String getDateTimeStandard(long longDate)
	{
		return mStandardFormat.format(longDate);
	}
	
	public static synchronized int getDateKey(long longDate)
	{
		mTmpTime.set(longDate);
		// Packs the date into one sortable int: year times 10000 plus month times 100 plus day,
		// with Time.month counting from 0, so month index 11 and day 31 add 1131 to the year part.
		int dateKey = mTmpTime.year*10000 + mTmpTime.month*100 + mTmpTime.monthDay;
		return dateKey;
	}
	
	public static String getDuration(int duration)
	{
		// Splits seconds into hours, minutes and seconds: 3725 gives 1 hour with 125 left, then 2
		// minutes and 5 seconds, printed with the default labels as 1h 2m 5s.
		int seconds = duration;
		int hour = seconds/3600;
		seconds = seconds - hour*3600;
		int minute = seconds/60;
		seconds = seconds - (minute*60);
		
	    String durationString = "";
	    // Hours are omitted under an hour, but minutes always print, so 45 seconds shows as 0m
	    // 45s.
	    if(hour > 0)
	    {
	    	durationString += String.valueOf(hour) + mHourAbr; 
	    }
	    
	    durationString += String.valueOf(minute) + mMinuteAbr;
	    durationString += String.valueOf(seconds) + mSecondAbr;
	    return durationString;
	}
	
	public static String getXMLDate(long longDate)
	{
		return mXMLFormat.format(longDate);
	}
	
	public static synchronized long getDateXML(String strXmlDate)
	{
		// A string that cannot be parsed is reported and replaced by the current time instead of
		// failing.
		long date = 0L;
		try {
			Date xmlDate = mXMLFormat.parse(strXmlDate);
			date = xmlDate.getTime();
		} catch (Exception e) {
			ExceptionHandling.handleException(e);
			mTmpTime.set(System.currentTimeMillis());
			date = mTmpTime.toMillis(false);
		}
		
		return date;
	}
	
	public static long getStartDay(long longDate)
	{
		long startDate = 0L;
		// 0 is treated as no date and returned unchanged rather than mapped to the start of a day.
		if(longDate != 0)
		{
			Calendar startOfDay = Calendar.getInstance();
			startOfDay.setTimeInMillis(longDate);
			startOfDay.set(Calendar.HOUR_OF_DAY, 0);
			startOfDay.set(Calendar.MINUTE, 0);
			startOfDay.set(Calendar.SECOND, 0);
			startOfDay.set(Calendar.MILLISECOND, 0);
			startDate = startOfDay.getTimeInMillis();
		}
		
		return startDate;
	}
	
	public static long getStartDay(int year, int monthOfYear, int dayOfMonth)
	{
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the hour, minute, second and millisecond fields, so the result is local
		// midnight; monthOfYear counts from 0 as in Calendar.
		cal.clear();
		cal.set(year, monthOfYear, dayOfMonth);
		return cal.getTimeInMillis();
	}
	
	public static long getEndDay(long longDate)
	{
		long endDate = 0L;
		if(longDate != 0)
		{
			Calendar startOfDay = Calendar.getInstance();
			startOfDay.setTimeInMillis(longDate);
			startOfDay.set(Calendar.HOUR_OF_DAY, 23);
			startOfDay.set(Calendar.MINUTE, 59);
			startOfDay.set(Calendar.SECOND, 59);
			endDate = startOfDay.getTimeInMillis();
		}
		
		return endDate;
	}
	
	public static long getEndDay(int year, int monthOfYear, int dayOfMonth)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
		return cal.getTimeInMillis();
	}
	
	public static long getStartThisMonth()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	public static long getStartLastMonth()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
	    // The month is stepped back before the day is set to 1, so January moves to December of
	    // the previous year.
	    cal.add(Calendar.MONTH, -1);
	    cal.set(Calendar.DAY_OF_MONTH, 1);
	    cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
	
	public static long getEndLastMonth()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MONTH, -1);
		// getActualMaximum is read after stepping back, so it gives the last day of last month,
		// such as 28, 29, 30 or 31.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		return cal.getTimeInMillis();
		
	}
	
	public static final class DateFormatPref
	{
		public static final int DEFAULT = 0;
		public static final int MMDDYYYY_BACKSLASH = 1;
		public static final int DDMMYYYY_BACKSLASH = 2;
		public static final int MMDD_BACKSLASH = 3;
		public static final int DDMM_BACKSLASH = 4;
		public static final int MMDDYYYY_MINUS = 5;
		public static final int DDMMYYYY_MINUS = 6;
		public static final int MMDD_MINUS = 7;
		public static final int DDMM_MINUS = 8;
		
		public static DateFormat getDateFormat()
		{
			try 
			{
				// DEFAULT, or a pattern that is empty, unknown or rejected by SimpleDateFormat,
				// falls through to the system medium date format.
				int dateFormatId = AppPrefereces.getIntPref("pref.view.dateformat", DEFAULT);
				if(dateFormatId != DEFAULT)
				{
					String strDateFormat = getDateFormatString(dateFormatId);
					if(!TextUtils.isEmpty(strDateFormat))
					{
						return new SimpleDateFormat(strDateFormat, Locale.getDefault());
					}
				}
			} catch (Exception e) {
				ExceptionHandling.handleException(e);
			}
			
			return android.text.format.DateFormat.getMediumDateFormat(AppContext.getAppContext());
		}
		
		public static String getDateFormatString(int dateFormatId)
		{
			// Ids outside DEFAULT to DDMM_MINUS return null.
			String dateFormatString = null;
			
			switch (dateFormatId) 
			{
				case DEFAULT:
					dateFormatString = AppContext.getResString(R.string.setting_dateformat_default);
					break;
				case MMDDYYYY_BACKSLASH:
					dateFormatString = AppContext.getResString(R.string.dateformat_mmddyyyy_backspace);
					break;
				case DDMMYYYY_BACKSLASH:
					dateFormatString = AppContext.getResString(R.string.dateformat_ddmmyyyy_backspace);
					break;
				case MMDD_BACKSLASH:
					dateFormatString = AppContext.getResString(R.string.dateformat_mmdd_backspace);
					break;
				case DDMM_BACKSLASH:
					dateFormatString = AppContext.getResString(R.string.dateformat_ddmm_backspace);
					break;
				case MMDDYYYY_MINUS:
					dateFormatString = AppContext.getResString(R.string.dateformat_mmddyyyy_minus);
					break;
				case DDMMYYYY_MINUS:
					dateFormatString = AppContext.getResString(R.string.dateformat_ddmmyyyy_minus);
					break;
				case MMDD_MINUS:
					dateFormatString = AppContext.getResString(R.string.dateformat_mmdd_minus);
					break;
				case DDMM_MINUS:
					dateFormatString = AppContext.getResString(R.string.dateformat_ddmm_minus);
					break;
				default:
					break;
			}
			
			return dateFormatString;
		}
	}
}
