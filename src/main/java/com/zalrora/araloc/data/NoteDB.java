/*
 * Reads and writes rows of the notes table through a SQLite handle borrowed from DatabaseHelper,
 * turning each row into a NoteRow. Lookups project the five Fields columns in a fixed order and
 * then copy them by position, so the projection order and the getLong/getString indexes must
 * change together. Writes compile a statement, bind arguments by 1-based position, execute it and
 * close it. The Fields enum supplies every column name, so renaming a constant renames the column
 * used by all SQL here.
 */
package com.zalrora.araloc.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NoteDB
{
	public static final String TABLE_NAME = "notes";

	/**
	 * Taken from the helper; this class never opens or closes it, so it works only while the
	 * helper's database is open.
	 */
	private SQLiteDatabase db;

	public NoteDB(DatabaseHelper dh)
	{
		db = dh.db;
	}

	public NoteRow get(long noteID)
	{
		// Stays null when no row has the given id, so callers must handle a null result.
		NoteRow note = null;

		//query notes table
		Cursor cursor = db.query(TABLE_NAME, new String[] { Fields._id.name, Fields.contentID.name, Fields.title.name, Fields.path.name, Fields.body.name },
				Fields._id.name + " = '" + noteID + "'", null, null, null, null);

		// moveToFirst returns false on an empty result; otherwise only the first row is read, and
		// _id is the primary key, so at most one row can match.
		if(cursor.moveToFirst())
		{
			note = new NoteRow();
			note._id = cursor.getLong(0);
			note.contentID = cursor.getString(1);
			note.title = cursor.getString(2);
			note.path = cursor.getString(3);
			note.body = cursor.getString(4);
		}

		//close cursor if is opened
		if(cursor != null && !cursor.isClosed())
		{
			// Reached on both the found and the not-found paths, so the cursor is released either
			// way.
			cursor.close();
		}

		return note;
	}

	/**
	 * Returns the new row's _id from executeInsert, which is -1 if the insert fails. Only path may
	 * be null, because contentID, title and body go through bindString, which rejects null.
	 */
	public long insert(String contentID, String title, String path, String body)
	{
		//create sql command
		String strInsert = "insert into " + TABLE_NAME + "(" + Fields.contentID.name + "," + Fields.title.name + "," + Fields.path.name + "," + Fields.body.name + ") values (?, ?, ?, ?)";

		//create statement
		SQLiteStatement insert = db.compileStatement(strInsert);

		//bind variables
		insert.bindString(1, contentID);
		insert.bindString(2, title);
		// A null path is stored as SQL NULL. Such rows never come back from getByPath, because
		// "path = ?" is never true for NULL.
		if(path != null)
			insert.bindString(3, path);
		else
			insert.bindNull(3);
		insert.bindString(4, body);

		//execute statement insert
		long newID = insert.executeInsert();
		// Each call compiles its own statement, so it is closed here to release it.
		insert.close();
		return newID;
	}

	/**
	 * Rewrites only title and body of the row with this _id; contentID and path keep their values.
	 * An unknown id changes no rows and raises nothing. Title and body must be non-null for
	 * bindString.
	 */
	public void update(long noteID, String title, String body)
	{
		//create sql command
		String strUpdate = "update " + TABLE_NAME + " set " + Fields.title.name + " = ?, " + Fields.body.name + " = ? where " + Fields._id.name + " = ?";

		//create statement
		SQLiteStatement update = db.compileStatement(strUpdate);

		//bind variables
		update.bindString(1, title);
		update.bindString(2, body);
		update.bindLong(3, noteID);

		//execute statement
		update.execute();
		update.close();
	}

	/**
	 * Removes the row with this _id; a missing id is a silent no-op.
	 */
	public void delete(long noteID)
	{
		//create sql command
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields._id.name + " = ?";

		//create statement
		SQLiteStatement delete = db.compileStatement(strDelete);

		//bind variables
		delete.bindLong(1, noteID);

		//execute statement
		delete.execute();
		delete.close();
	}

	/**
	 * One statement removes every note whose contentID equals the argument, however many there
	 * are.
	 */
	public void deleteByContentID(String contentID)
	{
		//create sql command
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields.contentID.name + " = ?";

		//create statement
		SQLiteStatement delete = db.compileStatement(strDelete);

		//bind variables
		delete.bindString(1, contentID);

		//execute statement
		delete.execute();
		delete.close();
	}

	/**
	 * Returns an empty list, never null, when nothing matches, and orders rows by ascending _id. A
	 * null contentID becomes the text "null" through String.valueOf.
	 */
	public List<NoteRow> getAll(String contentID)
	{
		List<NoteRow> noteList = new ArrayList<NoteRow>();

		//select rows from table
		Cursor cursor = db.query(TABLE_NAME, new String[] { Fields._id.name, Fields.contentID.name, Fields.title.name, Fields.path.name, Fields.body.name},
				Fields.contentID.name + " = ?", new String[] { String.valueOf(contentID) }, null, null, Fields._id.name + " asc");
		// The do/while after moveToFirst visits each row once and skips the body entirely on an
		// empty result.
		if (cursor.moveToFirst()) {
			do {
				NoteRow note = new NoteRow();
				note._id = cursor.getLong(0);
				note.contentID = cursor.getString(1);
				note.title = cursor.getString(2);
				note.path = cursor.getString(3);
				note.body = cursor.getString(4);
				noteList.add(note);
			} while (cursor.moveToNext());
		}

		//close cursor if is opened
		if(cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}

		return noteList;
	}

	/**
	 * Works like getAll but also needs an exact match on path, so both conditions must hold for a
	 * row to be returned.
	 */
	public List<NoteRow> getByPath(String contentID, String path)
	{
		List<NoteRow> noteList = new ArrayList<NoteRow>();

		//select rows from table
		Cursor cursor = db.query(TABLE_NAME, new String[] { Fields._id.name, Fields.contentID.name, Fields.title.name, Fields.path.name, Fields.body.name},
				Fields.contentID.name + " = ? and " + Fields.path.name + " = ?", new String[] { String.valueOf(contentID), path }, null, null, Fields._id.name + " asc");
		if (cursor.moveToFirst()) {
			do {
				NoteRow note = new NoteRow();
				note._id = cursor.getLong(0);
				note.contentID = cursor.getString(1);
				note.title = cursor.getString(2);
				note.path = cursor.getString(3);
				note.body = cursor.getString(4);
				noteList.add(note);
			} while (cursor.moveToNext());
		}

		//close cursor if is opened
		if(cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}

		return noteList;
	}

	/**
	 * Each constant names one column, and its argument is that column's SQL type text.
	 */
	public enum Fields
	{
		_id("INTEGER PRIMARY KEY"),
		contentID("TEXT"),
		title("TEXT"),
		path("TEXT"),
		body("TEXT")
		;

		public String name;
		public String type;

		Fields(String type)
		{
			// An enum's toString gives the declared constant name unless overridden, so name is
			// for example "contentID".
			this.name = toString();
			this.type = type;
		}

		/**
		 * LinkedHashMap keeps insertion order, so the map lists columns in declaration order, _id
		 * first and body last.
		 */
		static LinkedHashMap<String, String> get()
		{
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			for(Fields f : values())
			{
				fields.put(f.name, f.type);
			}
			return fields;
		}
	}
}
