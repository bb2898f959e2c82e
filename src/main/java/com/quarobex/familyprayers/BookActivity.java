/*
 * Shows the prayers stored by DB as a swipeable book, one page per row, and lets the reader mark
 * favourites and share a page's text. onCreate opens DB, has PrepareBook load every row into
 * bookPages keyed by page position, then builds the pager whose adapter reads those same entries.
 * onPageSelected keeps currentPage in step with the pager, and the click handlers act on
 * bookPages.get(currentPage). Favourite toggles are written to the database and to the in-memory
 * entry, and onBackPressed reports whether any toggle happened through the activity result.
 */
package com.quarobex.familyprayers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;

public class BookActivity extends FragmentActivity implements
     ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * The four header icons all send their clicks to this activity's onClick, which tells them
	 * apart by view id.
	 */
	ImageView imgFavStar,CloseIcon, ShareIcon, ShareFacebook;
	/**
	 * Maps page position (0, 1, 2 …) to the row shown on that page, so the pager, page titles and
	 * click handlers all look up the same objects.
	 */
	HashMap<Integer, ListItemData> bookPages;
	DB db;
	/**
	 * currentPage is set only by onPageSelected, and intStartPosition is the page to open first,
	 * found by PrepareBook.
	 */
	Integer currentPage, intStartPosition;
	private static final String PACKAGE = "com.quarobex.familyprayers";
	String strStartPosition = "";
	ViewPager pager;
	PagerAdapter pagerAdapter;
	/**
	 * Set by any favourite toggle and returned to the caller as "were_changes" when the activity
	 * closes.
	 */
	Boolean HasChanged = false;
	ShowAds showAds;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_main);
		// The caller's page label, such as "A3" or "FAV1", which PrepareBook matches against its
		// generated labels.
		strStartPosition = getIntent().getExtras().getString(PACKAGE + ".startposition");
		db = new DB(this);
		db.open();
//      initiate views
		imgFavStar = (ImageView) findViewById(R.id.FavIndicator);
		CloseIcon = (ImageView) findViewById(R.id.CloseIcon);
		ShareIcon = (ImageView) findViewById(R.id.ShareIcon);
		ShareFacebook = (ImageView) findViewById(R.id.ShareFacebook);
		CloseIcon.setOnClickListener(this);
		ShareIcon.setOnClickListener(this);
		ShareFacebook.setOnClickListener(this);
		imgFavStar.setOnClickListener(this);

//      end of views  
		bookPages = new HashMap<Integer, ListItemData>();
		intStartPosition = 0;
//prepare book pages reading them from DB
        PrepareBook();
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter =
            new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);  
        pager.addOnPageChangeListener(this);
        // ViewPager does not report a selection when the requested item is already current, so
        // opening at page 0 needs the manual onPageSelected call to set currentPage and the star
        // icon.
        pager.setCurrentItem(intStartPosition);
        if (intStartPosition == 0) { onPageSelected(0);}
        
        showAds = ShowAds.getInstance();
        showAds.showBannerAds(this);
	}
	
	/**
	 * Reads all rows in DB's order (favourites first, then by author ignoring case) and gives each
	 * a label built from a group name plus a running number. For example, favourite rows followed
	 * by authors "anna", "Andy" and "bob" get FAV1, FAV2, A1, A2, B1.
	 */
	public void PrepareBook(){
		Cursor c;
		c = db.getDBData();
		if (c.moveToFirst()) {
	        int idColTxt  = c.getColumnIndex(db.COLUMN_TXT);
	        int idColAuthor  = c.getColumnIndex(db.COLUMN_AUTHOR);
	        int idColFav  = c.getColumnIndex(db.COLUMN_FAV);
	        int id_ID  = c.getColumnIndex(db.COLUMN_ID);
	        int pos = 0; //position in Hashmap
	        int posLetterNumber = 1;
	        String currentLetter = "";
	        do {
		          // getting needed fields for display              
		          String author = c.getString(idColAuthor);
		          String txt = c.getString(idColTxt);
		          // Throws on an empty author, since substring(0, 1) needs at least one character.
		          String letter = author.substring(0, 1).toUpperCase();
		          Integer fav = c.getInt(idColFav); 
		          Integer _id = c.getInt(id_ID);
		          // Only the very first row can start the FAV group, which works because
		          // favourites are sorted to the front. Later favourites keep counting up within
		          // it.
		          if (fav==1 && pos==0){
		        	  currentLetter = "FAV";
		        	  posLetterNumber = 1;
		          }else
		          if (fav==0 && !currentLetter.equals(letter)){
		        	  currentLetter = letter;
		        	  posLetterNumber = 1;
		          }
		          ListItemData currentData = new ListItemData(txt,author,fav,(currentLetter+posLetterNumber),_id);
		          bookPages.put(pos, currentData);
		          // Keeps only the first match. A match at position 0 leaves the value at 0, which
		          // is also the default.
		          if ((currentLetter+posLetterNumber).equals(strStartPosition) && intStartPosition==0)
		        	  intStartPosition = pos;
		          pos++;
		          posLetterNumber++;
		        } while (c.moveToNext());
	      }
	      c.close();
	}
	
	protected void onDestroy() {
	    super.onDestroy();
	    db.close();
	}

	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		showAds.extraShowOfflineAdv();
	}

	public void onPageScrollStateChanged(int state) {
		
	}
	
	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		ListItemData pageData = bookPages.get(currentPage);
		if (pageData.fav == 0){
			imgFavStar.setImageResource(R.drawable.star32_off);
		}else{
			imgFavStar.setImageResource(R.drawable.star32_on);
		}
		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		  case R.id.FavIndicator: {
			  HasChanged = true;
			  ListItemData pageData = bookPages.get(currentPage);
			  // Flips between 1 and 0, then writes the new value to the database and to the cached
			  // entry so the star stays correct when the user swipes back to this page.
			  Integer ValToSet = (pageData.fav == 0) ? 1 : 0;
			  db.setFav(ValToSet,pageData._id);
			  pageData.fav = ValToSet;
			  bookPages.put(currentPage, pageData);
			  if (ValToSet == 0){
 			    imgFavStar.setImageResource(R.drawable.star32_off);
			  }else{
		 	    imgFavStar.setImageResource(R.drawable.star32_on);
			  }
			  break;
		  }
		  // Highlights the icon for 500 ms as press feedback, copies the author, text and store
		  // link to the clipboard, and opens the system share chooser with that same text.
		  case R.id.ShareIcon:
			  ShareIcon.setBackgroundColor(getResources().getColor(R.color.pressed_color));
			  Handler handler = new Handler(); 
			  handler.postDelayed(new Runnable() { 
			       public void run() { 
			    	  ShareIcon.setBackgroundColor(getResources().getColor(R.color.page_header_color));
			       } 
			  }, 500);
			try {
				  ListItemData pageData = bookPages.get(currentPage);
				  // The chooser title is the first words of the text plus "...". split with limit
				  // 9 leaves any remainder in the ninth piece, and strJoin leaves out the last
				  // piece, so "a b c d e f g h i j" gives "a b c d e f g h...".
				  String share_title = strJoin(pageData.txt.split(" ", 9), " ")+"...";
				  
				  String share_txt = pageData.txt;
	              if (!pageData.author.equals(""))
					  share_txt = pageData.author+"\n\n"+share_txt;
	              //hack: put full text to clipboad
	            	share_txt=share_txt+"\n\n---\nhttps://play.google.com/store/apps/details?id=com.quarobex.familyprayers";
	    			
	    			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    			ClipData clip = ClipData.newPlainText(pageData.author, share_txt);
	    			clipboard.setPrimaryClip(clip);  
				  Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				  shareIntent.setType("text/plain");
				  shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
				  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share_txt);
				  startActivity(Intent.createChooser(shareIntent, share_title));
				} catch (Exception e) {
				    Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_share), Toast.LENGTH_LONG).show();
				}
			  break;
		  // Copies the author and text to the clipboard without the link, then lets
		  // SharingTipDialog ask whether to share with or without the link. Any failure shows the
		  // cant_share toast.
		  case R.id.ShareFacebook:
			  ShareFacebook.setBackgroundColor(getResources().getColor(R.color.pressed_color));
			  Handler handlerF = new Handler(); 
			  handlerF.postDelayed(new Runnable() { 
			       public void run() { 
			    	  ShareFacebook.setBackgroundColor(getResources().getColor(R.color.page_header_color));
			       } 
			  }, 500);
			try {
				  ListItemData pageData = bookPages.get(currentPage);
				  String share_title = strJoin(pageData.txt.split(" ", 9), " ")+"...";
				  
				  String share_txt = pageData.txt;
				  String share_link = "\n\n---\nhttps://play.google.com/store/apps/details?id=com.quarobex.familyprayers";
	              if (!pageData.author.equals("")){
					  share_txt = pageData.author+"\n\n"+share_txt;
	              }
	              //put full text to clipboad
	            	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	    			ClipData clip = ClipData.newPlainText(pageData.author, share_txt);
	    			clipboard.setPrimaryClip(clip); 
				  FragmentManager fm = getSupportFragmentManager();
				  SharingTipDialog sharingTipDialog = SharingTipDialog.newInstance(share_txt,share_title,share_link);
				  sharingTipDialog.show(fm, "fragment_edit_name");
				} catch (Exception e) {
					 Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_share), Toast.LENGTH_LONG).show();
				}
			  break;
		  case R.id.CloseIcon:
			  CloseIcon.setBackgroundColor(getResources().getColor(R.color.pressed_color));
			  onBackPressed();
			  break;
		}	   
	}
	
	/**
	 * Builds each page fragment from the bookPages entry at its position, and the page count is
	 * the number of rows loaded.
	 */
	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	
		public MyFragmentPagerAdapter(FragmentManager fm) {
		  super(fm);
	    }
	
		@Override
		public Fragment getItem(int position) {
		  return PageFragment.newInstance(position,bookPages.get(position));
		}
	
		@Override
		  public int getCount() {
		    return bookPages.size();
		  }
	    public CharSequence getPageTitle(int position) {
	    	ListItemData tmpPageData = bookPages.get(position);
	    	// The tab title is the same label PrepareBook generates, such as "A2".
	    	return tmpPageData.LetterNumber;
	    }
	}
	
	/**
	 * Pop-up asking whether to share the text with or without the store link. Its strings travel
	 * in the arguments bundle, so they are read back in onCreate rather than kept from
	 * construction.
	 */
	public static class SharingTipDialog extends DialogFragment implements
		 View.OnClickListener  {
		    String share_txt, share_title, share_link;
		    /**
		     * Create a new instance providing the share text, title and link
		     * as arguments.
		     */
		    static SharingTipDialog newInstance(String ShareTxt, String ShareTitle, String ShareLink) {
		    	SharingTipDialog f = new SharingTipDialog();
		        Bundle args = new Bundle();
		        args.putString("share_txt", ShareTxt);
		        args.putString("share_title", ShareTitle);
		        args.putString("share_link", ShareLink);
		        f.setArguments(args);
		        return f;
		    }

		    @Override
		    public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        share_txt = getArguments().getString("share_txt");
		        share_title = getArguments().getString("share_title");
		        share_link = getArguments().getString("share_link");
		    }

		    @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                             Bundle savedInstanceState) {
		        // Show only the content part
		    	getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		    	setCancelable(true);
		        View v = inflater.inflate(R.layout.share_tip_dialog, null);
		        
		        v.findViewById(R.id.btnWithLink).setOnClickListener(this);
		        v.findViewById(R.id.btnJustText).setOnClickListener(this);

				//setup dialog's according window width
				try {
					Display display = getDialog().getWindow().getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					// On displays between 100 and 300 pixels wide, the rate_cat view is narrowed
					// to 50. Any failure here is ignored and the default layout is kept.
					if (width >100 && width<300) v.findViewById(R.id.rate_cat).getLayoutParams().width=50; 
				} catch (Exception e) {}
				
		     	return v;
		    }

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
		          case R.id.btnWithLink: //"WITH LINK TO APP"
		        	  this.dismiss();
					  Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					  shareIntent.setType("text/plain");
					  shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					  // share_link already begins with blank lines and a separator, so plain
					  // concatenation keeps it apart from the text.
					  shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, share_txt+share_link);
					  startActivity(Intent.createChooser(shareIntent, share_title));
		             break;
		          case R.id.btnJustText: //"JUST TEXT"
		        	  this.dismiss();
					  Intent shareIntentT = new Intent(android.content.Intent.ACTION_SEND);
					  shareIntentT.setType("text/plain");
					  shareIntentT.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					  shareIntentT.putExtra(android.content.Intent.EXTRA_TEXT, share_txt);
					  startActivity(Intent.createChooser(shareIntentT, share_title));
		             break;
				}
			}
		    public void onDismiss(DialogInterface dialog) {
		    	super.onDismiss(dialog);
		    }

		    public void onCancel(DialogInterface dialog) {
		    	super.onCancel(dialog);
		    }		    
		}

	@Override
	public void onBackPressed() {
		  // Every exit goes through here, and the close icon calls it too, so the caller always
		  // gets RESULT_OK with "1" or "0" for were_changes.
		  Intent result = new Intent();
		  result.putExtra("were_changes", HasChanged ? "1" : "0");
		  setResult(RESULT_OK, result);
		  super.finish();
	}
	/**
	 * Joins every element except the last with sSep. For example, ["a", "b", "c"] with " " gives
	 * "a b", and an array of one element gives an empty string.
	 */
	public String strJoin(String[] aArr, String sSep) {
	    StringBuilder sbStr = new StringBuilder();
	    for (int i = 0, il = aArr.length; i < il - 1; i++) {
	        if (i > 0)
	            sbStr.append(sSep);
	        sbStr.append(aArr[i]);
	    }
	    return sbStr.toString();
	}	
}
