/*
 * Holds one account row with decrypted credentials. toString shows the client title, and delete
 * removes the row by _id through a DatabaseHelper that is opened and closed within the call.
 */
package com.zalrora.araloc.data;

import android.content.Context;

public class AccountRow {
	
	public long _id;
	public String userID;
	public String clientID;
	public String clientTitle;
	public String username;
	public String password;
	
	@Override
	public String toString(){
		return this.clientTitle;
	}
	
	public void delete(Context context){
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		dbHelper.accounts.delete(this._id);
		dbHelper.close();
	}
}
