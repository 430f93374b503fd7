package com.elvefen.calllog.defaultsms;

import android.os.Bundle;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.BaseActivity;

/**
 * Activity used for composing a new message. The activity does nothing other
 * than showing a notice; it exists to make the app eligible as a default SMS
 * app.
 */
@SuppressWarnings("deprecation")
public final class ComposeSMSActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Super.
		super.onCreate(savedInstanceState);

		// Set view.
		setContentView(R.layout.activity_composesms);
		// The notice's format string takes the app name as its argument.
		final TextView tv1 = (TextView) findViewById(R.id.composeSmsTitle);
		tv1.setText(String.format(getString(R.string.fakesms_default),
				getString(R.string.app_name)));
	}

	/**
	 * Checked on every resume, so the restore prompt comes back each time the user returns while
	 * this app is still the default.
	 */
	@Override
	protected void onResume() {
		// Super.
		super.onResume();

		// Check for default set-up.
		SMSDefaultActions.checkIsDefaultSmsApp(this);
	}
}
