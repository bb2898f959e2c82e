/*
 * Shows the prayer list as one flat list of items grouped under letter headers, with an optional
 * favourites section first, plus a clickable alphabet strip that jumps to each header. The
 * alphabet views are built first and seed every letter with position 0. Building the list then
 * overwrites each letter's entry with the real header position, so the two builders must run in
 * that order. Tapping a non-header row opens BookActivity with that row's letter-number key. A
 * result flagged as changed, or clearing favourites, rebuilds the maps, the alphabet views and the
 * adapter in place.
 */
package com.quarobex.familyprayers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the click listener for every alphabet view (via their tags) and for the list rows.
 */
public class ListActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	ListView lvMainList;
	LVAdapter lvAdapter;
	/**
	 * Keyed by adapter position from 0 with no gaps, so its size is the list length the adapter
	 * reports.
	 */
	HashMap<Integer, ListItemData> listItems;
	LinearLayout abcVertical, abcHorizontal;
	/**
	 * Alphabet keys in display order; "fav" comes first only when the database has favourites.
	 */
	ArrayList<String> filterABC;
	/**
	 * Maps an alphabet key to the list position of its header; letters with no header in the list
	 * stay at the 0 written by PrepareABC.
	 */
	HashMap<String, Integer> filterABCtoListPosition;
	DB db;
	SharedPreferences sPref;
	ShowAds showAds;
	int sdk = Build.VERSION.SDK_INT; // версия API
	/**
	 * Mirrors the "smooth_scroll" preference ("1" means on, which is also the default) and picks
	 * between animated and instant jumps.
	 */
	boolean smooth_scroll;

	private static final String PACKAGE = "com.quarobex.familyprayers";
	public static final String FAVORITES = "Favorites";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);

		db = new DB(this);
		db.open();

		listItems = new HashMap<Integer, ListItemData>();
		filterABC = new ArrayList<String>();
		filterABCtoListPosition = new HashMap<String, Integer>();

		abcVertical = (LinearLayout) findViewById(R.id.abcVertical);
		abcHorizontal = (LinearLayout) findViewById(R.id.abcHorizontal);
		lvMainList = (ListView) findViewById(R.id.lvMainList);
		ScrollView scrollVertical = (ScrollView) findViewById(R.id.scrollVertical);
		LinearLayout paneHorizontal = (LinearLayout) findViewById(R.id.paneHorizontal);

		// PrepareABC must run before PrepareList, otherwise its zero placeholders would overwrite
		// the header positions that PrepareList records.
		PrepareABC();
		PrepareList();

		lvAdapter = new LVAdapter(this);
		lvMainList.setAdapter(lvAdapter);
		lvMainList.setOnItemClickListener(this);

		// если альбомная ориентация экрана
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			scrollVertical.setVisibility(View.GONE);
			paneHorizontal.setVisibility(View.VISIBLE);
		} else {// если портретная ориентация
			scrollVertical.setVisibility(View.VISIBLE);
			paneHorizontal.setVisibility(View.GONE);
		}

		sPref = getPreferences(Activity.MODE_PRIVATE);
		smooth_scroll = sPref.getString("smooth_scroll", "1").equals("1");

		showAds = ShowAds.getInstance();
		// Ads are initialised only on a fresh start, not when the activity is recreated with saved
		// state, such as after rotation.
		if (savedInstanceState == null)
			showAds.SecondInitAndShow(this);

	}// onCreate

	/**
	 * Back is routed to showAds with true instead of the default behaviour; opening a prayer calls
	 * the same method with false.
	 */
	@Override
	public void onBackPressed() {
		showAds.showSecondAdv(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		db.close();
	}

	/**
	 * Header rows ignore clicks. Other rows pass their LetterNumber, such as "A3" or "FAV1", as
	 * the start position under request code 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent subActivity = new Intent(this, BookActivity.class);
		ListItemData tmpData = listItems.get(position);
		if (!tmpData.isHeader) {
			subActivity.putExtra(PACKAGE + ".startposition",
					tmpData.LetterNumber);
			startActivityForResult(subActivity, 1);
			showAds.showSecondAdv(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child activity that returns no Intent leaves the list unchanged; the "were_changes"
		// extra must be present whenever data is returned.
		if (data != null) {
			String were_changes = data.getStringExtra("were_changes");
			if (were_changes.equals("1")) {
				RefreshThisActivity();
			}
		}
	}

	/**
	 * Builds one view per alphabet key twice, once for each orientation container, and tags each
	 * view "abc_" plus the key so onClick can find its list position.
	 */
	public void PrepareABC() {

		LayoutInflater ltInflater = getLayoutInflater();
		if (db.hasFavs()) {
			// The favourites key is lower-case "fav", matching the "abc_fav" tag, and it always
			// points to position 0, where PrepareList puts the favourites header.
			String letter = "fav";
			filterABC.add(letter);
			filterABCtoListPosition.put(letter, 0);

			View item = ltInflater.inflate(R.layout.abc_fav_star, abcVertical,
					false);
			item.setTag("abc_fav");
			item.setOnClickListener(this);
			abcVertical.addView(item);

			item = ltInflater.inflate(R.layout.abc_fav_star, abcVertical, false);
			item.setTag("abc_fav");
			item.setOnClickListener(this);
			abcHorizontal.addView(item);
		}

		Cursor c = db.getABC();
		if (c.moveToFirst()) {
			int idColAuthor = c.getColumnIndex("letter");

			do {
				// Upper-cased so the key matches the header letter that PrepareList takes from the
				// first character of the author name.
				String letter = c.getString(idColAuthor).toUpperCase();

				filterABC.add(letter);
				filterABCtoListPosition.put(letter, 0);

				View item = ltInflater.inflate(R.layout.abc_text_item_vertical,
						abcVertical, false);
				TextView curTxtItem = (TextView) item
						.findViewById(R.id.abcVerticalText);
				curTxtItem.setText(letter);
				curTxtItem.setTag("abc_" + letter);
				curTxtItem.setOnClickListener(this);
				abcVertical.addView(item);

				item = ltInflater.inflate(R.layout.abc_text_item_vertical,
						abcHorizontal, false);
				curTxtItem = (TextView) item.findViewById(R.id.abcVerticalText);
				curTxtItem.setText(letter);
				curTxtItem.setTag("abc_" + letter);
				curTxtItem.setOnClickListener(this);
				abcHorizontal.addView(item);
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Walks the database rows once and assigns consecutive positions, inserting a header before
	 * each new group. This relies on favourite rows coming first and on rows with the same first
	 * author letter being adjacent. Example: two favourites and then authors "Anna", "Boris" give
	 * 0 Favorites header, 1 FAV1, 2 FAV2, 3 header A, 4 A1, 5 header B, 6 B1, and map A to 3 and B
	 * to 5.
	 */
	public void PrepareList() {
		Cursor c = db.getDBData();
		if (c.moveToFirst()) {

			int idColTxt = c.getColumnIndex("txt");
			int idColAuthor = c.getColumnIndex("author");
			int idColFav = c.getColumnIndex("fav");

			int pos = 0;
			// Counts items within the current group from 1 and resets at each header; together
			// with the group label it forms the key that is passed to BookActivity.
			int posLetterNumber = 1;
			String txt;
			String author;
			Integer fav;
			String currentLetter = "";
			String letter;

			do {
				txt = c.getString(idColTxt);
				author = c.getString(idColAuthor);
				letter = author.substring(0, 1).toUpperCase();
				fav = c.getInt(idColFav);

				// The favourites header is added only when the very first row is a favourite;
				// later favourite rows join that group without any header.
				if (fav == 1 && pos == 0) {
					currentLetter = "FAV";
					posLetterNumber = 1;

					// add header fav
					ListItemData currentData = new ListItemData(FAVORITES, "",
							true);
					listItems.put(pos, currentData);
					pos++;
				} else if (fav == 0 && !currentLetter.equals(letter)) {
					currentLetter = letter;
					posLetterNumber = 1;

					// add header
					ListItemData currentData = new ListItemData(currentLetter,
							"", true);
					listItems.put(pos, currentData);
					try {
						filterABCtoListPosition.put(currentLetter, pos);
					} catch (Exception e) {
					}
					pos++;
				}
				ListItemData currentData;
				currentData = new ListItemData(txt, author, false,
						currentLetter + posLetterNumber);
				listItems.put(pos, currentData);
				pos++;
				posLetterNumber++;
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Starts an animated scroll and installs a one-shot listener. When scrolling goes idle, the
	 * listener removes itself and scrolls to the same target again: smoothly above API 15, with an
	 * instant setSelection otherwise. This corrects a first animation that stops short of the
	 * target.
	 */
	public void mySmoothScroll(final AbsListView listView, final int position,
			final int offset, final int duration) {

		listView.smoothScrollToPositionFromTop(position, offset, duration);
		// repeat the scroll once the first one stops, so the target lands exactly
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// Cleared first so that the second scroll going idle does not trigger yet
					// another one.
					listView.setOnScrollListener(null);
					if (sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						listView.smoothScrollToPositionFromTop(position,
								offset, duration);
					else
						listView.setSelection(position);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		String curTag;

		// Views without a tag end the click here.
		try {
			curTag = v.getTag().toString();
		} catch (Exception e) {
			return;
		}

		try {
			// Tags look like "abc_A" or "abc_fav"; the part after the underscore is the key into
			// filterABCtoListPosition.
			String[] tmpArr = curTag.split("_");
			if (tmpArr[0].equals("abc")) {
				Integer position = filterABCtoListPosition.get(tmpArr[1]);
				final View curView = v;
				// Highlights the tapped letter and restores the default colour 200 ms later on the
				// main thread.
				curView.setBackgroundColor(getResources().getColor(
						R.color.pressed_color));
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						curView.setBackgroundColor(getResources().getColor(
								R.color.default_color));
					}
				}, 200);

				if (smooth_scroll) {
					mySmoothScroll(lvMainList, position, 0, 300);
				} else {
					lvMainList.setSelection(position);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adapter over listItems with three row layouts. The ListView recycles views only within the
	 * same view type, so a convertView it passes in already has the layout that matches its type.
	 */
	public class LVAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_HEADER = 1;
		private static final int TYPE_HEADER_FAV = 2;
		private Context mContext;

		public LVAdapter(Context c) {
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = c;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			ListItemData currentData = listItems.get(position);
			int type;
			// Only the header at position 0 whose text equals FAVORITES gets the star layout;
			// every other header uses the plain header layout.
			if (currentData.isHeader && position == 0
					&& (currentData.txt).equals(FAVORITES))
				type = TYPE_HEADER_FAV;
			else if (currentData.isHeader)
				type = TYPE_HEADER;
			else
				type = TYPE_ITEM;
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must match the number of distinct values that getItemViewType returns, here 0 to 2.
			return 3;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ListItemData currentData;

			int type = getItemViewType(position);
			if (convertView == null) {
				switch (type) {
				case TYPE_ITEM:
					view = inflater.inflate(R.layout.list_item, parent, false);
					break;
				case TYPE_HEADER:
					view = inflater.inflate(R.layout.list_header_item, parent,
							false);
					break;
				case TYPE_HEADER_FAV:
					view = inflater.inflate(R.layout.list_header_fav, parent,
							false);
					break;
				}
			}
			currentData = listItems.get(position);
			TextView tvText = (TextView) view.findViewById(R.id.tvText);
			// Headers are built with an empty author, so they show their txt, which is the letter
			// or "Favorites"; item rows show the author.
			tvText
					.setText(currentData.author == "" ? currentData.txt
							: currentData.author);

			return view;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_list, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Re-reads the stored preference every time the menu opens, so the check mark follows the
		// saved value.
		sPref = getPreferences(Activity.MODE_PRIVATE);
		MenuItem menuItemSmoothScroll = menu.findItem(R.id.smooth_scroll);
		menuItemSmoothScroll
				.setChecked(sPref.getString("smooth_scroll", "1").equals("1"));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = true;

		if (item.getItemId() == R.id.action_clear_fav) {
			ClearFavs();
		} else {
			if (item.getItemId() == R.id.smooth_scroll) {
				// The new state is the inverse of the current check mark. It is saved as "1" or
				// "0" and then read back, so the item, the field and the preference agree.
				boolean is_checked = (!item.isChecked() ? true : false);
				sPref = getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				ed.putString("smooth_scroll", (is_checked == true ? "1" : "0"));
				ed.commit();
				item.setChecked(sPref.getString("smooth_scroll", "1").equals("1") ? true
						: false);
				smooth_scroll = item.isChecked();
			}
			// Only the smooth-scroll branch reaches super; clearing favourites returns true
			// directly.
			bRet = super.onOptionsItemSelected(item);
		}

		return bRet;
	}

	private void ClearFavs() {
		db.ClearFavs();
		RefreshThisActivity();
	}

	/**
	 * Rebuilds everything from the database in the same order as onCreate, while keeping the
	 * existing adapter and list view.
	 */
	private void RefreshThisActivity() {

		filterABC = null;
		filterABCtoListPosition = null;
		listItems = null;
		listItems = new HashMap<Integer, ListItemData>();
		filterABC = new ArrayList<String>();
		filterABCtoListPosition = new HashMap<String, Integer>();

		// The old alphabet views are removed first, because PrepareABC appends and would otherwise
		// duplicate every letter.
		abcVertical.removeAllViews();
		abcHorizontal.removeAllViews();

		PrepareABC();
		PrepareList();
		// The adapter reads listItems live, so notifying it is enough to redraw the rows. The list
		// is then reset to the top.
		lvAdapter.notifyDataSetChanged();
		lvMainList.setSelection(0);
	}

}
