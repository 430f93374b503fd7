/*
 * Checks the password feature through the settings and main screens: setting, confirming, changing
 * and clearing it, and how it guards the Auto-delete menu entry. The helpers find each dialog
 * field by its label text, step to the label's parent and take the passwordValue view inside it,
 * then press the dialog button through Ui.answer. PasswordUtil.getPassword() is read directly to
 * see what was stored.
 */
package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.AutoDeleteActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.dialog.PasswordAskDlg;
import com.elvefen.calllog.dialog.PasswordSetDlg;
import com.elvefen.calllog.util.PasswordUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void passwordSetInSettingsGuardsTheAutoDeleteRules() {
		Activity settings = Ui.openSettings().get();
		Ui.row(settings, "Password (off)");
		// The old password is null because none is set yet, so the dialog has no old-password
		// field.
		setPassword(settings, null, "1234", "1234");
		// A matching pair closes the dialog, and the row title switches from off to on.
		assertNull(HostProviders.dialog(settings));
		assertTrue(Ui.shows(settings.getWindow().getDecorView(), "Password (on)"));

		MainActivityImpl main = Ui.openMain();
		// With a password set, the Auto-delete entry starts nothing and opens PasswordAskDlg
		// instead.
		assertNull(Ui.menu(main, "Auto-delete"));
		assertTrue(HostProviders.dialog(main) instanceof PasswordAskDlg);
		// A wrong password gives the invalid toast and still starts no activity.
		enter(main, "9999");
		assertEquals(main.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Choosing the entry again and giving 1234 starts AutoDeleteActivity.
		Ui.menu(main, "Auto-delete");
		enter(main, "1234");
		assertEquals(AutoDeleteActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordIsSetOnlyWithMatchingConfirmationAndChangedOrClearedOnlyWithTheOldOne() {
		Activity settings = Ui.openSettings().get();
		Ui.row(settings, "Password (off)");
		// A mismatched confirmation shows the not-match toast, keeps the set dialog open and
		// leaves the stored password empty.
		setPassword(settings, null, "1234", "4321");
		assertEquals(settings.getString(R.string.password_notmatch), ShadowToast.getTextOfLatestToast());
		assertTrue(HostProviders.dialog(settings) instanceof PasswordSetDlg);
		assertEquals("", PasswordUtil.getPassword());
		// A matching retry in the same dialog stores 1234, the starting point for the change
		// checks below.
		setPassword(settings, null, "1234", "1234");

		// change: the wrong old password is refused, the right one lets it change
		Ui.row(settings, "Password (on)");
		// A wrong old password is refused, and 1234 stays stored.
		setPassword(settings, "1111", "55", "55");
		assertEquals(settings.getString(R.string.password_invalid), ShadowToast.getTextOfLatestToast());
		assertEquals("1234", PasswordUtil.getPassword());
		setPassword(settings, "1234", "55", "55");
		assertEquals("55", PasswordUtil.getPassword());

		// clear: empty new password, the rules open without asking
		Ui.row(settings, "Password (on)");
		// An empty new password and confirmation, given with the right old password, clear it, and
		// the row returns to off.
		setPassword(settings, "55", "", "");
		assertTrue(Ui.shows(settings.getWindow().getDecorView(), "Password (off)"));
		MainActivityImpl main = Ui.openMain();
		// Without a password the menu entry starts AutoDeleteActivity directly.
		assertEquals(AutoDeleteActivity.class.getName(), Ui.menu(main, "Auto-delete").getComponent().getClassName());
	}

	/** Fills the open PasswordSetDlg (old is null when it has no such field) and presses Set. */
	private static void setPassword(Activity activity, String old, String password, String confirm) {
		View dialog = HostProviders.dialog(activity).getView();
		// Only the change dialog has an old-password field; the first-time dialog has no label to
		// find.
		if (old != null)
			field(dialog, R.string.password_old).setText(old);
		field(dialog, R.string.password_new).setText(password);
		field(dialog, R.string.password_confirm).setText(confirm);
		Ui.answer(activity, "Set");
	}

	private static TextView field(View dialog, int label) {
		// Looking fields up by label keeps the test independent of their order in the layout.
		View row = (View) HostProviders.find(dialog, dialog.getContext().getString(label)).getParent();
		return (TextView) row.findViewById(R.id.passwordValue);
	}

	/**
	 * Types into the ask dialog's single passwordValue field and confirms with OK.
	 */
	private static void enter(Activity activity, String password) {
		((TextView) HostProviders.dialog(activity).getView().findViewById(R.id.passwordValue)).setText(password);
		Ui.answer(activity, "OK");
	}
}
