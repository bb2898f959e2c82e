/*
 * Robolectric tests of the prayer list. They cover rows grouped under letter headers, the letter
 * strip in each orientation and how a tap on a letter scrolls, and the menu that clears favourites
 * and toggles smooth scrolling. They also check how interstitials and the offline notice are held
 * to one per 30 seconds through the time fields of the shared ShowAds instance. openList and rows
 * are reused by BookActivityTest.
 */
package com.quarobex.familyprayers;

import static com.quarobex.familyprayers.MainActivityTest.setOnline;
import static com.quarobex.familyprayers.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

	/** The list as the start button opens it. */
	static ListActivity openList() throws Exception {
		// Going through MainActivity's start button means the list is built from the intent the
		// app really sends.
		Activity main = StartApp.launch();
		main.findViewById(R.id.start_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
	}

	static List<String> rows(ListActivity list) {
		ListView lv = list.findViewById(R.id.lvMainList);
		List<String> rows = new ArrayList<String>();
		// Each row view is built fresh from the adapter and only the first word of its text is
		// kept, so "Andrew …" gives "Andrew" and a header stays as its one word.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvText)).getText()
					.toString().split(" ")[0]);
		return rows;
	}

	static List<String> strip(ListActivity list) {
		LinearLayout abc = list.findViewById(R.id.abcVertical);
		List<String> tags = new ArrayList<String>();
		// Letter views are identified by their tags, "abc_" plus the letter, in strip order.
		for (int i = 0; i < abc.getChildCount(); i++) tags.add(abc.getChildAt(i).getTag().toString());
		return tags;
	}

	static void tapLetter(ListActivity list, String letter) {
		list.findViewById(R.id.abcVertical).findViewWithTag("abc_" + letter).performClick();
		// Idling the main looper for 2 seconds lets a smooth or delayed scroll finish before the
		// position is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * The strip when there are no favourites; with favourites, abc_fav comes first.
	 */
	static final List<String> LETTERS = Arrays.asList("abc_[", "abc_A", "abc_B", "abc_C", "abc_D");

	@Test
	public void listGroupsPrayersUnderLetters() throws Exception {
		ListActivity list = openList();
		assertEquals(Arrays.asList("[", "[Nameless]:", "A", "Andrew", "Anna", "B", "Benedict", "Bridget",
				"C", "Clara", "Columba", "D", "Dorothy"), rows(list));
		assertEquals(LETTERS, strip(list));
		assertEquals(View.VISIBLE, list.findViewById(R.id.scrollVertical).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.paneHorizontal).getVisibility());

		ListView lv = list.findViewById(R.id.lvMainList);
		// The B header is row 5, after "[", Nameless, "A", Andrew and Anna, so the list tops at 5;
		// the A header at row 2 is then reached with smooth scrolling off.
		tapLetter(list, "B");
		assertEquals(5, lv.getFirstVisiblePosition());
		list.smooth_scroll = false;
		tapLetter(list, "A");
		assertEquals(2, lv.getFirstVisiblePosition());
	}

	@Test
	public void landscapeShowsTheHorizontalStrip() throws Exception {
		// "+land" switches the resource qualifiers to landscape before the activity is built, so
		// the vertical strip hides and the horizontal pane shows with one child per letter.
		RuntimeEnvironment.setQualifiers("+land");
		ListActivity list = openList();
		assertEquals(View.GONE, list.findViewById(R.id.scrollVertical).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.paneHorizontal).getVisibility());
		assertEquals(LETTERS.size(), ((LinearLayout) list.findViewById(R.id.abcHorizontal)).getChildCount());
	}

	@Test
	public void menuClearsFavouritesAndTogglesSmoothScroll() throws Exception {
		// setFav writes a favourite straight into the database before the list opens, and the list
		// then shows Clara under Favorites with abc_fav first in the strip.
		DB db = new DB(RuntimeEnvironment.getApplication());
		db.open();
		db.setFav(1, 5);
		ListActivity list = openList();
		assertEquals(Arrays.asList("Favorites", "Clara", "["), rows(list).subList(0, 3));
		assertEquals("abc_fav", strip(list).get(0));
		tapLetter(list, "fav");
		assertEquals(0, ((ListView) list.findViewById(R.id.lvMainList)).getFirstVisiblePosition());

		// A PopupMenu only supplies an empty Menu; the activity's own menu callbacks fill it and
		// set its check state.
		Menu menu = new PopupMenu(list, list.findViewById(R.id.lvMainList)).getMenu();
		list.onCreateOptionsMenu(menu);
		list.onPrepareOptionsMenu(menu);
		// Clearing removes every favourite from the database and rebuilds both the list and the
		// strip without the section.
		list.onOptionsItemSelected(menu.findItem(R.id.action_clear_fav));
		assertFalse(db.hasFavs());
		assertEquals("[", rows(list).get(0));
		assertEquals(LETTERS, strip(list));

		// Smooth scroll starts checked; selecting it flips the field, the check mark and the
		// "smooth_scroll" preference, which is stored as the string "0".
		list.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.smooth_scroll).isChecked());
		list.onOptionsItemSelected(menu.findItem(R.id.smooth_scroll));
		assertFalse(menu.findItem(R.id.smooth_scroll).isChecked());
		assertFalse(list.smooth_scroll);
		assertEquals("0", list.getPreferences(Activity.MODE_PRIVATE).getString("smooth_scroll", null));
		db.close();
	}

	@Test
	public void interstitialEvery30Seconds() throws Exception {
		ListActivity list = openList();
		// ShowAds is one shared instance, so lastShow is the time of the last interstitial across
		// all activities.
		ShowAds ads = ShowAds.getInstance();
		assertTrue(ads.SecondActivityAd.isLoaded());
		// Moving lastShow 31 s into the past puts the next tap outside the 30 s window, so the
		// interstitial shows before the book starts and lastShow becomes now.
		ads.lastShow = System.currentTimeMillis() - 31000;
		ListView lv = list.findViewById(R.id.lvMainList);
		lv.performItemClick(null, 3, 0);
		assertEquals(BookActivity.class.getName(), started(list));
		long shown = ads.lastShow;
		assertTrue(System.currentTimeMillis() - shown < 1000);

		// within 30 s of that ad back closes the list at once
		list.onBackPressed();
		// Back within 30 s of that ad finishes the list without another ad; after lastShow is
		// moved back again, back on a new list shows the ad first and stamps a later time.
		assertTrue(list.isFinishing());
		assertEquals(shown, ads.lastShow);

		ListActivity again = openList();
		ads.lastShow = System.currentTimeMillis() - 31000;
		again.onBackPressed();
		assertTrue(ads.lastShow > shown);
		assertTrue(again.isFinishing());
	}

	@Test
	public void offlineNoticeAtMostOnceIn30Seconds() throws Exception {
		// Offline, opening the list starts OfflineAdDialog straight away.
		setOnline(false);
		ListActivity list = openList();
		assertEquals(OfflineAdDialog.class.getName(), started(list));
		ListView lv = list.findViewById(R.id.lvMainList);
		lv.performItemClick(null, 3, 0);
		// The tap right after that notice only starts the book, and its intent is kept to build
		// the book further down.
		Intent book = shadowOf(list).getNextStartedActivity();
		assertNull(started(list));

		// Pressing OK closes the notice and stamps offlineLasShow with the current time, even
		// though it had just been moved back.
		Activity notice = Robolectric.buildActivity(OfflineAdDialog.class).setup().get();
		ShowAds ads = ShowAds.getInstance();
		ads.offlineLasShow -= 31000;
		notice.findViewById(R.id.btnOk).performClick();
		assertTrue(notice.isFinishing());
		assertTrue(System.currentTimeMillis() - ads.offlineLasShow < 1000);

		ads.offlineLasShow -= 31000;
		lv.performItemClick(null, 3, 0);
		// the latest start comes first
		assertEquals(OfflineAdDialog.class.getName(), started(list));
		assertEquals(BookActivity.class.getName(), started(list));
		// Back right after that notice finishes the list without showing another one.
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertNull(started(list));

		// page swipes in a prayer open it too, once the 30 s are over
		BookActivity pages = Robolectric.buildActivity(BookActivity.class, book).setup().get();
		assertNull(started(list));
		ads.offlineLasShow -= 31000;
		// A page change in the book starts the notice once 30 s have passed since the last one;
		// the change right after it starts nothing.
		pages.pager.setCurrentItem(2, false);
		assertEquals(OfflineAdDialog.class.getName(), started(list));
		pages.pager.setCurrentItem(3, false);
		assertNull(started(list));
	}
}
