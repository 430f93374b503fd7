/*
 * Robolectric tests of the contacts tab. setUp adds Anna Berg with two numbers, a starred bob
 * Carter and one contact for each letter from D to Z to the test contacts provider. It then starts
 * the main screen and switches to tab 11, the contacts list. The tests act on the list's first
 * visible row through its photo, a tap or a long press, and answer the dialogs and popups. Results
 * are checked through the started intents with assertStarted or the provider's STARRED column with
 * starred. One test runs the contact rebuild's background tasks by hand to check that a change
 * arriving mid-rebuild is not lost.
 */
package com.elvefen.calllog.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvefen.calllog.HostProviders;
import com.elvefen.calllog.R;
import com.elvefen.calllog.activity.ContactDetailsActivity;
import com.elvefen.calllog.activity.MainActivityImpl;
import com.elvefen.calllog.fragment.ContactsFragment;
import com.elvefen.calllog.manager.ContactManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

	private MainActivityImpl mMain;
	private ContactsFragment mTab;
	private ListView mList;
	private int mAnna;

	@Before
	public void setUp() throws Exception {
		HostProviders.register();
		mAnna = HostProviders.addContact("Anna Berg", false, 0, "555-0101", "555-0199");
		HostProviders.addContact("bob Carter", true, 0, "5550202");
		for (char c = 'D'; c <= 'Z'; c++)
			HostProviders.addContact(c + "ora", false, 0, "77700" + (int) c);
		mMain = HostProviders.startMain(null).get();
		mTab = Phone.tab(mMain, 11);
		mList = (ListView) mTab.getView().findViewById(R.id.listContactResult);
	}

	@Test
	public void aContactAddedWhileTheContactsAreRebuiltIsLoadedByTheNextRebuild() {
		List<Runnable> background = new ArrayList<>();
		// Background tasks are queued here instead of run, so the test decides when each rebuild
		// reads the contacts.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ContactManager contacts = ContactManager.instance();
		contacts.onDataChange(1); // DBMonitor's call for a contacts change
		ShadowLooper.idleMainLooper(); // the screen asks for a rebuild
		while (!background.isEmpty())
			background.remove(0).run(); // it reads the contacts
		HostProviders.addContact("Cara", false, 0, "5550303");
		contacts.onDataChange(1); // the next change comes before that rebuild ends
		ShadowLooper.idleMainLooper();
		// Idling after each task lets a finished rebuild start the next one that the second change
		// asked for; the loop ends when no task is left.
		while (!background.isEmpty()) {
			background.remove(0).run();
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, contacts.getContactList("cara").size());
	}

	@Test
	public void contactsTabListsSearchesScrollsAndActs() {
		// bob sorts after Anna despite its lower-case b, so the list order ignores case.
		assertEquals(Arrays.asList("Anna Berg", "bob Carter"), HostProviders.texts(mList).subList(0, 2));
		// Row 1 is bob, starred in setUp.
		assertEquals(View.VISIBLE, mList.getChildAt(1).findViewById(R.id.contactListStar).getVisibility());

		// A-Z index: touching "M" shows it and scrolls to Mora
		View index = mTab.getView().findViewById(R.id.listContactScroll);
		// A y of 12.5/26 of the index's height is the middle of the 13th of 26 letter slots, which
		// is M.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() * 12.5f / 26, 0));
		assertEquals(Arrays.asList("M"), HostProviders.texts(mTab.getView().findViewById(R.id.listContactLetter)));
		// A layout pass is needed before the list's children reflect the scroll.
		Phone.layout(mMain);
		assertEquals("Mora", HostProviders.texts(mList.getChildAt(0)).get(0));
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 0, 0));
		assertEquals(View.GONE, mTab.getView().findViewById(R.id.listContactLetter).getVisibility());

		// search by a later name token and by number
		Phone.search(mTab, "Car");
		assertEquals(Arrays.asList("bob Carter"), HostProviders.texts(mList));
		// Anna's number was stored as 555-0199, yet 0199 finds her; the dialog and intents below
		// show her numbers without the dash.
		Phone.search(mTab, "0199");
		assertEquals(Arrays.asList("Anna Berg"), HostProviders.texts(mList));

		// quick actions on the photo: call one of Anna's numbers, view her
		mList.getChildAt(0).findViewById(R.id.contactListImage).performClick();
		HostProviders.click(HostProviders.popup(), "Call\nAnna Berg");
		HostProviders.click(HostProviders.dialog(mMain).getView(), "5550101");
		assertStarted(Intent.ACTION_CALL, "tel:5550101");
		mList.getChildAt(0).findViewById(R.id.contactListImage).performClick();
		HostProviders.click(HostProviders.popup(), "View\ncontact");
		assertStarted(Intent.ACTION_VIEW, Contacts.CONTENT_URI + "/" + mAnna);

		// the row's actions: message, share, details
		rowActions("Message Anna Berg");
		HostProviders.click(HostProviders.dialog(mMain).getView(), "5550199");
		assertStarted(Intent.ACTION_SENDTO, "sms:5550199");
		rowActions("Share contact");
		// The shared text is the name, then each number on a Mobile line, 555-0199 before
		// 555-0101.
		assertEquals("Anna Berg\nMobile: 5550199\nMobile: 5550101", assertStarted(Intent.ACTION_SENDTO, "sms:").getStringExtra("sms_body"));
		rowActions("View call history");
		Intent details = shadowOf(mMain).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details screen receives 5550199 as the number whose calls it shows.
		assertEquals("5550199", details.getStringExtra(ContactDetailsActivity.REQ_LOG_NUMBER));
	}

	@Test
	public void favouriteOnAndOffIsStoredAndShownAtOnce() {
		rowActions("Add to favorites");
		assertEquals(1, starred(mAnna));
		assertEquals(View.VISIBLE, mList.getChildAt(0).findViewById(R.id.contactListStar).getVisibility());
		// the row now offers the opposite action
		mList.getChildAt(0).findViewById(R.id.itemFront).performLongClick();
		assertTrue(HostProviders.texts(HostProviders.dialog(mMain).getView()).contains("Remove from favorites"));
		rowActions("Remove from favorites");
		assertEquals(0, starred(mAnna));
		assertEquals(View.GONE, mList.getChildAt(0).findViewById(R.id.contactListStar).getVisibility());
	}

	private void rowActions(String action) {
		// Acts on row 0, Anna, and lays the screen out again so the row's star reflects the
		// change.
		mList.getChildAt(0).findViewById(R.id.itemFront).performClick();
		HostProviders.click(HostProviders.dialog(mMain).getView(), action);
		Phone.layout(mMain);
	}

	private Intent assertStarted(String action, String data) {
		// Consumes the next started intent, so checks must follow the actions in order; the intent
		// is returned for its extras.
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		return intent;
	}

	static int starred(int contactId) {
		// Reads STARRED for one contact id; moveToFirst assumes the contact exists.
		// FavoritesTabTest reuses this.
		Cursor c = HostProviders.resolver().query(Contacts.CONTENT_URI, new String[] { Contacts.STARRED },
				Contacts._ID + " = ?", new String[] { String.valueOf(contactId) }, null);
		c.moveToFirst();
		int starred = c.getInt(0);
		c.close();
		return starred;
	}
}
