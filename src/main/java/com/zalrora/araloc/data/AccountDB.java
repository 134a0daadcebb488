/*
 * Stores account credentials per client in the "accounts" table, passing username and password
 * through CryptoManager.encryptString on insert and decryptString on every read, so the database
 * holds the encoded form while AccountRow objects hold plain values. The Fields enum fixes column
 * names, SQL types and their order, and the query methods depend on that order because they read
 * cursor columns by index. AccountDB uses the SQLiteDatabase held by the DatabaseHelper it is
 * given and never opens or closes it, so that helper must stay open while these methods run.
 */
package com.zalrora.araloc.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrora.araloc.components.CryptoManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class AccountDB {
	
	//define enum and fields:
	public static final String TABLE_NAME = "accounts";
	/**
	 * Each constant's own name is its column name, and its constructor argument is the SQL type
	 * for that column.
	 */
	public enum Fields {
		
		_id("INTEGER PRIMARY KEY"), userID("TEXT"), clientID("TEXT"), clientTitle("TEXT"), username("TEXT"), password("TEXT");
		
		public String name;
		public String type;
		
		private Fields(String datatype) {
			this.name = this.toString();
			this.type = datatype;
		}
		
		/**
		 * Builds a map from column name to SQL type in declaration order, starting with _id as
		 * "INTEGER PRIMARY KEY".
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
	
	public AccountDB(DatabaseHelper dbHelper) {
		this.db = dbHelper.db;
	}
	
	/**
	 * Results are sorted by _id ascending and only the first is read, so this returns the
	 * lowest-_id match, or null when none matches. Cursor indexes 0 to 5 follow the projection
	 * order.
	 */
	public AccountRow getByClientID(String clientID){
		
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.userID.name, Fields.clientID.name, Fields.clientTitle.name, Fields.username.name, Fields.password.name
				}, Fields.clientID.name + " = ?", new String[] {String.valueOf(clientID)}, null, null, Fields._id.name + " asc");
		AccountRow account = null;
		if (cursor.moveToFirst()) {
		   account = new AccountRow();
		   account._id = cursor.getLong(0);
		   account.userID = cursor.getString(1);
		   account.clientID = cursor.getString(2);
		   account.clientTitle = cursor.getString(3);
		   account.username = CryptoManager.decryptString(cursor.getString(4));
		   account.password = CryptoManager.decryptString(cursor.getString(5));
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		return account;
	}
	
	/**
	 * Binds values by position in the column list and leaves _id for SQLite to assign. Returns the
	 * row id from executeInsert. Every argument goes to bindString, so none may be null.
	 */
	public long insert(String userID, String clientID, String clientTitle, String username, String password){
	    String strInsert = "insert into " + TABLE_NAME + "(" + Fields.userID.name + "," + Fields.clientID.name + "," + Fields.clientTitle.name + "," 
	    					+ Fields.username.name + "," + Fields.password.name
	    		+ ") values (?, ?, ?, ?, ?)";
	    SQLiteStatement insert = db.compileStatement(strInsert);
	    insert.bindString(1, userID);
	    insert.bindString(2, clientID);
	    insert.bindString(3, clientTitle);
	    insert.bindString(4, CryptoManager.encryptString(username));
	    insert.bindString(5, CryptoManager.encryptString(password));
	    long newID = insert.executeInsert();
	    insert.close();
	 	
	    return newID;
	}
	
	/**
	 * Removes the row by primary key; an id with no row deletes nothing.
	 */
	public void delete(long id){
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields._id.name + " = ?";
	    SQLiteStatement delete = db.compileStatement(strDelete);
	    delete.bindLong(1, id);
	    delete.execute();
	    delete.close();
	}
	
	/**
	 * Reads every account in _id order and decrypts both credentials for each row. An empty table
	 * gives an empty list, not null.
	 */
	public List<AccountRow> getAll(){
		List<AccountRow> accounts = new ArrayList<AccountRow>();
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.userID.name, Fields.clientID.name, Fields.clientTitle.name, Fields.username.name, Fields.password.name
				}, null, null, null, null, Fields._id.name + " asc");
		if (cursor.moveToFirst()) {
		    do {
		    	AccountRow account = new AccountRow();
		    	account._id = cursor.getLong(0);
		    	account.userID = cursor.getString(1);
		    	account.clientID = cursor.getString(2);
		    	account.clientTitle = cursor.getString(3);
		    	account.username = CryptoManager.decryptString(cursor.getString(4));
		    	account.password = CryptoManager.decryptString(cursor.getString(5));
		    	
		    	accounts.add(account);
		    } while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		return accounts;
	}
}
