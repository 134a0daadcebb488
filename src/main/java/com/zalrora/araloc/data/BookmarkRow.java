/*
 * Holds one bookmark row as loaded by BookmarkDB, with the two delimited list columns already
 * split into ArrayLists. toString shows the title, and delete removes the row by _id through a
 * DatabaseHelper opened and closed within the call.
 */
package com.zalrora.araloc.data;

import android.content.Context;

import java.util.ArrayList;

public class BookmarkRow {
	
	public long _id;
	public String contentID;
	public String title;
	public String path;
	public double y;
	public double scale;
	public long position;
	public ArrayList<String> contentPaths;
	public ArrayList<String> contentNames;
	public int contentNum;
	public int contentPosition;
	public int autoAdded; //1 marks an automatically added bookmark
	
	@Override
	public String toString(){
		return this.title;
	}
	
	public void delete(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		dbHelper.bookmarks.delete(this._id);
		dbHelper.close();
	}
}
