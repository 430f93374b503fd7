/*
 * Turns the app's log values and preference codes into display strings taken from the app's string
 * resources through AppContext. The name helpers return "" for a null LogInfo. The direction and
 * type lookups return "" for any code they do not list. The group and sort titles fall back to the
 * date label instead. getSortByTitle picks the field and the order separately: a switch chooses
 * the field label, and the code's parity alone chooses the order label.
 */
package com.elvefen.calllog.util;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.data.LogInfo;

/**
 * Display texts of the log values: names, directions, types, counts and the group and sort
 * choices.
 */
public final class GUIWrapperUtil {

	/**
	 * A fixed "\n", not the platform's line separator, so every device builds the same multi-line
	 * texts.
	 */
	public static String newLine() {
		return "\n";
	}

	/**
	 * A null LogInfo gives "" rather than null, so the result can go straight into a text view.
	 */
	public static String getContactName(LogInfo logInfo) {
		return (logInfo == null) ? "" : logInfo.getPrimaryName();
	}

	/**
	 * The same null rule as getContactName, applied to the secondary name.
	 */
	public static String getContactSubname(LogInfo logInfo) {
		return (logInfo == null) ? "" : logInfo.getSecondaryName();
	}

	/**
	 * "" for an unknown direction.
	 */
	public static String getCallDirectionName(int direction) {
		switch (direction) {
			case LogInfo.LogDirection.INCOMING:
				return AppContext.getResString(R.string.calldirection_incoming);
			case LogInfo.LogDirection.OUTGOING:
				return AppContext.getResString(R.string.calldirection_outgoing);
			case LogInfo.LogDirection.MISSED:
				return AppContext.getResString(R.string.calldirection_missed);
			case LogInfo.LogDirection.REJECTED:
				return AppContext.getResString(R.string.calldirection_rejected);
			default:
				return "";
		}
	}

	/**
	 * "" for an unknown type.
	 */
	public static String getCallTypeString(int type) {
		switch (type) {
			case LogInfo.LogType.PHONE:
				return AppContext.getResString(R.string.call_type_phone);
			case LogInfo.LogType.VIDEOPHONE:
				return AppContext.getResString(R.string.call_type_video_call);
			case LogInfo.LogType.SMS:
				return AppContext.getResString(R.string.call_type_sms);
			case LogInfo.LogType.MMS:
				return AppContext.getResString(R.string.call_type_mms);
			default:
				return "";
		}
	}

	/**
	 * The count is passed as a format argument to the resource, so the resource's placeholder
	 * decides how the number appears in the text.
	 */
	public static String getCallsNumber(int number) {
		return AppContext.getAppResources().getString(R.string.callstaticstics_callsnumber, number);
	}

	public static String getMessagesNumber(int number) {
		return AppContext.getAppResources().getString(R.string.callstaticstics_messagesnumber, number);
	}

	/**
	 * The group-by title with the current choice, e.g. "Group by: Date".
	 */
	public static String getGroupByTitle(int groupBy) {
		int byRes;
		switch (groupBy) {
			case AppPrefereces.GroupBy.CONTACT:
				byRes = R.string.by_contact;
				break;
			case AppPrefereces.GroupBy.DIRECTION:
				byRes = R.string.by_direction;
				break;
			case AppPrefereces.GroupBy.NONE:
				byRes = R.string.by_none;
				break;
			// Any code not listed above, unknown ones included, is shown as the date grouping.
			default:
				byRes = R.string.by_date;
				break;
		}
		return AppContext.getResString(R.string.groupby_title) + ": " + AppContext.getResString(byRes);
	}

	/**
	 * The sort-by title with the current field and order, e.g. "Sort by: Date (desc)". Even codes
	 * are descending, odd ones ascending (AppPrefereces.SortBy).
	 */
	public static String getSortByTitle(int sortBy) {
		int byRes;
		switch (sortBy) {
			case AppPrefereces.SortBy.CONTACT_DESC:
			case AppPrefereces.SortBy.CONTACT_ASC:
				byRes = R.string.by_contact;
				break;
			case AppPrefereces.SortBy.DIRECTION_DESC:
			case AppPrefereces.SortBy.DIRECTION_ASC:
				byRes = R.string.by_direction;
				break;
			case AppPrefereces.SortBy.DURATION_DESC:
			case AppPrefereces.SortBy.DURATION_ASC:
				byRes = R.string.by_duration;
				break;
			// Unlisted codes, unknown ones included, are shown as the date field.
			default:
				byRes = R.string.by_date;
				break;
		}
		// Only the parity counts here, even for codes that reached the default branch. For
		// example, a code of 4 gives 4 % 2 == 0 and reads as descending, and 5 gives 1 and reads
		// as ascending. A negative odd code gives -1 in Java, which is not 0, so it also reads as
		// ascending.
		int orderRes = (sortBy % 2 == 0) ? R.string.sortby_desc_short : R.string.sortby_asc_short;
		return AppContext.getResString(R.string.sortby_title) + ": " + AppContext.getResString(byRes) + " ("
				+ AppContext.getResString(orderRes) + ")";
	}
}
