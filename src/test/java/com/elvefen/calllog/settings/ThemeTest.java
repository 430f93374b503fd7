/*
 * Checks the theme picker reached from the settings Theme row. It verifies that a chosen theme is
 * stored and applied to screens already open, and that Pro themes need a purchase first. Grid
 * cells are found by their visible name, walking up to the grid's direct child so each cell can be
 * clicked by position like a tap. Applied colors are compared by resolving color_main against each
 * activity's theme.
 */
package com.elvefen.calllog.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import com.elvefen.calllog.AppPrefereces;
import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.SettingsActivity;
import com.elvefen.calllog.activity.ThemeActivity;
import com.elvefen.calllog.dialog.ProVersionDlg;
import com.elvefen.calllog.inapputil.PaidBilling;
import com.elvefen.calllog.util.AppTheme;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	@Before
	public void setUp() {
		HostProviders.register();
	}

	@Test
	public void chosenThemeIsStoredAndOpenScreensComeBackInIt() {
		ActivityController<SettingsActivity> settings = Ui.openSettings();
		// The starting theme's color is read before the change, for the comparison at the end.
		int lightColor = color(settings.get(), R.attr.color_main);
		Intent themeIntent = Ui.row(settings.get(), "Theme");
		// Settings is paused while the picker is on top, so resume later acts like returning to
		// it.
		settings.pause();
		ThemeActivity theme = Ui.start(ThemeActivity.class, themeIntent).get();
		GridView grid = (GridView) theme.findViewById(R.id.gridViewTheme);
		// The picker offers 11 themes.
		assertEquals(11, grid.getCount());

		// Picking a free theme stores it and closes the picker.
		pick(grid, "Dark");
		assertTrue(theme.isFinishing());
		assertEquals(AppTheme.DARK, AppPrefereces.getIntPref(AppPrefereces.PrefKey.THEME, -1));

		// On resume, settings notices the new theme, finishes and starts a fresh copy, which comes
		// up in different colors.
		settings.resume();
		assertTrue(settings.get().isFinishing());
		Activity again = Ui.start(SettingsActivity.class, shadowOf(settings.get()).getNextStartedActivity()).get();
		assertNotEquals(lightColor, color(again, R.attr.color_main));
	}

	@Test
	public void proThemesAskForProUntilItIsBought() {
		ThemeActivity theme = Ui.start(ThemeActivity.class, Ui.row(Ui.openSettings().get(), "Theme")).get();
		GridView grid = (GridView) theme.findViewById(R.id.gridViewTheme);
		// Mono carries the Pro mark and Dark does not.
		assertEquals(View.VISIBLE, cell(grid, "Mono").findViewById(R.id.themePro).getVisibility());
		assertEquals(View.GONE, cell(grid, "Dark").findViewById(R.id.themePro).getVisibility());

		// not Pro: the Pro theme asks for Pro, the purchase fails, the theme stays
		pick(grid, "Mono");
		assertTrue(HostProviders.dialog(theme) instanceof ProVersionDlg);
		Ui.answer(theme, "Upgrade");
		// Upgrade while unpaid leads to the billing failure dialog; after OK the picker stays open
		// and the theme is still LIGHT.
		assertTrue(Ui.shows(HostProviders.dialog(theme).getView(), theme.getString(R.string.errmessage_getpro)));
		Ui.answer(theme, "OK");
		assertFalse(theme.isFinishing());
		assertEquals(AppTheme.LIGHT, AppTheme.instance().getThemeId());

		// bought: the marks go, the theme is taken
		PaidBilling.setPaid(true);
		pick(grid, "Mono");
		Ui.answer(theme, "Upgrade");
		// Re-laying out the grid and idling the looper redraws the cells, so the Pro mark reflects
		// the purchase.
		grid.requestLayout();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, cell(grid, "Mono").findViewById(R.id.themePro).getVisibility());
		// Now that Pro is bought, picking Mono takes it and closes the picker.
		pick(grid, "Mono");
		assertEquals(AppTheme.LIGHT_MONO, AppTheme.instance().getThemeId());
		assertTrue(theme.isFinishing());
	}

	private static View cell(GridView grid, String name) {
		View view = HostProviders.find(grid, name);
		// Climbs until the parent is the grid itself, because position lookup and item clicks need
		// the grid's direct child.
		while (view.getParent() != grid)
			view = (View) view.getParent();
		return view;
	}

	private static void pick(GridView grid, String name) {
		View cell = cell(grid, name);
		// The position and its item id are passed to performItemClick, which calls the grid's item
		// listener as a tap would.
		int position = grid.getPositionForView(cell);
		grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
		// Idling runs work posted by the click, such as showing a dialog, before the caller checks
		// the result.
		ShadowLooper.idleMainLooper();
	}

	private static int color(Activity activity, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so data holds the final color value.
		activity.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
