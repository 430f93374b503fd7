package com.elvefen.calllog.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.ProdConstants;
import com.elvefen.calllog.comm.BroadcastMessage;

/**
 * Which modules the app offers: the Pro version as the billing check stored it, the auto-delete
 * and fake-call features, effects, and the hidden launcher icon.
 */
public final class ModulesUtil {

	/**
	 * The launcher entry that hiding the app disables (an alias of MainActivityLauncher in the
	 * manifest, so the launcher itself can still be started).
	 */
	private static final String LAUNCHER_ALIAS = "com.elvefen.calllog.Launcher";

	private static ModulesUtil sInstance;

	private boolean mHasAutoDelete;
	private boolean mHasFakeCall;

	private ModulesUtil() {
		initialize();
	}

	public synchronized static ModulesUtil instance() {
		if (sInstance == null) {
			sInstance = new ModulesUtil();
		}
		return sInstance;
	}

	/**
	 * Reloads the feature switches from the settings.
	 */
	public void initialize() {
		mHasAutoDelete = AppPrefereces.getBoolPref(AppPrefereces.PrefKey.FEATURE_AUTODELETE, true);
		mHasFakeCall = AppPrefereces.getBoolPref(AppPrefereces.PrefKey.FEATURE_FAKECALL, true);
	}

	/**
	 * True only when the billing check stored PRO; a fresh install is not Pro.
	 */
	public boolean isProVersion() {
		return AppPrefereces.getIntPref(AppPrefereces.PrefKey.VERSION_TYPE,
				AppPrefereces.VersionType.UNKNOWN) == AppPrefereces.VersionType.PRO;
	}

	/**
	 * Stores the billing check's answer and tells the open screens.
	 */
	public void setIsProVersion(boolean isProVersion) {
		AppPrefereces.setIntPref(AppPrefereces.PrefKey.VERSION_TYPE,
				isProVersion ? AppPrefereces.VersionType.PRO : AppPrefereces.VersionType.LITE);
		BroadcastMessage.sendRefresh(BroadcastMessage.RefreshType.VERSION_PRO);
	}

	public boolean hasAutoDelete() {
		return mHasAutoDelete;
	}

	public boolean hasFakeCall() {
		return mHasFakeCall;
	}

	/**
	 * How many calls, and how many messages, the free version lists.
	 */
	public int getRestrictedCount() {
		return ProdConstants.EXTRA_LOG_COUNT;
	}

	public boolean useEffects() {
		return AppPrefereces.getBoolPref(AppPrefereces.PrefKey.USE_EFFECTS, true);
	}

	public boolean canHideApp() {
		return true;
	}

	public static boolean isAppHidden(Context context) {
		int state = context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, LAUNCHER_ALIAS));
		return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	}

	public static void setAppHidden(Context context, boolean hidden) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, LAUNCHER_ALIAS),
				hidden ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				PackageManager.DONT_KILL_APP);
	}
}
