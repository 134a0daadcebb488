/*
 * Holds one client row along with per-client helpers that each open a DatabaseHelper, make one
 * call and then close it. The helpers count the client's content items, sum their size values into
 * a double, and delete the client row.
 */
package com.zalrora.araloc.data;

import android.content.Context;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ClientRow {
	
	public long _id;
	public String clientID;
	public String clientTitle;
	public Date lastSyncDate;
	
	@Override
	public String toString(){
		return this.clientTitle;
	}
	
	public int getContentCount(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		List<ContentRow> content = dbHelper.content.getByClientID(this.clientID);
		dbHelper.close();
		return content.size();
	}
	
	/**
	 * Adds ContentRow.size over every item fetched for this clientID. With no content the result
	 * is 0.0.
	 */
	public double getSize(Context context){
		double size = 0.0;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		List<ContentRow> content = dbHelper.content.getByClientID(this.clientID);
		dbHelper.close();
		Iterator<ContentRow> it = content.iterator();
		while(it.hasNext()){
			size += it.next().size;
		}
		return size;
	}
	
	public void delete(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		dbHelper.clients.delete(clientID);
		dbHelper.close();
	}
}
