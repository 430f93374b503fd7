/*
 * Entry screen with no layout of its own: it decides whether to show the welcome screen, then
 * opens the main screen and finishes. On the first run it marks the welcome screen as seen and
 * starts it for a result, and opens the main screen when that result comes back; on other runs it
 * opens the main screen at once. A version check is requested in the main screen's intent when a
 * counter or the version type calls for it.
 */
package com.elvefen.calllog.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvefen.calllog.AppPrefereces;

public class MainActivityLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!startWelcomeActivity()) 
        {
            startMainActivity();
        }
    }

    protected boolean startWelcomeActivity()
    {
        boolean isSow = false;

        int welcomeVersion = AppPrefereces.getIntPref("pref.feature.welcomeversion", 0);

        if (welcomeVersion == 0) 
        {
            // Saved before the welcome screen starts, so it appears only once even if the user
            // leaves it early.
            AppPrefereces.setIntPref("pref.feature.welcomeversion", 1);

            Intent i = new Intent(this, WelcomeActivity.class);
            startActivityForResult(i, 1009);

            isSow = true;
        }

        return isSow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // returning from the welcome screen
        if (requestCode == 1009)
        {
            // Any result code moves on to the main screen.
            startMainActivity();
        }
    }

    protected void startMainActivity()
    {
        Intent i = new Intent(this, MainActivityImpl.class);

        boolean check = false;

        // Version type 1, the default, always requests a check; any other type increments a saved
        // counter on each launch and requests a check once it passes 30, i.e. from the 31st launch
        // on, since nothing here resets it.
        int versionType = AppPrefereces.getIntPref("pref.feature.versiontype", 1);
        if (versionType == 1)
        {
            check = true;
        }
        else
        {
            int checkCount = AppPrefereces.getIntPref("pref.feature.checkversioncount", 0);
            checkCount++;
            
            AppPrefereces.setIntPref("pref.feature.checkversioncount", checkCount);
            
            if (checkCount > 30) 
            {
                check = true;
            }
        }
        
        if (check)
        {
            i.putExtra("elvefen.REQ_CHECK_VERSION", true);
        }

        startActivity(i);

        // Finishing removes this screen, so pressing back in the main screen does not return here.
        finish();
    }
}
