/*
 * Robolectric tests of the prayer pages. Each test goes from the start screen to the list and taps
 * a row to get a BookActivity built from the intent the list really sends. The tests then check
 * the pager position, page text and background colours, the favourite star and the result it hands
 * back to the list. They also cover sharing to the clipboard and the chooser, the banner against
 * network state, and a rebuild of an old database. The helpers lean on ListActivityTest.openList
 * and rows and on MainActivityTest.setOnline.
 */
package com.quarobex.familyprayers;

import static com.quarobex.familyprayers.ListActivityTest.openList;
import static com.quarobex.familyprayers.ListActivityTest.rows;
import static com.quarobex.familyprayers.MainActivityTest.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class BookActivityTest {
	/**
	 * Text of the prayer that row 7 opens; the share tests build their expected strings from it.
	 */
	static final String BRIDGET = "Hold our family together when we are far apart. Let each of us know that we are remembered in love.";
	/**
	 * Footer that sharing with the link appends after the prayer text.
	 */
	static final String LINK = "\n\n---\nhttps://play.google.com/store/apps/details?id=com.quarobex.familyprayers";

	/** A tap on a row of the list, and the prayer that it opens. */
	static BookActivity openBook(ListActivity list, int row) {
		((ListView) list.findViewById(R.id.lvMainList)).performItemClick(null, row, 0);
		// Under Robolectric the tap only records the intent the list started, so that same intent
		// builds the book and it gets exactly the extras the list sent.
		Intent intent = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(BookActivity.class, intent).setup().get();
	}

	static View page(BookActivity book, int position) {
		// FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager id and
		// the position, so only pages the pager has already created are found; any other position
		// gives a null fragment and a NullPointerException here.
		return book.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Unwraps a chooser intent to the ACTION_SEND intent inside it and fails the test if either
	 * action differs.
	 */
	static Intent shared(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measures, for the page that scrolls
	public void rowOpensItsPrayerAmongThePages() throws Exception {
		ListActivity list = openList();
		// Rows count the letter headers too: 0 "[", 1 Nameless, 2 "A", 3 Andrew, 4 Anna, 5 "B", 6
		// Benedict, 7 Bridget, so row 7 is the fifth prayer and the pager opens at page 4.
		BookActivity book = openBook(list, 7);
		assertEquals(4, book.pager.getCurrentItem());
		View page = page(book, 4);
		assertEquals(BRIDGET, text(page, R.id.mainText));
		assertEquals("Bridget", text(page, R.id.TextAuthor));
		assertEquals(View.VISIBLE, page.findViewById(R.id.TextAuthor).getVisibility());
		// Page 4 is white and page 3 uses odd_page_color, so the background alternates with the
		// page position.
		assertEquals(book.getResources().getColor(R.color.white_color), ((ColorDrawable) page.getBackground()).getColor());
		View previous = page(book, 3);
		assertEquals("Benedict", text(previous, R.id.TextAuthor));
		assertEquals(book.getResources().getColor(R.color.odd_page_color), ((ColorDrawable) previous.getBackground()).getColor());

		// only a text longer than its page scrolls
		BookActivity first = openBook(list, 1);
		// The same touch-down goes to two pages: the page whose text is longer than the screen
		// handles it, while the page that fits returns false because its scrolling was switched
		// off.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		assertTrue(page(first, 0).findViewById(R.id.myScroll).onTouchEvent(down));
		assertFalse(page(first, 1).findViewById(R.id.myScroll).onTouchEvent(down));
	}

	@Test
	public void starMakesAFavouriteAndTheListFollows() throws Exception {
		ListActivity list = openList();
		// Row 3 is Andrew, who is not yet a favourite, so the star starts off.
		BookActivity book = openBook(list, 3);
		ImageView star = book.findViewById(R.id.FavIndicator);
		assertEquals(R.drawable.star32_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		star.performClick();
		assertEquals(R.drawable.star32_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		book.findViewById(R.id.CloseIcon).performClick();
		assertTrue(book.isFinishing());
		// were_changes is "1" after the star changed and "0" when nothing changed; passing it back
		// through receiveResult makes the list rebuild with a Favorites section on top.
		assertEquals("1", shadowOf(book).getResultIntent().getStringExtra("were_changes"));
		shadowOf(list).receiveResult(book.getIntent(), Activity.RESULT_OK, shadowOf(book).getResultIntent());
		assertEquals("Favorites", rows(list).get(0));
		assertEquals("Andrew", rows(list).get(1));

		// the favourite opens from its own section, and going back unchanged leaves the list
		BookActivity again = openBook(list, 1);
		assertEquals(0, again.pager.getCurrentItem());
		assertEquals("Andrew", text(page(again, 0), R.id.TextAuthor));
		again.onBackPressed();
		assertEquals("0", shadowOf(again).getResultIntent().getStringExtra("were_changes"));
	}

	@Test
	public void shareCopiesAndSendsTheWholePrayer() throws Exception {
		BookActivity book = openBook(openList(), 7);
		book.findViewById(R.id.ShareIcon).performClick();
		// Shared text is author, blank line, prayer, then the link footer; the same string must
		// reach both the clipboard and EXTRA_TEXT.
		String full = "Bridget\n\n" + BRIDGET + LINK;
		ClipboardManager clipboard = (ClipboardManager) book.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(full, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		Intent chooser = shadowOf(book).getNextStartedActivity();
		// The chooser title is a shortened start of the prayer followed by three dots.
		assertEquals("Hold our family together when we are far...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(full, shared(chooser).getStringExtra(Intent.EXTRA_TEXT));
	}

	static DialogFragment tip(BookActivity book) throws Exception {
		book.findViewById(R.id.ShareFacebook).performClick();
		// settle lets the dialog transaction and any posted work run before the fragment is looked
		// up by its tag.
		StartApp.settle();
		return (DialogFragment) book.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
	}

	@Test
	public void sharingTipSendsWithOrWithoutTheLink() throws Exception {
		BookActivity book = openBook(openList(), 7);
		// A fresh tip dialog is opened for each button: btnWithLink keeps the footer, btnJustText
		// drops it, and both send through a chooser.
		tip(book).getView().findViewById(R.id.btnWithLink).performClick();
		assertEquals("Bridget\n\n" + BRIDGET + LINK, shared(shadowOf(book).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
		tip(book).getView().findViewById(R.id.btnJustText).performClick();
		assertEquals("Bridget\n\n" + BRIDGET, shared(shadowOf(book).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void bannerFollowsTheNetwork() throws Exception {
		BookActivity online = openBook(openList(), 3);
		TextView banner = online.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Ad", banner.getText().toString());

		// setOnline changes what ConnectivityManager reports, so a book opened offline hides the
		// banner; a later page change while online shows it and loads "Ad" into it.
		setOnline(false);
		BookActivity offline = openBook(openList(), 3);
		banner = offline.findViewById(R.id.adView);
		assertEquals(View.GONE, banner.getVisibility());
		setOnline(true);
		offline.pager.setCurrentItem(2, false);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Ad", banner.getText().toString());
	}

	@Test
	public void upgradeRebuildsTheTableAndKeepsUnchangedFavourites() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getDatabasePath("myDB").getParentFile().mkdirs();
		// An old database at version 4 is made by hand at the path the app opens as myDB, holding
		// two favourites and a prayer the app no longer ships.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("myDB"), null);
		old.execSQL("create table mytable (_id integer primary key autoincrement, author text, txt text, fav integer);");
		old.execSQL("insert into mytable (author, txt, fav) values (?, ?, 1), (?, ?, 1), (?, ?, 0)",
				new Object[] { "Bridget", BRIDGET, "Clara", "An older text.", "Zoe", "Gone now." });
		old.setVersion(4);
		old.close();

		// Opening the list rebuilds the table. Only the favourite whose text is unchanged keeps
		// its star, so Favorites holds Bridget alone and the list has 14 rows in all.
		ListActivity list = openList();
		assertEquals("Favorites", rows(list).get(0));
		assertEquals("Bridget", rows(list).get(1));
		assertEquals("[", rows(list).get(2));
		assertEquals(14, rows(list).size());
	}
}
