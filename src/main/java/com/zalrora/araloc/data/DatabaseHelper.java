/*
 * Opens one writable SQLite database and hands it to five table accessors, which all share the db
 * field. close closes that connection and sets the field to null, so a helper cannot be used again
 * after close. OpenHelper builds each table from its Fields map, and on a version change it first
 * creates any missing tables, then adds any missing columns with ALTER TABLE. Columns are never
 * removed or changed in type.
 */
package com.zalrora.araloc.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which is how a new Fields
	 * constant reaches an existing database.
	 */
	private static final int DATABASE_VERSION = 9;
	private static final String DATABASE_NAME = "araloc.db";

	public SQLiteDatabase db;
	public Context context;

	public final ClientDB clients;
	public final ContentDB content;
	public final BookmarkDB bookmarks;
	public final NoteDB notes;
	public final AccountDB accounts;


	public DatabaseHelper(Context context) {
		this.context = context;
		OpenHelper openHelper = new OpenHelper(this.context);
		// getWritableDatabase creates the file or upgrades it when needed, so onCreate or
		// onUpgrade runs here, before any accessor is built.
		this.db = openHelper.getWritableDatabase();

		this.clients = new ClientDB(this);
		this.content = new ContentDB(this);
		this.bookmarks = new BookmarkDB(this);
		this.notes = new NoteDB(this);
		this.accounts = new AccountDB(this);
	}

	public void close() {
		this.db.close();
		this.db = null;
	}

	private static class OpenHelper extends SQLiteOpenHelper {		

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTable(db, ClientDB.TABLE_NAME, ClientDB.Fields.get());
			createTable(db, ContentDB.TABLE_NAME, ContentDB.Fields.get());
			createTable(db, BookmarkDB.TABLE_NAME, BookmarkDB.Fields.get());
			createTable(db, NoteDB.TABLE_NAME, NoteDB.Fields.get());
			createTable(db, AccountDB.TABLE_NAME, AccountDB.Fields.get());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every CREATE is IF NOT EXISTS, so this only adds tables that are missing and leaves
			// existing ones as they are.
			onCreate(db);
			
			updateTable(db, ClientDB.TABLE_NAME, ClientDB.Fields.get());
			updateTable(db, ContentDB.TABLE_NAME, ContentDB.Fields.get());
			updateTable(db, BookmarkDB.TABLE_NAME, BookmarkDB.Fields.get());
			updateTable(db, NoteDB.TABLE_NAME, NoteDB.Fields.get());
			updateTable(db, AccountDB.TABLE_NAME, AccountDB.Fields.get());
		}
		
		public static void createTable(SQLiteDatabase db, String name,
				LinkedHashMap<String, String> fields) {
			StringBuilder strBuilder = new StringBuilder();
			// Builds, for example, "CREATE TABLE IF NOT EXISTS content (_id INTEGER PRIMARY
			// KEY,contentID TEXT,...)". Each column is written with a trailing comma, and the last
			// comma is then replaced by the closing parenthesis.
			strBuilder.append("CREATE TABLE IF NOT EXISTS " + name + " (");

			for (Map.Entry<String, String> field : fields.entrySet())
				strBuilder.append(field.getKey() + " " + field.getValue() + ",");
			strBuilder.replace(strBuilder.length() - 1, strBuilder.length(),
					")");

			String statement = strBuilder.toString();
			db.execSQL(statement);
		}
		
		public static void updateTable(SQLiteDatabase db, String name,
				LinkedHashMap<String, String> fields) {
			List<String> existingFields = getFields(db, name);
			// Only the number of columns is compared, so a table with the same count but different
			// names is left unchanged.
			if(existingFields.size() != fields.size()){
				for (Map.Entry<String, String> field : fields.entrySet()){
					if(!existingFields.contains(field.getKey())) {
						try {
							db.execSQL("ALTER TABLE "+name+" ADD COLUMN "+field.getKey()+" "+field.getValue());
						} catch (SQLException e) {
							// A column that cannot be added is skipped, and the remaining columns
							// are still tried.
							continue;
						}
					}
				}
			}
		}
		
		public static List<String> getFields(SQLiteDatabase db, String name){
			List<String> fields = null;
			Cursor c = null;
		    try{
		        // LIMIT 1 keeps the query small, and the column names are available even when the
		        // table is empty.
		        c = db.rawQuery("SELECT * FROM " + name + " LIMIT 1", null);
		        if (c != null){
		        	fields = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
		        }
		    }catch(Exception e)
		    {  
		    	
		    	return fields;
		    }
		    finally
		    {
		        if (c != null) c.close();
		    }
		    return fields;
		}
	}
}
