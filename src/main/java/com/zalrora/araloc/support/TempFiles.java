/*
 * Deletes every file in the app's private files directory, either on the calling thread or on an
 * AsyncTask background thread.
 */
package com.zalrora.araloc.support;

import android.content.Context;
import android.os.AsyncTask;

public class TempFiles {

	public static void deleteSynch(Context context) {
		
		for(String f : context.fileList())
			context.deleteFile(f);
	}
	
	public static void deleteAsynch(Context context) {
		
		// Returns at once; deletion finishes later, so files may still exist right after this
		// call.
		new TempFilesDeletor(context).execute();
	}
	
	private static class TempFilesDeletor extends AsyncTask<String, Void, Void> {

		Context context;
		
		public TempFilesDeletor(Context c) {
			this.context = c;
		}
		
		@Override
		protected Void doInBackground(String... params) {

			for(String f : this.context.fileList())
				this.context.deleteFile(f);
			
			return null;
		}
		
	}
}
