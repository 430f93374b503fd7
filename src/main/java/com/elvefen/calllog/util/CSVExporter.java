/*
 * Writes a collection of call log entries to a CSV file: one header row of localised column names,
 * then one row per entry, each field in double quotes and every row ending with the platform line
 * separator. Returns true only when everything was written and flushed; a null file or any
 * exception gives false.
 */
package com.elvefen.calllog.util;

import android.content.res.Resources;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.data.LogInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.Collection;

public final class CSVExporter
{

	public static boolean exportCallLog(File destFile, Collection<LogInfo> logInfos)
	{
		boolean result = false;
		FileWriter fileOutWriter = null;
		try 
		{
			if(destFile == null)
			{
				return result;
			}
			
			// false means the file is truncated and rewritten rather than appended to.
			fileOutWriter = new FileWriter(destFile, false);
			if(fileOutWriter != null)
			{
				String sEOL = System.getProperty("line.separator");
				String strHeader = getHeaders();
				fileOutWriter.append(strHeader);
				fileOutWriter.append(sEOL);
				
				// A null collection still produces a file holding just the header row.
				if(logInfos != null)
				{
					for(LogInfo logInfo : logInfos)
					{
						String strLogInfo = getLogInfo(logInfo);
						fileOutWriter.append(strLogInfo);
						fileOutWriter.append(sEOL);
					}
				}
				
				fileOutWriter.flush();
				
				result = true;
			}

		} 
		catch (Exception e) 
		{
			ExceptionHandling.handleException(e);
		}
		finally
		{
			// Runs on both success and failure, so the writer is closed even when a write throws.
			CloseableUtil.closeableClose(fileOutWriter);
		}
		
		return result;
	}
	
	private static String getHeaders()
	{
		Resources res = AppContext.getAppResources();
		String strHeader = new String();
		// Column order here must match the field order in getLogInfo.
		strHeader += "\"" + res.getString(R.string.exporter_col_name) + "\",";
		strHeader += "\"" + res.getString(R.string.exporter_col_phone) + "\",";
		strHeader += "\"" + res.getString(R.string.exporter_col_direction) + "\",";
		strHeader += "\"" + res.getString(R.string.exporter_col_type) + "\",";
		strHeader += "\"" + res.getString(R.string.exporter_col_date) + "\",";
		strHeader += "\"" + res.getString(R.string.exporter_col_duration) + "\"";
		
		return strHeader;
	}
	
	private static String getLogInfo(LogInfo logInfo)
	{
		if(logInfo == null)
		{
			return new String();
		}
		
		// double embedded quotes so the name stays inside its CSV field
		String contactName = logInfo.getContactName();
		if(contactName != null)
		{
			contactName = contactName.replace("\"", "\"\"");
		}
		
		String strHeader = new String();
		strHeader += "\"" + contactName + "\",";
		// Written as an ="…" formula so spreadsheet programs keep the number as text, preserving
		// leading zeros and a leading plus sign.
		strHeader += "=\"" + logInfo.mNumber + "\",";
		strHeader += "\"" + GUIWrapperUtil.getCallDirectionName(logInfo.mDirection) + "\",";
		strHeader += "\"" + GUIWrapperUtil.getCallTypeString(logInfo.mType) + "\",";
		strHeader += "\"" + DateTimeUtil.getDateTimeStandard(logInfo.mDate) + "\",";
		strHeader += "\"" + DateTimeUtil.getDuration(logInfo.mDuration) + "\"";
		
		return strHeader;
	}

}
