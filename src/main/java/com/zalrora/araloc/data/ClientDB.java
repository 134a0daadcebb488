/*
 * Keeps client rows in the "clients" table, looked up by the clientID string rather than by the
 * numeric _id. insert first calls get and, when the clientID already exists, only updates the
 * title, so repeated inserts of one clientID do not add rows. lastSyncDate is stored as epoch
 * milliseconds: it is set to the current time on first insert, changed only through
 * updatelastSyncDate, and converted back into a Date on read. All methods run on the
 * SQLiteDatabase held by the DatabaseHelper given to the constructor.
 */
package com.zalrora.araloc.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;

public class ClientDB {
	
	//define enum and fields:
	public static final String TABLE_NAME = "clients";
	public enum Fields {
		
		_id("INTEGER PRIMARY KEY"), clientID("TEXT"), clientTitle("TEXT"), lastSyncDate("INTEGER");
		
		public String name;
		public String type;
		
		private Fields(String datatype) {
			this.name = this.toString();
			this.type = datatype;
		}
		
		static LinkedHashMap<String, String> get() {
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			for(Fields field : Fields.values()) {
				fields.put(field.name, field.type);
			}
			return fields;
		}
	}
	
	private SQLiteDatabase db;
	
	public ClientDB(DatabaseHelper dbHelper) {
		this.db = dbHelper.db;
	}
	
	/**
	 * Returns the first row matching clientID, with no ordering, or null when there is none.
	 * Column 3 is read as milliseconds for the Date.
	 */
	public ClientRow get(String clientID){
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.clientID.name, Fields.clientTitle.name, Fields.lastSyncDate.name
				}, 
				Fields.clientID.name + " = ?", 
				new String[] {String.valueOf(clientID)}, null, null, null);
		
		ClientRow client = null;
		if (cursor.moveToFirst()) {
		   client = new ClientRow();
		   client._id = cursor.getLong(0);
		   client.clientID = cursor.getString(1);
		   client.clientTitle = cursor.getString(2);
		   client.lastSyncDate = new Date(cursor.getLong(3));
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		return client;
	}
	
	/**
	 * Inserting "c1" with title "A" and then "c1" with "B" leaves one row titled "B" and returns
	 * the same _id both times. lastSyncDate keeps the time of the first insert.
	 */
	public long insert(String clientID, String clientTitle){
	    ClientRow existingClient = get(clientID);
	    long newID;
	    if(existingClient != null){
	    	update(clientID, clientTitle);
	    	newID = existingClient._id;
	    } else {
	    	//insert
		    String strInsert = "insert into " + TABLE_NAME + "(" + Fields.clientID.name + "," + Fields.clientTitle.name + "," + Fields.lastSyncDate.name
		    		+ ") values (?, ?, ?)";
		    SQLiteStatement insert = db.compileStatement(strInsert);
		    insert.bindString(1, clientID);
		    insert.bindString(2, clientTitle);
		    // Current time in milliseconds since the epoch, the same unit that updatelastSyncDate
		    // writes and get reads.
		    insert.bindLong(3, GregorianCalendar.getInstance().getTime().getTime());
		    newID = insert.executeInsert();
		    insert.close();
	    }

	    return newID;
	}
	
	/**
	 * Only the title changes and lastSyncDate is left as it is. A clientID with no row updates
	 * nothing.
	 */
	public void update(String clientID, String clientTitle){
		
	    String strUpdate = "update " + TABLE_NAME + " set " + Fields.clientTitle.name + " = ?" + " where " + Fields.clientID.name + " = ?";
	    SQLiteStatement update = db.compileStatement(strUpdate);
	    update.bindString(1, clientTitle);
	    update.bindString(2, clientID);
	    update.execute();
	    update.close();
	}
	
	/**
	 * Stores lastSyncDate.getTime(), so the Date must be non-null.
	 */
	public void updatelastSyncDate(String clientID, Date lastSyncDate){
		
	    String strUpdate = "update " + TABLE_NAME + " set " + Fields.lastSyncDate.name + " = ?" + " where " + Fields.clientID.name + " = ?";
	    SQLiteStatement update = db.compileStatement(strUpdate);
	    update.bindLong(1, lastSyncDate.getTime());
	    update.bindString(2, clientID);
	    update.execute();
	    update.close();
	}
	
	/**
	 * Deletes by clientID. Rows in other tables that carry this clientID are not touched here.
	 */
	public void delete(String clientID){
		String strDelete = "delete from " + TABLE_NAME + " where " + Fields.clientID.name + " = ?";
	    SQLiteStatement delete = db.compileStatement(strDelete);
	    delete.bindString(1, clientID);
	    delete.execute();
	    delete.close();
	}
	
	/**
	 * Lists all clients sorted by title ascending, not by _id. An empty table gives an empty list.
	 */
	public List<ClientRow> getAll(){
		List<ClientRow> clients = new ArrayList<ClientRow>();
		Cursor cursor = db.query(TABLE_NAME, 
				new String[] {
					Fields._id.name, Fields.clientID.name, Fields.clientTitle.name, Fields.lastSyncDate.name
				}, null, null, null, null, Fields.clientTitle.name + " asc");
		if (cursor.moveToFirst()) {
		    do {
		    	ClientRow client = new ClientRow();
		    	client._id = cursor.getLong(0);
		    	client.clientID = cursor.getString(1);
		    	client.clientTitle = cursor.getString(2);
		    	client.lastSyncDate = new Date(cursor.getLong(3));
		    	
		    	clients.add(client);
		    } while (cursor.moveToNext());
		}
		
		if(cursor != null && !cursor.isClosed()){
            cursor.close();
        }
		
		return clients;
	}
}
