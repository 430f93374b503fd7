/*
 * Shows the app name in upper case and the installed version name, and opens external pages for
 * the support, feedback and store-listing rows. The six public handlers take a View, the signature
 * Android needs for click handlers named in a layout, and each passes straight to CustomActions or
 * AppStore. Setup in onCreate runs inside one try block, so a failure in any step leaves the later
 * rows without their pressed-background styling.
 */
package com.elvefen.calllog.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllog.AppContext;
import com.elvefen.calllog.R;
import com.elvefen.calllog.action.CustomActions;
import com.elvefen.calllog.util.AppStore;
import com.elvefen.calllog.util.ExceptionHandling;
import com.elvefen.calllog.util.ThemeUtils;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();

        // The catch covers getPackageInfo, which throws a checked exception if the package cannot
        // be found, and any cast or lookup failure in the lines after it; the error goes to
        // ExceptionHandling and the screen still opens.
        try {
            ((TextView) findViewById(R.id.aboutAppName)).setText(AppContext.getResStringUpper(R.string.app_name));

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            ((TextView) findViewById(R.id.aboutVersionValue)).setText(version);

            ThemeUtils.instance().setPressedBackgroundTrans(findViewById(R.id.aboutAppLink));
            ThemeUtils.instance().setPressedBackgroundTrans(findViewById(R.id.aboutAppEmail));
            ThemeUtils.instance().setPressedBackgroundTrans(findViewById(R.id.aboutAppRate));

            // These three rows pass R.attr.color_mainfade, 0 and true to the overload, while the
            // link, email and rating rows above use the default overload.
            ThemeUtils.instance()
                .setPressedBackgroundTrans(findViewById(R.id.aboutAppCLM), R.attr.color_mainfade, 0, true);
            ThemeUtils.instance()
                .setPressedBackgroundTrans(findViewById(R.id.aboutAppUCL), R.attr.color_mainfade, 0, true);
            ThemeUtils.instance()
                .setPressedBackgroundTrans(findViewById(R.id.aboutAppCLB), R.attr.color_mainfade, 0, true);
        }
        catch (Exception ex) {
            ExceptionHandling.handleException(ex);
            // Failed to update app info
        }
    }

    public void onAboutDeveloper(View v) {
        CustomActions.actionViewSupportPage(this);
    }

    public void onAboutSupport(View v) {
        CustomActions.actionSendFeedBack(AboutActivity.this);
    }

    public void onAboutRating(View v) {
        // Rating and onAboutCLM open the same package id, this app's own listing.
        AppStore.viewAppStore(this, "com.elvefen.calllog");
    }

    public void onAboutCLM(View v) {
        AppStore.viewAppStore(this, "com.elvefen.calllog");
    }

    public void onAboutUCL(View v) {
        AppStore.viewAppStore(this, "com.elvefen.unlimitedcalllog");
    }

    public void onAboutCLB(View v) {
        AppStore.viewAppStore(this, "com.elvefen.calllogsmsbackup");
    }
}
