/*
 * Describes one downloaded or streamed content item and handles its files on external storage. The
 * item's folder sits under Utils.getSDCardDirectory and is named after contentID, and a
 * license.xml file in that folder marks the item as activated. delete removes the database row,
 * the item's files, bookmarks and notes, and the client when it has no content left. Removing the
 * license goes through the DeleteLicense AsyncTask, which can also end the activation on the
 * server.
 */
package com.zalrora.araloc.data;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.XmlSerializer;
import com.zalrora.araloc.objects.License;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

public class ContentRow {
	
	public long _id;
	public String contentID;
	public String contentTitle;
	public String clientID;
	public String serverUrl;
	public String packageFilePath;
	public String userID;
	public int itemCount;
	public boolean expired;
	public double size;
	public boolean userRated;
	public String contentAttributes;
	public Date endDate;
	public Date activationEndDate;
	public Date latestPublishDate;
	
	/**
	 * A row with no package file path counts as streamed content.
	 */
	public boolean isStreaming() {
		return packageFilePath == null;
	}
	
	/**
	 * Activation depends only on license.xml existing in <storage dir>/<contentID>/, not on
	 * anything stored in the database.
	 */
	public boolean isActivated(Context context){
		String metaDataPath = Utils.getSDCardDirectory(context).getAbsolutePath();
		
		String suppliedDataPath = metaDataPath + Utils.getPathSeparator()
				+ contentID + Utils.getPathSeparator();
		
		String licenseFilePath = suppliedDataPath + "license.xml";
		
		return FileSystem.exists(licenseFilePath);
	}
	
	/**
	 * With revokeLicense set, the background task deletes the whole folder and ends the
	 * activation. Without it, every top-level file except license.xml is deleted, and every
	 * subfolder is deleted in full, so the item stays activated.
	 */
	public void delete(Context context, boolean revokeLicense){
		DatabaseHelper dh = new DatabaseHelper(context);
		dh.content.delete(contentID);
		String metaDataPath = Utils.getSDCardDirectory(context).getAbsolutePath();
		String suppliedDataPath = metaDataPath + Utils.getPathSeparator()
				+ contentID;
		
		if(revokeLicense){
			// The task runs asynchronously, so the folder may still exist when this method
			// returns.
			new DeleteLicense(context).execute(new Boolean(true));
		}
		else {
			File file = new File(suppliedDataPath);
			
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory())	FileSystem.deleteDirectory(files[i].getAbsolutePath());
					else if(!files[i].getName().equals("license.xml")) files[i].delete();
				}
			}
		}
		

		dh.bookmarks.deleteByContentID(contentID);
		dh.notes.deleteByContentID(contentID);
		ClientRow client = dh.clients.get(clientID);
		// A client left with a content count of 0 is deleted as well.
		if(client.getContentCount(context) == 0) client.delete(context);
		// The helper opened at the start of this method is closed here, which closes the
		// connection used by every table accessor on it.
		dh.close();
	}
	
	/**
	 * Blocks until the task ends. It returns false only when the task declines to delete, and an
	 * exception while waiting is printed and leaves the result true.
	 */
	public boolean deleteLicense(Context context){
		boolean success = true;
		DeleteLicense dl = new DeleteLicense(context);
		try {
			success = dl.execute(new Boolean(false)).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Runs the file deletion and the server call away from the calling thread. It reads serverUrl
	 * and contentID from the enclosing row.
	 */
	private class DeleteLicense extends AsyncTask<Boolean, Void, Boolean> {

		Context context;
		
		public DeleteLicense(Context ctx){
			this.context = ctx;
		}
		
		// params[0]: true removes the whole content folder, false only the license file
		@Override
		protected Boolean doInBackground(Boolean... params) {
			ServerProxy sp = new ServerProxy(serverUrl);
			String metaDataPath = Utils.getSDCardDirectory(context).getAbsolutePath();
			
			String suppliedDataPath = metaDataPath + Utils.getPathSeparator()
					+ contentID;
			String licenseFilePath = suppliedDataPath + Utils.getPathSeparator() + "license.xml";
			
			// The license is read before any deletion, so its ActivationID is still available for
			// endActivation after the file is gone.
			License l = XmlSerializer.deserialize(licenseFilePath, License.class);
			Date now = GregorianCalendar.getInstance().getTime();
			
			
			if(!params[0]){
				// While offline, a license that has an ActivationID and has not passed EndDate is
				// kept and false is returned, so the activation is not lost before the server can
				// be told about it.
				if(!Utils.isInternetConnected(context) && l != null && l.ActivationID != null && !now.after(l.EndDate)) return new Boolean(false);
				
				File file = new File(suppliedDataPath);
				
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						if(files[i].getName().equals("license.xml")){
							files[i].delete();
							break;
						}
					}
				}
				
				if(Utils.isInternetConnected(context) && l != null && !Utils.isNullOrEmpty(l.ActivationID)) sp.endActivation(l.ActivationID);
			}
			else {
				FileSystem.deleteDirectory(suppliedDataPath);
				if(Utils.isInternetConnected(context) && l != null && !Utils.isNullOrEmpty(l.ActivationID)) sp.endActivation(l.ActivationID);
			}
			
			return new Boolean(true);
		}
		
	}
}
