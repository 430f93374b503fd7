/*
 * Serialises call-log entries to and from XML: a Logs root carrying the creation date and
 * ItemCount, with one attribute-only Item per entry. getXMLFromCallLogs and exportCallLog write
 * each entry through writeXMLLogInfo, which stores date, direction and type both as text and as
 * raw numbers. getCallLogsFromXML walks the Items with a pull parser and rebuilds entries in
 * readXMLLogInfo from the numeric attributes. Both directions report to an optional
 * IBackupProgressListener: onStart, then onProgress per item, then onEnd. Import uses stage 4 and
 * export stage 3, and both poll isCancel to stop early.
 */
package com.elvefen.calllog.util;

import android.util.Xml;

import com.elvefen.calllog.backup.IBackupProgressListener;
import com.elvefen.calllog.data.LogInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public final class XMLExporter {
    // XML file encoding
    public static String XML_Encoding = "UTF-8"; // UTF-8

    // XML File Constant
    // tag CallLog
    private static String XML_Namespace = ""; // no namespace for CallLog implementation
    /**
     * The reader uses only ItemCount, Number, Duration, DateLong, DirectionLong and TypeLong.
     * Name, Date, Direction, Type, OriginalId and SourceId are written but not read back.
     */
    private static String XML_CallLog_Root = "Logs"; // Call Logs
    private static String XML_CallLog_DateCreate = "Date"; // export create date
    private static String XML_CallLog_ItemCount = "ItemCount"; // items count
    private static String XML_CallLog_Item = "Item"; // tag call Log
    private static String XML_CallLog_OriginalId = "OriginalId";
    private static String XML_CallLog_SourceId = "SourceId";
    private static String XML_CallLog_Number = "Number";
    private static String XML_CallLog_Name = "Name";
    private static String XML_CallLog_Date = "Date";
    private static String XML_CallLog_DateLong = "DateLong"; // long
    private static String XML_CallLog_Duration = "Duration";
    private static String XML_CallLog_Direction = "Direction";
    private static String XML_CallLog_DirectionLong = "DirectionLong"; // long
    private static String XML_CallLog_Type = "Type";
    private static String XML_CallLog_TypeLong = "TypeLong"; // long

    // values for field CallLog  Direction XML
    private static String XML_Direction_Incoming = "INCOMING";
    private static String XML_Direction_Outgoing = "OUTGOING";
    private static String XML_Direction_Missed = "MISSED";
    private static String XML_Direction_Rejected = "REJECTED";

    // values for field CallLog Type XML
    private static String XML_Type_Phone = "PHONE";
    private static String XML_Type_VideoPhone = "VIDEOPHONE";
    private static String XML_Type_Sms = "SMS";
    private static String XML_Type_Mms = "MMS";


    // prefix for escaped characters
    private static String XML_EncodePrefix = "\\u";

	
  
	//***********************	PUBLIC	***********************
	/**
	 * Get Call log List from XML stream
	 * @param callLogInputStream
	 * @param callLogs
	 * @param progressListener 
	 * @return
	 */
	public static boolean getCallLogsFromXML(final InputStream callLogInputStream, final ArrayList<LogInfo> callLogs, IBackupProgressListener progressListener) {
		try{
			if (progressListener != null) {
				// onEnd(4) in the finally block runs on every exit, including this cancel and the
				// null-argument return below.
				progressListener.onStart(4);
				if(progressListener.isCancel()){
					return false;
				}
			}
						
			if(callLogs == null || callLogInputStream == null){
				return false;
			}
			
			// The caller's list is emptied first, so a failure part way leaves it holding only the
			// entries read so far.
			callLogs.clear();
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(callLogInputStream, XML_Encoding);

			//Root			
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, XML_Namespace, XML_CallLog_Root);
			
			//number of item in document	
			final int itemCount = Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_ItemCount));
			
			//now read item
			int iProgress = 0;			

			if (progressListener != null) {
				progressListener.onProgress(4, iProgress, itemCount);
			}

			// Loops until the root's end tag. Whitespace text between Items is skipped, and any
			// start tag other than Item makes require throw.
			while (parser.next() != XmlPullParser.END_TAG){
				
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				parser.require(XmlPullParser.START_TAG, XML_Namespace, XML_CallLog_Item);
				
				LogInfo callLog = readXMLLogInfo(parser);
				
				// An Item that could not be read yields null and is skipped, but it still advances
				// the progress count.
				if(callLog != null){
					callLogs.add(callLog);
				}
				
				//progress Listener
				
				if(progressListener != null){
					iProgress++;
					progressListener.onProgress(4, iProgress, itemCount);
		
		            // Check for cancellation
		            final boolean isCanceled = progressListener.isCancel();
		            if (isCanceled) {
		                return false;
		            }
				}
								
				// Items must be empty elements: the event after the start tag has to be the Item
				// end tag, as with the attribute-only Items writeXMLLogInfo writes. Text or
				// children inside an Item make require throw.
				parser.next();
				parser.require(XmlPullParser.END_TAG, XML_Namespace, XML_CallLog_Item);
			}
			return true;			
		}
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            return false;
        }
        finally{
			if (progressListener != null) {
			    progressListener.onEnd(4);
            }
		}
	}
	
	/**
	 * Get XML stream from Call Logs list
	 * @param outStream
	 * @param callLogs
	 * @param progressListener 
	 * @return number of CallLogs exported or -1 in case of error
	 */
	public static int getXMLFromCallLogs(OutputStream outStream, Collection<LogInfo> callLogs, IBackupProgressListener progressListener) {
		try {
			if (progressListener != null) {
				progressListener.onStart(3);
				if(progressListener.isCancel()){
					// A cancel here returns 0 with nothing written to the stream, unlike the -1
					// returned for a null stream or an exception.
					return 0;
				}
			}
						
			if(outStream == null){
				return -1;
			}
			int iLogCount = 0;
			
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(outStream, XML_Encoding);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument(XML_Encoding, true);
			
			serializer.startTag(XML_Namespace, XML_CallLog_Root);
			serializer.attribute(XML_Namespace, XML_CallLog_DateCreate, DateTimeUtil.getXMLDate(System.currentTimeMillis()));
			
			//number of item in document	
			final int itemCount = callLogs != null ? callLogs.size() : 0;
			
			// ItemCount is the full collection size (0 for null), even if a later cancel stops the
			// export early.
			serializer.attribute(XML_Namespace, XML_CallLog_ItemCount, String.valueOf(itemCount));
			final boolean hasProgressLisener = progressListener != null; 
			int iProgress = 0;

			//write CallLogs
			if(callLogs != null){

				if (hasProgressLisener) {
					progressListener.onProgress(3, iProgress, itemCount);
				}

				for (LogInfo logInfo : callLogs) {
					writeXMLLogInfo(serializer, logInfo);
					iLogCount++;
					if(hasProgressLisener){
						iProgress++;
						progressListener.onProgress(3, iProgress, itemCount);
			
			            // Check for cancellation
			            final boolean isCanceled = progressListener.isCancel();
			            if (isCanceled) {
					        // Closing the root and the document keeps a cancelled export
					        // well-formed, holding the Items written so far; that count is
					        // returned.
					        serializer.endTag(XML_Namespace, XML_CallLog_Root);
							serializer.endDocument();								
							return iLogCount;
			            }
					}
				}
			}
			serializer.endTag(XML_Namespace, XML_CallLog_Root);
			serializer.endDocument();
			
			return iLogCount;
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);	
			return -1;
		}
		finally{
			if (progressListener != null) {
			    progressListener.onEnd(3);
            }
		}
	}
		
	
	//***********************	PRIVATE	***********************
	/**
	 * write serializer xml
	 * 
	 * @param callLog
	 * @param serializer
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private static void writeXMLLogInfo(XmlSerializer serializer, LogInfo callLog) throws IllegalArgumentException, IllegalStateException,
            IOException {
		if(callLog == null){
			return;
		}
		serializer.startTag(XML_Namespace, XML_CallLog_Item);
		if(callLog.mNumber != null){
			serializer.attribute(XML_Namespace, XML_CallLog_Number, callLog.mNumber);
		}
		else{
		// always write the attribute, empty when there is no number
		serializer.attribute(XML_Namespace, XML_CallLog_Number, "");
		}
		
		// The contact name goes through escapeChar so characters illegal in XML 1.0 cannot break
		// the document; the number is written as given.
		serializer.attribute(XML_Namespace, XML_CallLog_Name, escapeChar(callLog.getContactName()));
		serializer.attribute(XML_Namespace, XML_CallLog_Date, DateTimeUtil.getXMLDate(callLog.mDate));
		serializer.attribute(XML_Namespace, XML_CallLog_Duration, String.valueOf(callLog.mDuration));	
		// Direction, type and date are each written twice: as readable text, and as the raw number
		// that readXMLLogInfo parses back.
		serializer.attribute(XML_Namespace, XML_CallLog_Direction, getDirectionToXML(callLog.mDirection));
		serializer.attribute(XML_Namespace, XML_CallLog_Type, getTypeToXML(callLog.mType));
		serializer.attribute(XML_Namespace, XML_CallLog_DirectionLong, String.valueOf(callLog.mDirection) );
		serializer.attribute(XML_Namespace, XML_CallLog_DateLong, String.valueOf(callLog.mDate) );
		serializer.attribute(XML_Namespace, XML_CallLog_TypeLong, String.valueOf(callLog.mType) );
		serializer.attribute(XML_Namespace, XML_CallLog_OriginalId, String.valueOf(callLog.mOrigId));
		serializer.attribute(XML_Namespace, XML_CallLog_SourceId, String.valueOf(callLog.mSource));
		
		serializer.endTag(XML_Namespace, XML_CallLog_Item);
	}

	/** read a single CallLog Item **/
	private static LogInfo readXMLLogInfo(XmlPullParser parser) {
		
		if(parser == null){
			return null;
		}

        LogInfo retVal = null;

		//Reading call info data
		try {
		    // Imported entries all get the fixed id -2; the stored OriginalId is not used.
		    int id = -2;

		    String number = parser.getAttributeValue(XML_Namespace, XML_CallLog_Number);
		    // A missing or non-numeric value throws inside valueOf; the catch logs it and the
		    // method returns null.
		    long date = Long.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_DateLong));
		    int duration = Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_Duration));
		    int direction = Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_DirectionLong));
		    int type = Integer.valueOf(parser.getAttributeValue(XML_Namespace, XML_CallLog_TypeLong));

            int source = 0;

            // source is 1 only for types LogType.isMessageType accepts when the manufacturer code
            // is not 2; otherwise it is 0.
            if (DeviceInfo.getDeviceManufacturer() != 2
                    && LogInfo.LogType.isMessageType(type)) {

                source = 1;
            }

			retVal = new LogInfo(source, id, number, date, duration, direction, type);

		} 
		catch (Exception ex) {
			ExceptionHandling.handleException(ex);
		}
        return retVal;
	}


	
	/**
	 * Maps direction 0 to INCOMING, 1 to OUTGOING, 2 to MISSED and 3 to REJECTED; any other code,
	 * e.g. 7, also gives MISSED.
	 */
	private static String getDirectionToXML(int callDirection) {
		switch (callDirection) {
			case 2:{
				return  XML_Direction_Missed;
			}
	
			case 3:{
				return  XML_Direction_Rejected;
			}
			
			case 1:{
				return  XML_Direction_Outgoing;
			}
			
			case 0:{
				return  XML_Direction_Incoming;
			}			

		}
		return XML_Direction_Missed;
	}
	
	/**
	 * Maps types 0 to 3 to PHONE, VIDEOPHONE, SMS and MMS. Unknown codes fall back to PHONE, so
	 * only TypeLong keeps them distinct.
	 */
	private static String getTypeToXML(int callType) {
		switch (callType) {
			case 0: {
				return XML_Type_Phone;
			}
	
			case 1:{
				return XML_Type_VideoPhone;
			}
			
			case 2:{
				return XML_Type_Sms;
			}
			
			case 3:
 			{
				return XML_Type_Mms;
			}
		}
		
		return XML_Type_Phone;
		
	}

	/**
	 * Writes the collection to destFile, replacing any existing content, with no progress
	 * listener. A null or empty collection still yields a Logs root with ItemCount 0. Returns true
	 * only when the XML was written and flushed; the stream is closed in every case.
	 */
	public static boolean exportCallLog(File destFile, Collection<LogInfo> callLogs){	

		if(destFile == null){
			return false;
		}	
		
		FileOutputStream outStream = null;

		boolean bRet = false;
		
		try{
			outStream = new FileOutputStream(destFile, false);		
			
			int iVal = getXMLFromCallLogs(outStream, callLogs, null);
			
			if(iVal == -1){
				return false;
			}
			
			outStream.flush();
			bRet = true;
		}
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            bRet = false;
        }
        finally {
			CloseableUtil.closeableClose(outStream);
		}
		
		return bRet; 
	}


	/**
	 * Keeps characters valid in XML, writes surrogate characters as
	 * prefixed hex codes and drops the other invalid ones.
	 * 
	 * @param argStr
	 * @return the escaped string, empty for null
	 */
	private static String escapeChar(String argStr) {

		if (argStr == null) {
			return "";
		}

		StringBuffer retVal = new StringBuffer("");
		char curChar;

		for (int iIdx = 0; iIdx < argStr.length(); iIdx++) {

			curChar = argStr.charAt(iIdx);

			if (curChar == 9 || // 0x9
					curChar == 10 || // 0xA
					curChar == 13 || // 0xD
					(curChar >= 32 && curChar <= 55295) || // 0x20 to
															// 0xD7FF
					(curChar >= 57344 && curChar <= 65533)) {
				// 0xE000 to 0xFFFD
				retVal.append(curChar);
			} else if ((curChar > 55295 && curChar < 57344)) {
				// 0xD800 to 0xDFFF

				retVal.append(XML_EncodePrefix);
				retVal.append(Integer.toHexString(curChar));
			}
		}
		return retVal.toString();
	}
}
