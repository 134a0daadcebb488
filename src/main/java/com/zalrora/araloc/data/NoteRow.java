/*
 * Plain note row filled by NoteDB. delete removes the row by _id through a DatabaseHelper that it
 * opens and closes itself.
 */
package com.zalrora.araloc.data;

import android.content.Context;

public class NoteRow
{
	public long _id;
	public String contentID;
	public String title;
	public String body;
	public String path;

	@Override
	public String toString()
	{
		// Its string form is the title alone.
		return title;
	}

	public void delete(Context context)
	{
		DatabaseHelper dh = new DatabaseHelper(context);
		dh.notes.delete(this._id);
		dh.close();
	}
}
