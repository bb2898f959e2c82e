/*
 * Keeps the prayer collection in one SQLite table of author, text and favourite flag, filled from
 * the raw resource "source" when the database is first created. Call open before any query.
 * Upgrades drop and rebuild the table, and favourites survive because rows whose trimmed text
 * matches an old favourite are marked again. Queries return cursors that the caller must close.
 */
package com.quarobex.familyprayers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class DB {
	private static final String DB_NAME = "myDB";
	private static final int DB_VERSION = 5;
	private static final String DB_TABLE = "mytable";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_AUTHOR = "author";
	public static final String COLUMN_TXT = "txt";
	public static final String COLUMN_FAV = "fav";
	
	private static final String DB_CREATE =
		    "create table "+DB_TABLE+" ("+
		      COLUMN_ID + " integer primary key autoincrement,"+
		      COLUMN_AUTHOR + " text," +
		      COLUMN_TXT + " text," +
		      COLUMN_FAV + " integer);"; 
	private static final String DB_DELETE = 
		    "DROP TABLE IF EXISTS "+DB_TABLE;
	

	private final Context mCtx;
	private DBHelper  mDBHelper;
	private SQLiteDatabase mDB;
	private Cursor UpgFavs;
	public DB(Context ctx) {
	    mCtx = ctx;
	}

	public void open() {
//		      make connection to the database
		     mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		     mDB = mDBHelper.getWritableDatabase();
		   }
	public void close() {
	    if (mDBHelper!=null) mDBHelper.close();
	  }
	public Cursor getABC() {
		  // make query
		  String sqlQuery = "select DISTINCT (substr("+COLUMN_AUTHOR+",1,1) COLLATE NOCASE) AS \"letter\" from "+DB_TABLE+" ORDER BY \"letter\" ASC";
		  return mDB.rawQuery(sqlQuery, null);
	}
	public Cursor getDBData() {
		  // make query
		  String sqlQuery = "select * from "+DB_TABLE+" ORDER BY CASE fav WHEN 1 THEN 0 ELSE 1 END, "+COLUMN_AUTHOR+"  COLLATE NOCASE ASC";
		  return mDB.rawQuery(sqlQuery, null); 
	}
	public void setFav(Integer val,Integer _id){
		 ContentValues cv = new ContentValues();
		 cv.put(COLUMN_FAV, val);
		 mDB.update(DB_TABLE, cv, COLUMN_ID + " = ?", new String[] {_id.toString() });
	}
	public void ClearFavs(){
		 ContentValues cv = new ContentValues();
		 cv.put(COLUMN_FAV, 0);
		 // Resets every favourite to 0 in a single update.
		 mDB.update(DB_TABLE, cv, COLUMN_FAV + " = ?", new String[] {"1" });
	}
	public boolean hasFavs(){
		Cursor mCount;
		String sqlQuery = "select count("+COLUMN_ID+") from "+DB_TABLE+" WHERE "+COLUMN_FAV+" = 1";
		mCount= mDB.rawQuery(sqlQuery, null);
		mCount.moveToFirst();
		int count= mCount.getInt(0);
		mCount.close();
		return (count>0);
	}
	
	/**
	 * Creates the table on first open of this file name, and on a version change runs onUpgrade,
	 * which rebuilds it.
	 */
	private class DBHelper extends SQLiteOpenHelper {
		  public DBHelper(Context context, String name,
		      SQLiteDatabase.CursorFactory factory, int version) {
		    super(context, name, factory, version);
		  }
		@Override
		public void onCreate(SQLiteDatabase db) {
		      String InputTXT;
		      StringTokenizer txtTokens;
		      
		      try {
		    	  // The resource holds records separated by "|", each with author and text
		    	  // separated by "~". If reading fails or the text is null, the tokenizer throws
		    	  // and the method returns before creating the table.
		    	  InputTXT=readRawTextFile(mCtx, mCtx.getResources().getIdentifier("source", "raw", "com.quarobex.familyprayers"));
		    	  txtTokens = new StringTokenizer (InputTXT, "|");
		      } catch (Exception e) {
		    	  Toast.makeText(mCtx, mCtx.getResources().getString(R.string.resource_reading_error),Toast.LENGTH_SHORT).show();
		    	  return;
		      }

	          db.execSQL(DB_CREATE);
	         //put data to DB
	          ContentValues cv = new ContentValues();
	          while (txtTokens.hasMoreTokens ()) {
	          String CurrentToken = txtTokens.nextToken();
	          StringTokenizer tmpToken = new StringTokenizer (CurrentToken, "~");
	          String author = tmpToken.nextToken();
	          String txt = "";
	          try{
	        	  txt = tmpToken.nextToken();
	          }
	          catch (Exception e) { txt = author; author = "[Nameless]: "+txt;}
	          cv.put(COLUMN_AUTHOR, author.trim());
	          cv.put(COLUMN_TXT, txt.trim());
	          // Stays 0 on a fresh install, because UpgFavs is only loaded by onUpgrade.
	          cv.put(COLUMN_FAV, checkFav(txt.trim()));
	          db.insert(DB_TABLE, null, cv);
	         }

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Favourites must be read before the table is dropped; the cursor stays open for
			// onCreate to check, and is closed after it.
			loadUpgFavs(db);
			db.execSQL(DB_DELETE);
			onCreate(db);
			UpgFavs.close();
		}
		/**
		 * Returns the whole resource with each line ending in '\n', or null if reading fails
		 * partway.
		 */
		private String readRawTextFile(Context ctx, int resId)
		{
		    InputStream inputStream = ctx.getResources().openRawResource(resId);
		    InputStreamReader inputreader = new InputStreamReader(inputStream);
		    BufferedReader buffreader = new BufferedReader(inputreader);
		    String line;
		    StringBuilder text = new StringBuilder();
		    try {
		        while (( line = buffreader.readLine()) != null) {
		            text.append(line);
		            text.append('\n');
		        }
		    } catch (IOException e) {
		        return null;
		    } finally {
		        try { buffreader.close(); } catch (IOException e) { }
		    }
		    return text.toString();
		}
	}
	
	/**
	 * Keeps the cursor open as a field so checkFav can search it while onCreate inserts the new
	 * rows.
	 */
	private void loadUpgFavs(SQLiteDatabase db){
		  String sqlQuery = "select * from "+DB_TABLE+" WHERE "+COLUMN_FAV+" = 1";
		  UpgFavs = db.rawQuery(sqlQuery, null);
		  UpgFavs.moveToFirst();
	}
	/**
	 * Scans all old favourite rows for each inserted row and returns 1 when a trimmed text matches
	 * exactly, otherwise 0.
	 */
	private int checkFav(String txt_to_check){
		int res = 0;
		if (UpgFavs != null && UpgFavs.moveToFirst() ) {
			int idColTxt  = UpgFavs.getColumnIndex(COLUMN_TXT);
			do {
				String current_txt = UpgFavs.getString(idColTxt).trim();
				if (current_txt.equals(txt_to_check)){ res =1; break;}
			} while (UpgFavs.moveToNext());
		}
		return res;
	}
}
