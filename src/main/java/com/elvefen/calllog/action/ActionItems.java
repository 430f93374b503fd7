/*
 * Defines the integer ids of the actions offered on log rows, contacts and backups. It maps each
 * id to a localized one-line label, a two-line label and an icon, using AppContext.getResString
 * and R resources. Callers pass the same id to each lookup. Ids that a mapping does not list yield
 * an empty string or icon 0 from that mapping.
 */
package com.elvefen.calllog.action;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;

public final class ActionItems {

	/**
	 * UNKNOWN, and any value not listed in a switch, falls through to the default case: an empty
	 * name and icon 0.
	 */
	public static final int UNKNOWN = 0;
	
	public static final int CALL = 1;
	public static final int SMS = 2;
	
	/**
	 * Values are grouped in blocks of ten: 1–2, then 10–16, 20s, 30s, 40s, 50s, 60s and 70s. A new
	 * id should not reuse a value, because each switch below matches on the raw int.
	 */
	public static final int DIAL = 10;
	public static final int VIEW_CONTACT = 11;
	public static final int ADD_CONTACT = 12;
	public static final int COPY_NUMBER = 13;
	public static final int DELETE_LOG = 14;
	public static final int DELETE_ALLLOG = 15;
	public static final int EXPORT_CONTACTLOG = 16;
	
	public static final int ADD_FAVORITE = 20;	
	public static final int REMOVE_FAVORITE = 21;
	
	public static final int REPLACE_SPEEDDIAL = 30;
	public static final int REMOVE_SPEEDDIAL = 31;
	
	public static final int VIEW_CONTACT_LOG = 40;
	public static final int SHARE_CONTACT_MESSAGE = 41;
	
	public static final int BACKUP_RESTORE = 50;
	public static final int BACKUP_REMOVE = 51;
	public static final int BACKUP_EXPORT = 52;
	
	public static final int ADD_AUTODELETE = 60;
	
	public static final int INSERT_FAKECALL = 61;
	
	/**
	 * AUTODELETED_DELETE_ALLLOG shares DELETE_ALLLOG's label and icon in all three mappings.
	 * AUTODELETED_DELETE_LOG shares DELETE_LOG's name only in getName.
	 */
	public static final int AUTODELETED_DELETE_LOG = 70;
	public static final int AUTODELETED_DELETE_ALLLOG = 71;
	
	
	/**
	 * Overload for ids whose label takes no extra text; it passes null as extraStr.
	 */
	public static String getName(int actionId) {
		return getName(actionId, null);
	}
	
	/**
	 * Only CALL and SMS use extraStr, which is joined to the title after a single space. For
	 * example, CALL with "5551234" yields the call title, a space, then "5551234". Every other
	 * listed id returns its resource string unchanged.
	 */
	public static String getName(int actionId, String extraStr) {
		String actionName = "";
		switch (actionId) {
			case CALL:
				actionName = AppContext.getResString(R.string.action_call_title) + " " + extraStr;
				break;
			case SMS:
				actionName = AppContext.getResString(R.string.action_message_title) + " " + extraStr;
				break;
			case ADD_CONTACT:
				actionName = AppContext.getResString(R.string.action_addcontact_title);
				break;
			case VIEW_CONTACT:
				actionName = AppContext.getResString(R.string.action_viewcontact_title);
				break;	
			case COPY_NUMBER:
				actionName = AppContext.getResString(R.string.action_copynumber_title);
				break;
			case DIAL:
				actionName = AppContext.getResString(R.string.action_dial_title);
				break;
			case DELETE_LOG:
			case AUTODELETED_DELETE_LOG:
				actionName = AppContext.getResString(R.string.action_deletelog_title);
				break;
			case DELETE_ALLLOG:
			case AUTODELETED_DELETE_ALLLOG:		
				actionName = AppContext.getResString(R.string.action_deletealllogs_title);
				break;
			case EXPORT_CONTACTLOG:
				actionName = AppContext.getResString(R.string.action_exportlogs_title);
				break;
			case ADD_FAVORITE:
				actionName = AppContext.getResString(R.string.action_addfavorite_title);
				break;
			case REMOVE_FAVORITE:
				actionName = AppContext.getResString(R.string.action_removefavorite_title);
				break;
			case VIEW_CONTACT_LOG:
				actionName = AppContext.getResString(R.string.action_viewcontactlog_title);
				break;
			case SHARE_CONTACT_MESSAGE:
				actionName = AppContext.getResString(R.string.action_sharecontactmessage_title);
				break;		
			case REPLACE_SPEEDDIAL:
				actionName = AppContext.getResString(R.string.action_replacespeeddial_title);
				break;
			case REMOVE_SPEEDDIAL:
				actionName = AppContext.getResString(R.string.action_removespeeddial_title);
				break;
			case BACKUP_RESTORE:
				actionName = AppContext.getResString(R.string.action_backup_restore);
				break;	
			case BACKUP_REMOVE:
				actionName = AppContext.getResString(R.string.action_backup_remove);
				break;	
			case BACKUP_EXPORT:
				actionName = AppContext.getResString(R.string.action_backup_export);
				break;	
			case ADD_AUTODELETE:
				actionName = AppContext.getResString(R.string.action_addautodelete_title);
				break;
			case INSERT_FAKECALL:
				actionName = AppContext.getResString(R.string.action_insertfakecall_title);
				break;				
			// UNKNOWN is listed next to default only for clarity; both leave actionName as "".
			case UNKNOWN:
			default:
				break;
		}
		return actionName;
	}
	
	/**
	 * Uses the separate "2title" resources, and extraStr is appended with no space inserted. This
	 * mapping covers fewer ids than getName: DIAL, DELETE_LOG, the favorite, speed-dial, backup,
	 * contact-log and share ids all return "".
	 */
	public static String getName2Lines(int actionId, String extraStr) {
		String actionName = "";
		switch (actionId) {
			case CALL:
				actionName = AppContext.getResString(R.string.action_call_2title) + extraStr;
				break;
			case SMS:
				actionName = AppContext.getResString(R.string.action_message_2title) + extraStr;
				break;
			case ADD_CONTACT:
				actionName = AppContext.getResString(R.string.action_addcontact_2title);
				break;
			case VIEW_CONTACT:
				actionName = AppContext.getResString(R.string.action_viewcontact_2title);
				break;	
			case COPY_NUMBER:
				actionName = AppContext.getResString(R.string.action_copynumber_2title);
				break;
			case DELETE_ALLLOG:
			case AUTODELETED_DELETE_ALLLOG:				
				actionName = AppContext.getResString(R.string.action_deletealllogs_2title);
				break;
			case EXPORT_CONTACTLOG:
				actionName = AppContext.getResString(R.string.action_exportlogs_2title);
				break;
			case ADD_AUTODELETE:
				actionName = AppContext.getResString(R.string.action_addautodelete_2title);
				break;
			case INSERT_FAKECALL:
				actionName = AppContext.getResString(R.string.action_insertfakecall_2title);
				break;				
			default:
				break;
		}
		return actionName;
	}
	
	
	/**
	 * Returns a drawable id, or 0 for ids not listed, such as DIAL, DELETE_LOG, the favorite,
	 * speed-dial and backup ids. VIEW_CONTACT and ADD_CONTACT share one icon.
	 */
	public static int getImageResId(int actionId) {
		int resId = 0;
		
		switch (actionId) {
			case CALL: 
				resId = R.drawable.ic_call;
				break;
			case SMS:
				resId = R.drawable.ic_message;
				break;
			case VIEW_CONTACT:
			case ADD_CONTACT:
				resId = R.drawable.ic_contact;
				break;						
			case COPY_NUMBER:
				resId = R.drawable.ic_copy;
				break;
			case DELETE_ALLLOG:
			case AUTODELETED_DELETE_ALLLOG:	
				resId = R.drawable.ic_delete;
				break;
			case EXPORT_CONTACTLOG:
				resId = R.drawable.ic_export;
				break;	
			case ADD_AUTODELETE:
				resId = R.drawable.ic_autodelete;
				break;
			case INSERT_FAKECALL:
				resId = R.drawable.ic_fakecall;
				break;	
			default:
				break;
		}
		
		return resId;
	}
}
