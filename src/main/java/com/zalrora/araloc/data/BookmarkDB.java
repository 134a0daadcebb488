/*
 * Persists bookmarks in the "bookmarks" table, which holds two kinds of row told apart by the
 * autoAdded column. Manual bookmarks are written by insert with autoAdded 0, and automatic
 * position markers with autoAdded 1 are keyed by path and contentID. The auto-added methods find,
 * insert-or-update and delete that marker, while get and getAll read full bookmarks, and getAll
 * skips auto-added rows. The list columns contentPaths and contentNames are stored as single
 * strings joined with "#|" and are split back on read.
 */
package com.zalrora.araloc.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BookmarkDB {
	
//define enum and fields:
	public static final String TABLE_NAME = "bookmarks";
	public enum Fields {
		
		_id("INTEGER PRIMARY KEY"), contentID("TEXT"), title("TEXT"), path("TEXT"), y("REAL"), scale("REAL"), position("INTEGER"), contentPaths("TEXT"), contentNames("TEXT"), contentNum("INTEGER"), contentPosition("INTEGER"), autoAdded("INTEGER");
		
		public String name;
		public String type;
		
		private Fields(String datatype) {
			this.name = this.toString();
			this.type = datatype;
		}
		
		/**
		 * Builds a map from column name to SQL type in declaration order, with _id first.
		 */
		static LinkedHashMap<String, String> get() {
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			for(Fields field : Fields.values()) {
				fields.put(field.name, field.type);
			}
			return fields;
		}
	}
	
	private SQLiteDatabase db;
	
	public BookmarkDB(DatabaseHelper dbHelper) {
		this.db = dbHelper.db;
	}
	
	/**
	 * Reads only _id, path and position, so the other fields of the returned BookmarkRow keep
	 * their defaults. Returns null when no marker matches, or the first match otherwise.
	 */
	public BookmarkRow getAutoAdded(String path, String contentID){
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.path.name, Fields.position.name, Fields.autoAdded.name
				}, 
				Fields.path.name + " = ? AND " + Fields.autoAdded.name + " = 1" + " AND " + Fields.contentID.name + " = ?", 
				new String[] {path, String.valueOf(contentID)}, null, null, null);
		
		BookmarkRow bookmark = null;
		if (cursor.moveToFirst()) {
		   bookmark = new BookmarkRow();
		   bookmark._id = cursor.getLong(0);
		   bookmark.path = cursor.getString(1);
		   bookmark.position = cursor.getLong(2);
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		return bookmark;
	}
	
	/**
	 * If getAutoAdded finds a marker for the pair, its position is updated and its existing _id is
	 * returned. Otherwise a row with autoAdded 1 is inserted and its new id is returned. For
	 * example, a second call with position 42 for the same path and contentID changes the stored
	 * position to 42 and returns the first call's id, so this method never adds a second marker
	 * for one pair.
	 */
	public long insertAutoAdded(String contentID, String path, int position){
		BookmarkRow existingBookmark = getAutoAdded(path, contentID);
		long newID;
		if(existingBookmark != null){
			updateAutoAdded(contentID, path, position);
			newID = existingBookmark._id;
		} else {
			//insert new
			String strInsert = "insert into " + TABLE_NAME + "(" + Fields.contentID.name + "," + Fields.path.name + "," + Fields.position.name + "," + Fields.autoAdded.name
		    		+ ") values (?, ?, ?, ?)";
		    SQLiteStatement insert = db.compileStatement(strInsert);
		    insert.bindString(1, contentID);
		    insert.bindString(2, path);
		    insert.bindLong(3, position);
		    // The literal 1 marks the row as auto-added. getAutoAdded, updateAutoAdded and
		    // deleteAutoAdded filter on this value, and getAll skips rows that have it.
		    insert.bindLong(4, 1);
		    newID = insert.executeInsert();
		    insert.close();
		}

	    return newID;
	}
	
	/**
	 * Deletes only auto-added rows for the pair, so manual bookmarks on the same path remain.
	 */
	public void deleteAutoAdded(String path, String contentID){
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields.path.name + " = ? AND " + Fields.autoAdded.name + " = 1" + " AND " + Fields.contentID.name + " = ?";
	    SQLiteStatement delete = db.compileStatement(strDelete);
	    delete.bindString(1, path);
	    delete.bindString(2, contentID);
	    delete.execute();
	    delete.close();
	}
	
	/**
	 * Sets position on every auto-added row that matches path and contentID. With no match nothing
	 * is written, which is why insertAutoAdded checks for an existing row first.
	 */
	public void updateAutoAdded(String contentID, String path, int position){
		
	    String strUpdate = "update " + TABLE_NAME + " set " + Fields.position.name + " = ? where " + Fields.path.name + " = ? AND " + Fields.autoAdded.name + " = 1" + " AND " + Fields.contentID.name + " = ?";
	    SQLiteStatement update = db.compileStatement(strUpdate);
	    update.bindLong(1, position);
	    update.bindString(2, path);
	    update.bindString(3, contentID);
	    update.execute();
	    update.close();
	}
	
	/**
	 * Loads one bookmark by _id with every column except autoAdded, which stays 0 in the result.
	 * This lookup does not filter on autoAdded. Returns null if the id is absent.
	 */
	public BookmarkRow get(long id){
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.contentID.name, Fields.title.name, Fields.path.name, Fields.y.name, Fields.scale.name, Fields.position.name, Fields.contentPaths.name, Fields.contentNames.name, Fields.contentNum.name, Fields.contentPosition.name
				}, 
				Fields._id.name + " = '" + id + "'", 
				null, null, null, null);
		
		BookmarkRow bookmark = null;
		if (cursor.moveToFirst()) {
		   bookmark = new BookmarkRow();
		   bookmark._id = cursor.getLong(0);
		   bookmark.contentID = cursor.getString(1);
		   bookmark.title = cursor.getString(2);
		   bookmark.path = cursor.getString(3);
		   bookmark.y = cursor.getDouble(4);
		   bookmark.scale = cursor.getDouble(5);
		   bookmark.position = cursor.getLong(6);
		   //create contentPaths
		   String paths = cursor.getString(7);
		   ArrayList<String> pathList = null;
		   // A null, empty or whitespace-only column leaves contentPaths null, so an empty list
		   // saved by insert comes back as null rather than as an empty list.
		   if(paths != null && !paths.trim().equalsIgnoreCase("")){
			   pathList = new ArrayList<String>();
			   // The regex "#\\|" matches the literal delimiter "#|" written by insert; for
			   // example "a/b#|c/d" yields ["a/b", "c/d"]. String.split drops trailing empty
			   // strings, so a trailing empty element is not restored.
			   String[] pathArray = paths.split("#\\|");
			   for(int i = 0; i < pathArray.length; i++){
				   pathList.add(pathArray[i]);
			   }
		   }
		   bookmark.contentPaths = pathList;
		   
		   //create contentNames
		   String names = cursor.getString(8);
		   ArrayList<String> nameList = null;
		   if(names != null && !names.trim().equalsIgnoreCase("")){
			   nameList = new ArrayList<String>();
			   String[] nameArray = names.split("#\\|");
			   for(int i = 0; i < nameArray.length; i++){
				   nameList.add(nameArray[i]);
			   }
		   }
		   bookmark.contentNames = nameList;
		   
		   bookmark.contentNum = (int)cursor.getLong(9);
		   bookmark.contentPosition = (int)cursor.getLong(10);
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }

		return bookmark;
	}
	
	/**
	 * Inserts a manual bookmark with autoAdded 0 and returns its row id. Strings passed to
	 * bindString must be non-null. The two lists may be null and are then stored as SQL NULL.
	 */
	public long insert(String contentID, String title, String path, double y, double scale, long position, ArrayList<String> contentPaths, ArrayList<String> contentNames, int contentNum, int contentPosition){
	    //concatenate contentNames and contentPaths with a custom delimiter
		String contentNameStr = null;
		// Appends "#|" after each name and then cuts the last two characters, so ["x", "y"]
		// becomes "x#|y#|" and then "x#|y". An empty list gives "", which stays "". An element
		// that itself contains "#|" comes back as two elements on read.
		if(contentNames != null){
			contentNameStr = "";
			for(int i = 0; i < contentNames.size(); i++){
				contentNameStr += contentNames.get(i) + "#|";
			}
			if(contentNameStr.length() >= 2){
				contentNameStr = contentNameStr.substring(0, contentNameStr.length() - 2);
			}
		}
		
		String contentPathStr = null;
		if(contentPaths != null){
			contentPathStr = "";
			for(int i = 0; i < contentPaths.size(); i++){
				contentPathStr += contentPaths.get(i) + "#|";
			}
			if(contentPathStr.length() >= 2){
				contentPathStr = contentPathStr.substring(0, contentPathStr.length() - 2);
			}
		}
		
	    String strInsert = "insert into " + TABLE_NAME + "(" + Fields.contentID.name + "," + Fields.title.name + "," + Fields.path.name + "," + Fields.y.name + "," + Fields.scale.name + "," + Fields.position.name + "," 
	    					+ Fields.contentPaths.name + "," + Fields.contentNames.name + "," + Fields.contentNum.name + "," + Fields.contentPosition.name + "," + Fields.autoAdded.name
	    		+ ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	    SQLiteStatement insert = db.compileStatement(strInsert);
	    insert.bindString(1, contentID);
	    insert.bindString(2, title);
	    insert.bindString(3, path);
	    insert.bindDouble(4, y);
	    insert.bindDouble(5, scale);
	    insert.bindLong(6, position);
	    if(contentPathStr != null){
	    	insert.bindString(7, contentPathStr);
	    } else {
	    	insert.bindNull(7);
	    }
	    if(contentNameStr != null){
	    	insert.bindString(8, contentNameStr);
	    } else {
	    	insert.bindNull(8);
	    }
	    insert.bindLong(9, contentNum);
	    insert.bindLong(10, contentPosition);
	    // The literal 0 marks a manual bookmark, the kind that getAll returns.
	    insert.bindLong(11, 0);
	    long newID = insert.executeInsert();
	    insert.close();
	 	
	    return newID;
	}
	
	public void delete(long id){
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields._id.name + " = ?";
	    SQLiteStatement delete = db.compileStatement(strDelete);
	    delete.bindLong(1, id);
	    delete.execute();
	    delete.close();
	}
	
	/**
	 * Removes every bookmark for the content, both manual and auto-added.
	 */
	public void deleteByContentID(String id){
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields.contentID.name + " = ?";
	    SQLiteStatement delete = db.compileStatement(strDelete);
	    delete.bindString(1, id);
	    delete.execute();
	    delete.close();
	}
	
	/**
	 * Returns the manual bookmarks of one content item in _id order, or an empty list when it has
	 * none. The autoAdded column is read first so that auto-added rows are skipped before any
	 * other column is parsed. The list columns are split in the same way as in get.
	 */
	public List<BookmarkRow> getAll(String contentID){
		List<BookmarkRow> bookmarks = new ArrayList<BookmarkRow>();
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.contentID.name, Fields.title.name, Fields.path.name, Fields.y.name, Fields.scale.name, Fields.position.name, Fields.contentPaths.name, Fields.contentNames.name, Fields.contentNum.name, Fields.contentPosition.name, Fields.autoAdded.name
				}, Fields.contentID.name + " = ?", new String[] {String.valueOf(contentID)}, null, null, Fields._id.name + " asc");
		if (cursor.moveToFirst()) {
		    do {
		    	BookmarkRow bookmark = new BookmarkRow();
		    	bookmark.autoAdded = (int)cursor.getLong(11);
		    	if(bookmark.autoAdded != 1){
			    	bookmark._id = cursor.getLong(0);
			    	bookmark.contentID = cursor.getString(1);
			    	bookmark.title = cursor.getString(2);
			    	bookmark.path = cursor.getString(3);
			    	bookmark.y = cursor.getDouble(4);
			    	bookmark.scale = cursor.getDouble(5);
			    	bookmark.position = cursor.getLong(6);
			    	//create contentPaths
				    String paths = cursor.getString(7);
				    ArrayList<String> pathList = null;
				    if(paths != null && !paths.trim().equalsIgnoreCase("")){
					   pathList = new ArrayList<String>();
					   String[] pathArray = paths.split("#\\|");
					   for(int i = 0; i < pathArray.length; i++){
						   pathList.add(pathArray[i]);
					   }
				   }
				   bookmark.contentPaths = pathList;
				   
				   //create contentNames
				   String names = cursor.getString(8);
				   ArrayList<String> nameList = null;
				   if(names != null && !names.trim().equalsIgnoreCase("")){
					   nameList = new ArrayList<String>();
					   String[] nameArray = names.split("#\\|");
					   for(int i = 0; i < nameArray.length; i++){
						   nameList.add(nameArray[i]);
					   }
				   }
				   bookmark.contentNames = nameList;
				   
				   bookmark.contentNum = (int)cursor.getLong(9);
				   bookmark.contentPosition = (int)cursor.getLong(10);
			    	
			    	bookmarks.add(bookmark);
		    	}
		    } while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		return bookmarks;
	}
}
