/*
 * Robolectric test of the favourites tab over four contacts: Bob starred, Cid and Dan with contact
 * counts 3 and 7, and Anna with neither. The list shows starred contacts under FAVORITES and the
 * others with a nonzero count under FREQUENT, highest count first. Anna is left out until she is
 * added through the menu's contact picker, which Phone.pick runs.
 */
package com.elvefen.calllog.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.fragment.FavoritesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {

	@Test
	public void favouritesTabShowsSearchesCallsAndAdds() throws Exception {
		HostProviders.register();
		int anna = HostProviders.addContact("Anna Berg", false, 0, "5550101");
		HostProviders.addContact("Bob Carter", true, 9, "5550202");
		HostProviders.addContact("Cid Dale", false, 3, "5550303");
		HostProviders.addContact("Dan Eck", false, 7, "5550404");
		MainActivityImpl main = HostProviders.startMain(null).get();
		FavoritesFragment tab = Phone.tab(main, 12);
		View list = tab.getView().findViewById(R.id.expandableListFavorite);
		// starred, then the others contacted, most contacted first
		assertEquals(Arrays.asList("FAVORITES", "Bob Carter", "FREQUENT", "Dan Eck", "Cid Dale"), HostProviders.texts(list));

		Phone.search(tab, "Bob");
		// Search filters the names but keeps both headers.
		assertEquals(Arrays.asList("FAVORITES", "Bob Carter", "FREQUENT"), HostProviders.texts(list));
		Phone.search(tab, "");

		// a long press calls, a tap opens the actions
		((View) HostProviders.find(list, "Dan Eck").getParent()).performLongClick();
		assertEquals("tel:5550404", shadowOf(main).getNextStartedActivity().getDataString());
		HostProviders.click(list, "Bob Carter");
		HostProviders.click(HostProviders.dialog(main).getView(), "Call 5550202");
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:5550202", call.getAction() + " " + call.getDataString());

		// add through the menu and the contact picker
		tab.getView().findViewById(R.id.actionBarSearch).findViewWithTag(2).performClick();
		HostProviders.click(HostProviders.popup(), "Add to favorites");
		Intent pick = shadowOf(main).getNextStartedActivity();
		// Row 0 of the picker, with no number to choose, returns Anna; the result is handed back
		// to the main screen as its activity result.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Phone.pick(pick, 0, null));
		HostProviders.finishBackgroundWork();
		Phone.layout(main);
		assertEquals(1, ContactsTabTest.starred(anna));
		// Anna now sits under FAVORITES before Bob, while FREQUENT is unchanged.
		assertEquals(Arrays.asList("FAVORITES", "Anna Berg", "Bob Carter", "FREQUENT", "Dan Eck", "Cid Dale"), HostProviders.texts(list));
	}
}
