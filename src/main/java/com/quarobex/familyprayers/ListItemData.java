/*
 * Holds one list row, either a header or a prayer entry, as plain package-visible fields read
 * directly by the list code. Headers carry an empty author; entries carry a LetterNumber key.
 */
package com.quarobex.familyprayers;

public class ListItemData {
	String txt;
	String author;
	Boolean isHeader;
	String LetterNumber;
	Integer fav;
	Integer _id;

	/**
	 * Header-style rows: LetterNumber is empty, and fav and _id are 0.
	 */
	public ListItemData(String txt, String author, Boolean isHeader) {
		this.txt = txt;
		this.author = author;
		this.isHeader = isHeader;
		this.LetterNumber = "";
		this.fav = 0;
		this._id = 0;
	}
	
	public ListItemData(String txt, String author, Boolean isHeader, String LetterNumber) {
		this.txt = txt;
		this.author = author;
		this.isHeader = isHeader;
		this.LetterNumber = LetterNumber;
		this.fav = 0;
		this._id = 0;
	}

	/**
	 * Always creates a non-header row and also stores the favourite flag and the record id.
	 */
	public ListItemData(String txt, String author, Integer fav, String LetterNumber, Integer _id) {
		this.txt = txt;
		this.author = author;
		this.isHeader = false;
		this.LetterNumber = LetterNumber;
		this.fav = fav;
		this._id = _id;
	}
}
