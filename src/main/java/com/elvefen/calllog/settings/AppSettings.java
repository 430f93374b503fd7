/*
 * Names the private preferences file and the preference keys and action strings used across the
 * app, grouped by the subsystem that uses them. SwipeParams reads its swipe settings from the file
 * named by SETTINGS_FILE_NAME.
 */
package com.elvefen.calllog.settings;

public final class AppSettings
{
	/**
	 * Opened with Context.MODE_PRIVATE by SwipeParams, so these values live in a file private to
	 * the app.
	 */
	public static final String SETTINGS_FILE_NAME = "elvefen.calllogmanager.settings";
	
	public static final class SMSManagerDef
	{
		public static final String LAST_SMS_TIME = "elvefen.setting.smsmanager.last.sms.time";
		public static final String POST_PROCESS = "elvefen.setting.smsmanager.post.processing";
		public static final String SMS_PROCESS_INCOMING = "elvefen.setting.smsmanager.process.incoming";
		public static final String SMS_PROCESS_OUTGOING = "elvefen.setting.smsmanager.process.outgoing";
		public static final String SMS_INCOMING_DELAY = "elvefen.setting.smsmanager.incoming.delay";
	}
	
	public static final class RuleEngingeDef
	{
		public static final String RULE_ENABLED_DELETE = "elvefen.setting.rule.delete";
		public static final String RULE_KEEP_AUTODELETE = "elvefen.setting.rule.keeplogs";
		public static final String ACTION_RULE_KEEP_AUTODELETE_CHANGED = "elvefen.setting.rule.keeplogs.changed";
		public static final String ACTION_RULE_ENGINE_STATE_CHANGED = "elvefen.setting.rule.state.changed";
	}
	
	public static final class LogManagerDef
	{
		public static final String LAST_LOG_ID = "elvefen.setting.logmanager.last.id";
		public static final String ACTION_LOG_REFRESHED = "elvefen.action.logmanager.refreshed";
		public static final String ACTION_LOG_EXTRA_TYPE = "logmanager.change.type";
		/**
		 * The two values are distinct bits, so a value stored under ACTION_LOG_EXTRA_TYPE can
		 * carry both by OR-ing them, giving 0x3.
		 */
		public static final int ACTION_LOG_EXTRA_LOG = 0x1;
		public static final int ACTION_LOG_EXTRA_CONTACTS = 0x2;
	}
}
