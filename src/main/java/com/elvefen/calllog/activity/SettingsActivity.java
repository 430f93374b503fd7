/*
 * Builds the settings screen as one scrolling list of rows and routes each row tap to its action.
 * onCreate adds category headers and setting rows in screen order. Each row carries its integer
 * setting id as a view tag, so later updates (name, description, checkbox, visibility) find the
 * row by that tag. A tap toggles the row's checkbox if it has one and passes the id and the new
 * checked state to onItemClick. That method writes preferences, opens dialogs or starts
 * activities. Dialog callbacks, onActivityResult and refreshData then rewrite the affected rows in
 * place.
 */
package com.elvefen.calllog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.AsyncAction;
import com.elvefen.calllog.backup.DataStorageUtil;
import com.elvefen.calllog.backup.RequestOpBackup;
import com.elvefen.calllog.backup.StorageBase;
import com.elvefen.calllog.backup.StorageDropBox;
import com.elvefen.calllog.backup.StorageGoogleDrive;
import com.elvefen.calllog.comm.BroadcastMessage;
import com.elvefen.calllog.controls.CheckBoxButton;
import com.elvefen.calllog.dialog.BackupOpDlg;
import com.elvefen.calllog.dialog.DialogBase;
import com.elvefen.calllog.dialog.OptionsDlg;
import com.elvefen.calllog.dialog.PasswordSetDlg;
import com.elvefen.calllog.util.DateTimeUtil;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.GUIWrapperUtil;
import com.elvefen.calllog.util.ModulesUtil;
import com.elvefen.calllog.util.PasswordUtil;
import com.elvefen.calllog.util.ThemeUtils;

public class SettingsActivity extends BaseActivity {
    // view, dialer and other settings menu
    private final static int SETTING_REFRESH = 1;
    /**
     * Every setting id is both a switch case in onItemClick and the tag of its row. Update helpers
     * look rows up with findViewWithTag on the boxed Integer, which matches by equals and returns
     * the first hit, so ids must stay distinct or updates land on the wrong row.
     */
    private final static int SETTING_THEME = 2;
    private final static int SETTING_SELECTEDTAB = 3;
    private final static int SETTING_SPEEDDIAL = 4;
    private final static int SETTING_KEYPADTONE = 5;
    private final static int SETTING_ABOUT = 6;
    private final static int SETTING_DISCLAIMER = 7;
    private final static int SETTING_DATEFORMAT = 8;

    // backup settings menu
    private final static int SETTING_BACKUP_DEFAULT = 9;
    private final static int SETTING_BACKUP_DROPBOX = 10;
    private final static int SETTING_BACKUP_DRIVE = 11;

    // security settings menu
    private final static int SETTING_SECURITY_PASSWORD = 12;
    private final static int SETTING_SECURITY_HIDEAPP = 13;

    // feature settings menu
    private final static int SETTING_FEATURE_AUTODELETE = 14;
    private final static int SETTING_FEATURE_FAKECALL = 15;

    // upgrade to pro menu
    private final static int SETTING_PRO = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initView();

        // upgrade to PRO
        if (!ModulesUtil.instance().isProVersion()) {
            // The row is added only while the app is not the pro version. refreshData can later
            // hide it but cannot create it.
            addSettingItem(SETTING_PRO, R.string.upgrade_topro_title, R.string.setting_pro_descr, true);
        }

        // View settings
        addCategoryItem(R.string.setting_category_view);
        addSettingItem(SETTING_THEME, R.string.setting_theme_name, R.string.setting_theme_descr, false);
        addSettingItem(SETTING_SELECTEDTAB, R.string.setting_selecttab_name, R.string.setting_selecttab_descr, false);
        // The description is the readable form of the stored date format index, which defaults to
        // 0. The dialog callback rewrites it when the index changes.
        addSettingItem(SETTING_DATEFORMAT, AppContext.getResString(R.string.setting_dateformat_name),  DateTimeUtil.DateFormatPref.getDateFormatString(AppPrefereces.getIntPref("pref.view.dateformat", 0)), true, false, false);

        // Dialer
        addCategoryItem(R.string.setting_category_dialer);
        addSettingItem(SETTING_SPEEDDIAL, R.string.setting_speeddial_name, R.string.setting_speeddial_descr, false);
        // The checkbox starts checked when the stored tone value is above zero. The default of 1
        // means the tone is on until the user turns it off.
        addSettingItem(SETTING_KEYPADTONE, R.string.setting_keypadtone_name, R.string.setting_keypadtone_descr, true, true, (AppPrefereces.getIntPref("pref.dialer.keypadtone", 1) > 0));

        // Backups
        addCategoryItem(R.string.setting_category_backup);
        // The row is added with an empty description, and the next call fills it. The update
        // helpers do nothing if the tagged row does not exist yet, so add must come before update.
        addSettingItem(SETTING_BACKUP_DEFAULT, AppContext.getResString(R.string.setting_backup_default), "", false, false, false);
        updateDefaultStorage();
        addSettingItem(SETTING_BACKUP_DROPBOX, AppContext.getResString(R.string.setting_backup_dropbox), "", false, false, false);
        // Fills the Dropbox row's login description. This works only because the row was added on
        // the line before.
        updateExtStorageSettings(StorageDropBox.instance());
        addSettingItem(SETTING_BACKUP_DRIVE, AppContext.getResString(R.string.setting_backup_drive), "", true, false, false);
        updateExtStorageSettings(StorageGoogleDrive.instance());

        // Security settings
        if ( ModulesUtil.instance().hasAutoDelete() || ModulesUtil.instance().canHideApp()) {
            // A security header appears if either security feature is available. The rows below
            // are gated separately.
            addCategoryItem(R.string.setting_category_security);
        }

        if ( ModulesUtil.instance().hasAutoDelete() ) {
            addSettingItem(SETTING_SECURITY_PASSWORD, R.string.setting_password_name, R.string.setting_password_descr, false);
            // Sets the title with its protected or unprotected suffix right after the row exists.
            updatePasswordName();
        }
        if ( ModulesUtil.instance().canHideApp() ) {
            addSettingItem(SETTING_SECURITY_HIDEAPP, R.string.setting_hideapp_name, R.string.setting_hideapp_descr, true, true, ModulesUtil.isAppHidden(this));
            // Replaces the plain description with the format string filled with "#9999" as its
            // argument.
            updateSettingDescr(SETTING_SECURITY_HIDEAPP, String.format(getString(R.string.setting_hideapp_descr), "#9999"));
        }

        // Other settings
        addCategoryItem(R.string.setting_category_others);
        addSettingItem(SETTING_REFRESH, R.string.setting_refresh_name, R.string.setting_refresh_descr, false);
        addSettingItem(SETTING_DISCLAIMER, R.string.setting_disclaimer_name, R.string.setting_disclaimer_name, false);
        addSettingItem(SETTING_ABOUT, R.string.setting_about_name, R.string.setting_about_descr, true);
    }

    /**
     * Inflates a header, upper-cases its title and appends it. Headers and rows share one
     * container, so call order is display order.
     */
    private void addCategoryItem(int categoryNameId) {
        LinearLayout continer = getContainer();
        LinearLayout settingItem = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.view_setting_category, continer, false);

        TextView settingName = (TextView)settingItem.findViewById(R.id.settingCategoryName);
        settingName.setText(AppContext.getResStringUpper(categoryNameId));

        continer.addView(settingItem);
    }

    /**
     * Resolves both string resource ids and delegates to the String overload that builds the row.
     */
    private void addSettingItem( final int settingId,
                                 int settingNameId,
                                 int settingDescrId,
                                 boolean hideDivider,
                                 boolean hasCheckBox,
                                 boolean checkValue ) {

        addSettingItem(settingId,
                AppContext.getResString(settingNameId),
                AppContext.getResString(settingDescrId),
                hideDivider, hasCheckBox, checkValue);

    }

    /**
     * Shorthand for a row without a checkbox: hasCheckBox and checkValue are both false.
     */
    private void addSettingItem( int settingId, int settingNameId, int settingDescrId, boolean hideDivider) {
        addSettingItem(settingId,
                AppContext.getResString(settingNameId),
                AppContext.getResString(settingDescrId),
                hideDivider, false, false);
    }

    /**
     * Builds one row, wires its click handler and appends it to the container. The hideDivider
     * flag is passed as true for the last row of each group.
     */
    private void addSettingItem( final int settingId,
                                 String settingName,
                                 String settingDescr,
                                 boolean hideDivider,
                                 boolean hasCheckBox,
                                 final boolean checkValue)  {
        LinearLayout continer = getContainer();
        // Inflating with the container as parent but attachToRoot false gives the row correct
        // layout params. The explicit addView at the end then attaches it.
        RelativeLayout settingItem = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.view_setting_item, continer, false);
        ThemeUtils.instance().setPressedBackgroundTrans(settingItem);

        TextView textView = (TextView)settingItem.findViewById(R.id.settingItemName);
        textView.setText(settingName);

        textView = (TextView)settingItem.findViewById(R.id.settingItemDescr);
        textView.setText(settingDescr);

        final CheckBoxButton checkSettings = (CheckBoxButton)settingItem.findViewById(R.id.settingCheck);
        checkSettings.setVisibility(hasCheckBox ? View.VISIBLE : View.GONE);
        if (hasCheckBox)
            checkSettings.setChecked(checkValue);

        // This tag is what updateSettingName, updateSettingDescr, showSettingItem and
        // updateSettingCheckValue search for.
        settingItem.setTag(settingId);
        settingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Rows without a visible checkbox always report false to onItemClick.
                boolean newCheckValue = false;
                if (checkSettings.getVisibility() == View.VISIBLE) {
                    // Toggling happens before dispatch, so onItemClick receives the state after
                    // the tap. For example, tapping a checked keypad tone row passes false, and
                    // the preference is stored as 0.
                    checkSettings.toggle();
                    newCheckValue = checkSettings.isChecked();
                }

                onItemClick(settingId, newCheckValue);
            }
        });

        if (hideDivider) {
            settingItem.findViewById(R.id.settingItemDivider).setVisibility(View.GONE);
        }

        continer.addView(settingItem);
    }

    /**
     * Finds the tagged row and sets its title. If the container or row is missing, it silently
     * does nothing, for example for the password row when the auto-delete feature is off.
     */
    private void updateSettingName(int settingId, String name) {
        LinearLayout continer = getContainer();
        if (continer != null) {
            RelativeLayout relativeLayout = (RelativeLayout)continer.findViewWithTag(settingId);
            if ( relativeLayout != null ) {
                TextView textView = (TextView) relativeLayout.findViewById(R.id.settingItemName);
                textView.setText(name);
            }
        }
    }

    /**
     * Same tag lookup as updateSettingName, but rewrites the description line.
     */
    private void updateSettingDescr(int settingId, String descr) {
        LinearLayout continer = getContainer();
        if (continer != null) {
            RelativeLayout relativeLayout = (RelativeLayout)continer.findViewWithTag(settingId);
            if ( relativeLayout != null ) {
                TextView textView = (TextView) relativeLayout.findViewById(R.id.settingItemDescr);
                textView.setText(descr);
            }
        }
    }

    /**
     * Hides a row with GONE so it takes no space, or shows it again.
     */
    private void showSettingItem(int settingId, boolean show) {
        LinearLayout continer = getContainer();
        if (continer != null) {
            RelativeLayout relativeLayout = (RelativeLayout)continer.findViewWithTag(settingId);
            if ( relativeLayout != null ) {
                relativeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Sets a row's checkbox without going through the click handler, so onItemClick is not
     * triggered.
     */
    private void updateSettingCheckValue(int settingId, boolean checked) {
        LinearLayout continer = getContainer();
        if (continer != null) {
            RelativeLayout relativeLayout = (RelativeLayout)continer.findViewWithTag(settingId);
            if ( relativeLayout != null ) {

                CheckBoxButton checkSettings = (CheckBoxButton)relativeLayout.findViewById(R.id.settingCheck);
                checkSettings.setChecked(checked);
            }
        }
    }

    /**
     * Looks the container up on every call instead of caching it.
     */
    private LinearLayout getContainer() {
        return (LinearLayout)findViewById(R.id.settingsContainer);
    }

    /**
     * checkValue is meaningful only for rows with a checkbox and is false for all others.
     */
    private void onItemClick( int settingId, boolean checkValue ) {
        switch (settingId) {
            case SETTING_REFRESH:
                AsyncAction.rebuildLogs();
                break;
            case SETTING_THEME:
                startActivity(new Intent(this, ThemeActivity.class));
            break;
            case SETTING_BACKUP_DEFAULT:
                OptionsDlg.DefaultStorageOptionsDlg dlgSelectStorage = new OptionsDlg.DefaultStorageOptionsDlg();
                dlgSelectStorage.setOnOptionsDlgResultListener(new OptionsDlg.OnOptionsDlgResultListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        // Re-reads the default storage after any selection and refreshes the row
                        // description from it.
                        updateDefaultStorage();
                    }
                });
                dlgSelectStorage.show(getFragmentManager(), "");
                break;
            case SETTING_SELECTEDTAB:
                // The chosen tab option is only persisted. No row on this screen shows it, so
                // nothing is redrawn.
                OptionsDlg dlgSelected = OptionsDlg.newSelectedTabDlg();
                dlgSelected.setOnOptionsDlgResultListener(new OptionsDlg.OnOptionsDlgResultListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        // save preferences
                        AppPrefereces.setIntPref("pref.view.tabsetting", option);

                    }
                });
                dlgSelected.show(getFragmentManager(), "");
                break;
            case SETTING_SPEEDDIAL:
                startActivity(new Intent(this, SpeedDialActivity.class));
                break;
            case SETTING_KEYPADTONE:
                // Stores the new checked state as 1 or 0, matching the "> 0" test used when the
                // row is built.
                AppPrefereces.setIntPref("pref.dialer.keypadtone", checkValue ? 1 : 0);
                break;
            case SETTING_BACKUP_DROPBOX:
                changeExtStorageSettings(StorageDropBox.instance());
                break;
            case SETTING_BACKUP_DRIVE:
                changeExtStorageSettings(StorageGoogleDrive.instance());
                break;
            case SETTING_ABOUT:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case SETTING_DISCLAIMER: {
                // show disclaimer text
                DialogBase dlg = new DialogBase();
                dlg.setTitle(R.string.setting_disclaimer_name);
                dlg.setContentText(R.string.settings_disclaimer_message);
                dlg.setPositiveText(R.string.dialog_ok);
                dlg.show(getFragmentManager(), "");
            }
            break;
            case SETTING_DATEFORMAT: {
                OptionsDlg dlgDateFormat = OptionsDlg.newDateFormatDlg();
                dlgDateFormat.setOnOptionsDlgResultListener(new OptionsDlg.OnOptionsDlgResultListener() {
                    @Override
                    public void onOptionSelected(int option) {
                        // save preferences
                        final int oldDateFormat = AppPrefereces.getIntPref("pref.view.dateformat", 0);
                        // Work is done only when the format changed. It persists the index,
                        // rewrites the row, reinitializes DateTimeUtil so it picks up the new
                        // format, and broadcasts a refresh. Picking the current format does
                        // nothing.
                        if (oldDateFormat != option) {
                            AppPrefereces.setIntPref("pref.view.dateformat", option);
                            updateSettingDescr(SettingsActivity.SETTING_DATEFORMAT, DateTimeUtil.DateFormatPref.getDateFormatString(option));

                            // reload date format
                            DateTimeUtil.initialize();

                            // refresh call logs
                            BroadcastMessage.sendRefresh(1);
                        }
                    }
                });
                dlgDateFormat.show(getFragmentManager(), "");
            }
            break;
            case SETTING_SECURITY_PASSWORD: {
                PasswordSetDlg dlgPassword = PasswordSetDlg.newInstance();
                dlgPassword.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
                    @Override
                    public boolean onDialogResult(int result) {
                        // Only result 1 refreshes the title. The listener returns true for every
                        // result.
                        if (result == 1) {
                            updatePasswordName();
                        }
                        return true;
                    }
                });
                dlgPassword.show(getFragmentManager(), "");
            }
            break;
            case SETTING_SECURITY_HIDEAPP:
            {
                // checkValue is the state after the toggle. Unchecking un-hides at once, then
                // re-reads the real hidden state so the checkbox matches it.
                if (!checkValue) {
                    ModulesUtil.setAppHidden(this, false);
                    updateSettingCheckValue(SETTING_SECURITY_HIDEAPP, ModulesUtil.isAppHidden(this));
                } else {
                    // Checking does not hide yet. The box is reset to unchecked and stays so
                    // unless the confirmation dialog returns result 1.
                    updateSettingCheckValue(SETTING_SECURITY_HIDEAPP, false);

                    // show details dialog
                    DialogBase hideAskDlg = new DialogBase();
                    hideAskDlg.setTitle(R.string.setting_hideapp_name);
                    hideAskDlg.setContentText(
                            String.format(
                                    getString(R.string.settings_hide_icon_dialog_text),
                                    "#9999")
                    );
                    hideAskDlg.setPositiveText(R.string.dialog_yes);
                    hideAskDlg.setNegativeText(R.string.dialog_no);
                    hideAskDlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
                        @Override
                        public boolean onDialogResult(int result) {
                            if (result == 1) {
                                // After hiding, the checkbox shows the state read back from
                                // ModulesUtil, not the value the user asked for. The listener
                                // returns true for result 1 and false otherwise.
                                ModulesUtil.setAppHidden(SettingsActivity.this, true);
                                updateSettingCheckValue(SETTING_SECURITY_HIDEAPP, ModulesUtil.isAppHidden(SettingsActivity.this));
                                return true;
                            }
                            return false;
                        }
                    });
                    hideAskDlg.show(getFragmentManager(), "");

                }
            }
            break;
            case SETTING_FEATURE_AUTODELETE:
                // Persists the flag, then reinitializes ModulesUtil so the feature state is
                // rebuilt from preferences.
                AppPrefereces.setBoolPref("pref.feature.autodelete", checkValue);
                ModulesUtil.instance().initialize();
                break;
            case SETTING_FEATURE_FAKECALL:
                AppPrefereces.setBoolPref("pref.feature.fakecall", checkValue);
                ModulesUtil.instance().initialize();
                break;
            case SETTING_PRO:
                purchasePro();
                break;
            default:
                break;
        }
    }

    private void updateDefaultStorage() {
        // The description is the display name of whatever DataStorageUtil currently reports as
        // default.
        updateSettingDescr(SETTING_BACKUP_DEFAULT, DataStorageUtil.getDefaultStorage().mDisplayName);
    }

    private void updateExtStorageSettings(StorageBase storage) {
        try {
            // build storage description
            String storageName = storage.getStorageName();

            // Builds the description from login state. Logged in with account "x" and storage name
            // "Dropbox" gives: logged-in text, " (x).", a new line, then the logout hint followed
            // by 'Dropbox'. With an empty account name the parenthesised part is left out. When
            // logged out, it is the login hint plus the quoted name.
            StringBuilder settingsDescr = new StringBuilder();
            if (storage.hasLogIn()) {
                settingsDescr.append(getString(R.string.setting_loggedin_status));
                // append account name (if exists)
                String accountName = storage.getAccountName();
                if (!TextUtils.isEmpty(accountName)) {
                    settingsDescr.append(" (");
                    settingsDescr.append(accountName);
                    settingsDescr.append(")");
                }
                settingsDescr.append(".");
                settingsDescr.append(GUIWrapperUtil.newLine());
                settingsDescr.append(getString(R.string.setting_loggout_descr));
                settingsDescr.append("'");
                settingsDescr.append(storageName);
                settingsDescr.append("'");
            } else {
                settingsDescr.append(getString(R.string.setting_loggin_descr));
                settingsDescr.append("'");
                settingsDescr.append(storageName);
                settingsDescr.append("'");
            }

            // update storage settings (1 = Dropbox, 2 = Google Drive)
            if (storage.getStorageType() == 1)
                updateSettingDescr(SETTING_BACKUP_DROPBOX, settingsDescr.toString());
            // A storage type other than 1 or 2 updates no row.
            if (storage.getStorageType() == 2)
                updateSettingDescr(SETTING_BACKUP_DRIVE, settingsDescr.toString());

        } catch (Exception ex) {
            // Any failure while reading storage state goes to ExceptionHandling. This keeps
            // onCreate and the callbacks that call this method running.
            ExceptionHandling.handleException(ex);
        }
    }

    private void changeExtStorageSettings(final StorageBase storage ) {
        try {
            // When logged in, a tap asks for confirmation to log out. When logged out, it starts
            // authentication instead.
            if (storage.hasLogIn()) {
                String logoutTitle = getString(R.string.setting_loggout_dlgtitle);
                String storageName = storage.getStorageName();

                DialogBase dlg = new DialogBase();
                dlg.setTitle(storage.getStorageName());
                // The text is the logout prompt followed by the quoted storage name and " ?". The
                // dialog title is the storage name itself.
                dlg.setContentText(logoutTitle + "'" + storageName + "' ?");
                dlg.setPositiveText(R.string.dialog_yes);
                dlg.setNegativeText(R.string.dialog_no);
                dlg.setOnDialogResultListener(new DialogBase.OnDialogResultListener() {
                    @Override
                    public boolean onDialogResult(int result) {
                        if (result == 1) {
                            // Log out first, then rebuild the description so the row shows the
                            // logged-out text.
                            storage.logOut();
                            updateExtStorageSettings(storage);
                            return true;
                        }
                        return false;
                    }
                });
                dlg.show(getFragmentManager(), "");
            } else {
                // The request carries only the storage type. onActivityResult's 1006 case later
                // reads the type back from the returned intent to choose which row to refresh.
                RequestOpBackup.Storage request = new RequestOpBackup.Storage();
                request.mStorageInfo.mStorageType = storage.getStorageType();
                startActivityAuthStorage(request);
            }
        } catch (Exception ex) {
            ExceptionHandling.handleException(ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // This case handles a result intent that carries the RES_AUTH_OK flag, an optional
            // RES_AUTH_MESSAGE and the storage request.
            case 1006:
                if (data != null) {
                    RequestOpBackup.Storage request = RequestOpBackup.Storage.fromIntent(data);
                    // Success needs both RESULT_OK and the RES_AUTH_OK extra set to true. Either
                    // one missing leads to the error dialog with the returned message.
                    if ( resultCode == RESULT_OK &&
                         data.getBooleanExtra("elvefen.calllog.RES_AUTH_OK", false) ) {

                        if (request.mStorageInfo.mStorageType == 1)
                            updateExtStorageSettings(StorageDropBox.instance());
                        if (request.mStorageInfo.mStorageType == 2)
                            updateExtStorageSettings(StorageGoogleDrive.instance());

                    } else {
                        BackupOpDlg.showConnectionError( this,
                                                         request.mStorageInfo.mStorageType,
                                                         data.getStringExtra("elvefen.calllog.RES_AUTH_MESSAGE"));
                    }
                } else {
                    // With no result intent, neither storage type nor message is known, so -1 and
                    // null are passed.
                    BackupOpDlg.showConnectionError(this, -1, null);
                }

                break;
        }
    }

    /**
     * The title is the base password name plus a protected or unprotected suffix, chosen by
     * PasswordUtil. It is called at creation and after the password dialog returns result 1.
     */
    protected void updatePasswordName() {
        String passwordName = getString(R.string.setting_password_name);
        if ( PasswordUtil.isPasswordProtected() )
            passwordName += getString(R.string.setting_password_protected);
        else
            passwordName += getString(R.string.setting_password_unprotected);

        updateSettingName(SETTING_SECURITY_PASSWORD, passwordName);
    }

    @Override
    protected final void refreshData(int refreshType) {
        // Acts only when mStatus reports this refresh type as pending, then marks it done. For
        // type 3 it shows the pro row only while the app is not pro. If that row was never added,
        // nothing changes.
        if (mStatus.isRefresh(refreshType)) {

            if (refreshType == 3) {
                showSettingItem(SETTING_PRO, !ModulesUtil.instance().isProVersion());
            }

            // mark updates are done
            mStatus.refreshDone(refreshType);
        }
    }
}
