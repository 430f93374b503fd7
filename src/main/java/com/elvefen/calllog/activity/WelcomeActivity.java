/*
 * Welcome screen that puts the app name into its title, tints two views through ThemeUtils, and
 * closes when the user continues.
 */
package com.elvefen.calllog.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.util.ThemeUtils;

///////////////////////////////////////////////////////////////////////////////////////////

public class WelcomeActivity
		extends BaseActivity
{
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_welcome);
		
		final TextView textView = ((TextView)findViewById(R.id.welcomeTitle));
		// The welcome_title resource is used as a format string whose argument is the app name.
		textView.setText(String.format(this.getString(R.string.welcome_title), this.getString(R.string.app_name)));
		
		// Each call gets a view plus two theme color attributes; which one applies is decided
		// inside ThemeUtils.
		ThemeUtils.instance().updatePreLOLBkColor(this.findViewById(R.id.welcomeUpgradeFeature),
		                                          R.attr.color_frontweak,
		                                          R.attr.color_back);
		ThemeUtils.instance().updatePreLOLBkColor(this.findViewById(R.id.welcomeContinue),
		                                          R.attr.color_specialstrong,
		                                          R.attr.color_special);
	}

	/*
	 * View onClick Implements
	 */
	public void onContinue(final View v)
	{
		// Finishing just removes this screen and returns to the activity beneath it on the back
		// stack.
		this.finish();
	}
}

///////////////////////////////////////////////////////////////////////////////////////////
