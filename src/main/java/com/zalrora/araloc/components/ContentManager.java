/*
 * Static helpers that move content between a remote server, external storage and the local
 * database, and check its licenses. A typical download path runs queryPackageSize, then
 * checkIfSpaceAvailable, then downloadPackage to write the file, then loadContentIntoMeta to parse
 * it and insertNewContent to record it; validateLicense and the activate overloads check or obtain
 * licenses through ContentMetadata and ServerProxy. The storage root and its path are cached
 * lazily in static fields shared by every caller. Most methods read Session's app context, appInfo
 * preferences or loaded content, so Session must be set up before they are called.
 */
package com.zalrora.araloc.components;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ActivationRequest;
import com.zalrora.araloc.objects.ActivationResponse;
import com.zalrora.araloc.objects.SyncResponse;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;

public class ContentManager {
	
	/**
	 * Filled on the first getSdCard call and never reset in this class, so every later call reuses
	 * the same root.
	 */
	private static File sdCard;
	private static String sdCardDirectory;
	
	public static File getSdCard(){
		if (sdCard == null){
			sdCard = Utils.getSDCardDirectory(Session.getAppContext());
		}
		return sdCard;
	}
	
	public static String getSdCardDirectory(){
		if (sdCardDirectory == null){
			sdCardDirectory = getSdCard().getAbsolutePath();
		}
		return sdCardDirectory;
	}
	
	public static String getPackageFilePath(String packageUrl){
		// The file name is the text after the last '/', so "a/b/book.impx" becomes "book.impx"
		// under the storage root; a URL with no slash keeps the whole string.
		File packageFile = new File(getSdCard(), packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length()));
		return packageFile.getAbsolutePath();
	}
	
	/**
	 * Returns the Content-Length only for an HTTP 200 response; any other code or any exception
	 * gives 0, and a response without a length gives -1. checkIfSpaceAvailable treats either value
	 * as a download error.
	 */
	public static int queryPackageSize(String queryUrl) {
		int size = 0;
		try{
			URL url = new URL(queryUrl); 
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			Log.d("Response Code", "URL = "+url.toString()+"  Response code: "+urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == 200) {
				size = urlConnection.getContentLength();
			}
			urlConnection.disconnect();
		
		}catch (Exception ex){
		}
		
		return size;
	}
	
	/**
	 * Returns null when the content may be shown, otherwise a message for the user. Checks run in
	 * priority order: platform, active order, connectivity, then for activated content an online
	 * license sync and a permission check. Content that passes the first three checks but is not
	 * activated also returns null.
	 */
	public static String validateLicense(ContentMetadata meta, Handler actionHandler){
		DatabaseHelper dh = new DatabaseHelper(Session.getAppContext());
		String strMessage = null;
		boolean isConnected = Utils.isInternetConnected(Session.getAppContext());
		
		if (!meta.isAvailableOnPlatform()){
			strMessage = "This content is not available on this platform.";
		} else if (!meta.isOrderActive()){
			strMessage = "This content cannot be viewed because the content owner's account is inactive.";
		}else if (!isConnected && (meta.manifest.NetworkConnectionRequired ||
				!meta.manifest.DistributionType_2.equalsIgnoreCase("Package"))){
			// Offline, a Package distribution whose manifest doesn't require a network passes;
			// offline streaming content, or any content that requires a network, fails.
			strMessage = "No internet connection detected. Internet is required to view this content."; 
		} else if (meta.isActivated()) {
			// if notification handler is present, send message
			if (actionHandler != null){
				actionHandler.sendMessage(Utils.getMessage(Session.appInfo.ClientPreferences.ValidatingLicenseText));
			}
			
			// When offline the stored license isn't synced, and hasPermission(false) decides from
			// what is already stored.
			if (isConnected){
				SyncResponse syncResponse = meta.syncLicense();
				if (syncResponse.hasErrorOccured()){
					strMessage = syncResponse.ErrorMessage;
				} else {
					// Stores the end date returned by the sync in the content table.
					dh.content.updateActivationEndDate(meta.license.ContentID, syncResponse.License.EndDate);
				}
			}
			
			if (strMessage == null){
				strMessage = meta.hasPermission(isConnected);
			}
		}
		
		// delete if necessary
		if (strMessage != null && Session.appInfo.ClientPreferences.DeleteExpiredContentOnLibrarySync.equalsIgnoreCase("true") && 
			dh.content.checkContentIsDownloaded(meta.manifest.ContentID)){
				// This runs for any non-null message, not only expiry, when the preference equals
				// "true" ignoring case and the content is downloaded.
				ContentRow content = dh.content.get(meta.manifest.ContentID);
				content.delete(Session.getAppContext(), true);
		}
		
		dh.close();
		return strMessage;
	}
	
	/**
	 * Item count is 0 when there is no publish info, and size is measured from packageFilePath
	 * only for Package distributions, otherwise 0 MB. The activation end date is passed as null.
	 */
	public static void insertNewContent(ContentMetadata meta){
		DatabaseHelper dh = new DatabaseHelper(Session.getAppContext());
		
		// insert client and content records
		int itemCount = 0;
		double sizeInMB = 0;
		if (meta.publish != null){ itemCount = meta.publish.getItemCount(); }
		if (meta.manifest.DistributionType_2.equalsIgnoreCase("Package")){
			sizeInMB = Utils.getSizeInMegaBytes(new File(meta.packageFilePath));
		}
		
		dh.clients.insert(meta.manifest.ClientID, meta.manifest.ClientTitle);
		dh.content.insert(meta.manifest.ContentID, meta.manifest.ContentTitle, meta.manifest.ClientID, 
				meta.manifest.ServerUrl, meta.packageFilePath, itemCount, sizeInMB, meta.manifest.getContentAttributes(), 
				meta.manifest.EndDate, null, meta.manifest.LatestPublishDate);
		
		dh.close();
	}
	
	/** 
	 * Loads specified content into the active session using either streaming or package mode.
	*/
	public static Pair<Boolean, String> loadContentIntoSession(String contentPath, String contentID){
		// Uses the session's loaded metadata, so the result replaces what the session currently
		// holds.
		return loadContentIntoMeta(Session.loadedContent, contentPath, contentID);
	}
	
	/** 
		 * Loads specified content into the specified meta using either streaming or package mode.
		*/
	public static Pair<Boolean, String> loadContentIntoMeta(ContentMetadata meta, String contentPath, String contentID){
		// if error message is not null, load failed.
		String strMessage = null;
		boolean isNewContent = false;
		
		// check if it is a package file or url
		if (contentPath.endsWith(".impx") || contentPath.endsWith(".araloc") ){
			// Paths ending in ".impx" or ".araloc" are packages: a null contentID means a freshly
			// downloaded file loaded by path, otherwise the library row is loaded from the
			// database. The returned pair holds isNewContent and a message that is null on
			// success.
			if (contentID == null){
				// new content downloaded
				isNewContent = true;
			} else {
				isNewContent = false;
			}
				
			if (isNewContent){
				// package file has been downloaded, load package
				strMessage = meta.loadPackage(contentPath);
			} else {
				// library content selected
				DatabaseHelper dh = new DatabaseHelper(Session.getAppContext());
				strMessage = meta.loadPackage(dh.content.get(contentID));
				dh.close();
			}
		} else {
			// streaming content is new if it is not in the library yet
			DatabaseHelper dh = new DatabaseHelper(Session.getAppContext());
			// Any other path is treated as a streaming URL, which counts as new when the library
			// has no row for contentID.
			ContentRow content = dh.content.get(contentID);
			
			if (content == null){
				isNewContent = true;
			} 
			dh.close();
			
			
			strMessage = meta.loadStreaming(contentPath, contentID);
		}
		
		return new Pair<Boolean, String>(isNewContent, strMessage);
	}
	
	/**
	 * Returns null when the download may go ahead. Example: a 30 MB package with
	 * CellularMaxDownloadMB "20" and no Wi-Fi gets CellularMaxDownloadText, while the same package
	 * over Wi-Fi passes if storage allows.
	 */
	public static String checkIfSpaceAvailable(int packageSize){
		double packageSizeMB = Utils.convertBytesToMegaBytes(packageSize);
		String errorMessage = null;
		
		// check for errors
		if (packageSize <= 0){
			errorMessage = Session.appInfo.ClientPreferences.DownloadErrorText;
		} else if (Utils.getSizeInMegaBytes(getSdCard()) + packageSizeMB > Preferences.getLocalStorageAllocation(Session.getAppContext())){
			errorMessage = "Downloading this package would exceed the local memory allocation value specified on the settings page.";
		} else if (packageSizeMB > Integer.parseInt(Session.appInfo.ClientPreferences.CellularMaxDownloadMB) && !Utils.isWifiEnabled(Session.getAppContext())){
			errorMessage = Session.appInfo.ClientPreferences.CellularMaxDownloadText;
		}
		return errorMessage;
	}
	
	/**
	 * Streams the response to storage in 1 KB chunks and sends the running byte total in arg1 of
	 * each progress message. It returns (true, "") only when the read loop ends without
	 * cancellation, (false, "") on cancellation, and (false, DownloadErrorText) on any exception.
	 */
	public static Pair<Boolean, String> downloadPackage(String packageUrl, AsyncTask task, Handler progressHandler, String authenticationCookie) {
		boolean hasDownloaded = false;
		InputStream is = null;
		FileOutputStream fos = null;
		File downloadFile = null;
		String message = "";
		
		try{
			URL url = new URL(packageUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			
			if (!Utils.isNullOrEmpty(authenticationCookie)){
				// handle cookie based authentication
				CookieManager cookieManager = new CookieManager();
				cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
				// Sets a process-wide default CookieManager that accepts all cookies, which
				// affects other connections in the process; the cookie itself is sent as an
				// explicit header and redirects are followed.
				CookieHandler.setDefault(cookieManager);
				urlConnection.setRequestProperty("Cookie", authenticationCookie);
				urlConnection.setInstanceFollowRedirects(true);
			}
		
			urlConnection.connect();				
			// Uses the same name rule as getPackageFilePath, so a later lookup by URL finds this
			// file.
			downloadFile = new File(getSdCard(), packageUrl.substring(packageUrl.lastIndexOf("/") + 1, packageUrl.length()));
					
			fos = new FileOutputStream(downloadFile);
			
			is = urlConnection.getInputStream();

			int downloadedSize = 0;
													
			byte[] buffer = new byte[1024];
			int bufferLength = 0; //used to store a temporary size of the buffer
			
			while ( (bufferLength = is.read(buffer)) > 0 ) 
			{           
				 // Cancellation is checked after each read, so at most one extra chunk is read
				 // before the loop stops with hasDownloaded still false.
				 if (task.isCancelled()){
					 break;
				 } 
				 fos.write(buffer, 0, bufferLength);
				 downloadedSize += bufferLength;
				 
				 if (progressHandler != null){
					 Message msg = new Message();
					 msg.arg1 = downloadedSize;
					 progressHandler.sendMessage(msg);
				 }
			           
			} 

			if (!task.isCancelled()){
				hasDownloaded = true;
			}
			
		}catch (Exception ex){
			message = Session.appInfo.ClientPreferences.DownloadErrorText;
		}finally{
			// is is assigned only after fos opens, so when fos is null there is no input stream to
			// close.
			if (fos != null){  
				try{
					fos.close();
					if (is != null){ is.close(); }
					// A cancelled or failed download leaves no partial file behind, because the
					// file is deleted after the streams close.
					if (!hasDownloaded && downloadFile != null){ downloadFile.delete(); } 
				}catch(Exception ex){ }
			}
		}
		
		return new Pair<Boolean, String>(hasDownloaded, message);
	}
	
	/**
	 * Returns null on success. The request carries the content ID, the application ID when appInfo
	 * is loaded, and the app version name; the response goes through finishActivation.
	 */
	public static String activate(ContentMetadata meta, String username, String password){
		ActivationRequest actRequest = new ActivationRequest();
	    ServerProxy proxy = new ServerProxy(meta.manifest.ServerUrl); 
	    String strMessage = null;
	    
	    if (!Utils.isInternetConnected(Session.getAppContext())){
	    	strMessage = "You must be connected to the internet to activate content.";
	    } else{
		    actRequest.ContentID = meta.manifest.ContentID;
		    
		    if (Session.appInfo != null){
		    	actRequest.ApplicationID = Session.appInfo.ApplicationID;
		    }
		    
		    actRequest.Version = Utils.getVersionName(Session.getAppContext());
		    actRequest.Username = username;
		    actRequest.Password = password;
		    	
		    ActivationResponse actResponse = proxy.activate(actRequest);
		    
		    strMessage = finishActivation(meta, actResponse);
	    }
		
	    return strMessage;
	}
	
	/**
	 * Same as the credential overload but sends a token instead of a username and password.
	 */
	public static String activate(ContentMetadata meta, String token){
		ActivationRequest actRequest = new ActivationRequest();
	    ServerProxy proxy = new ServerProxy(meta.manifest.ServerUrl); 
	    String strMessage = null;
	    
	    if (!Utils.isInternetConnected(Session.getAppContext())){
	    	strMessage = "You must be connected to the internet to activate content.";
	    } else{
		    actRequest.ContentID = meta.manifest.ContentID;
		    
		    if (Session.appInfo != null){
		    	actRequest.ApplicationID = Session.appInfo.ApplicationID;
		    }
		    
		    actRequest.Version = Utils.getVersionName(Session.getAppContext());
		    actRequest.Token = token;
		    	
		    ActivationResponse actResponse = proxy.activate(actRequest);
		    
		    strMessage = finishActivation(meta, actResponse);
	    }
		
	    return strMessage;
	}
	
	/**
	 * A license for a different content ID is accepted only when both IDs name directories
	 * directly under the storage root. The content's files are then moved to the new ID's folder,
	 * reloaded and recorded under the new ID.
	 */
	private static String finishActivation(ContentMetadata meta, ActivationResponse actResponse){
		String strMessage = null;
		
		
	    if (actResponse == null){
	    	strMessage = "Unspecified error activating content.";
	    } else if (actResponse.hasErrorOccured()){
	    	strMessage = actResponse.ErrorMessage;
	    } else if (actResponse.License.ContentID != null && !actResponse.License.ContentID.equals(meta.manifest.ContentID) &&
	    		(!isContentDirectory(meta.manifest.ContentID) || !isContentDirectory(actResponse.License.ContentID))){
	    	// Example: a license ID "../other" resolves outside the storage root, so
	    	// isContentDirectory fails and activation is rejected.
	    	strMessage = "Unspecified error activating content.";
	    } else { 
	    	// record may have changed, so update app data
	    	// the license may refer to a different content id than the manifest
	    	if (actResponse.License.ContentID != null && !actResponse.License.ContentID.equals(meta.manifest.ContentID)){
	    		
	    		DatabaseHelper dh = new DatabaseHelper(Session.getAppContext());
	    		
	    		// If no row exists for the license ID, the parent's row is fetched again and given
	    		// the license ID as its contentID.
	    		ContentRow parentContent = dh.content.get(meta.manifest.ContentID);
	    		ContentRow childContent = dh.content.get(actResponse.License.ContentID);
	    		
	    		if (childContent == null){
	    			childContent = dh.content.get(meta.manifest.ContentID);
	    			childContent.contentID = actResponse.License.ContentID;
	    		}
	    		
    			dh.close();
	    		
	    		// move content files into the folder of the new content id
	    		String metaDataPath = Utils.getSDCardDirectory(Session.getAppContext()).getAbsolutePath();
	    		
	    		String oldContentPath = metaDataPath + Utils.getPathSeparator() + meta.manifest.ContentID;
	    		String newContentPath = metaDataPath + Utils.getPathSeparator() + actResponse.License.ContentID;
	    		
	    		FileSystem.createDirectory(newContentPath);
	    		
	    		File oldPublishFile = new File(oldContentPath + Utils.getPathSeparator() + "publishinfo.xml");
				File newPublishFile = new File(newContentPath + Utils.getPathSeparator() + "publishinfo.xml");

				// Moves publishinfo.xml and manifest.xml, then the top-level published nodes, from
				// the old ID's folder to the new one.
				oldPublishFile.renameTo(newPublishFile);
				
				File oldManifestFile = new File(oldContentPath + Utils.getPathSeparator() + "manifest.xml");
				File newManifestFile = new File(newContentPath + Utils.getPathSeparator() + "manifest.xml");
				oldManifestFile.renameTo(newManifestFile);
				
				Utils.renameTopLevelNodes(meta.publish.PublishedNodes, oldContentPath, newContentPath);

				// The insert below reads meta.manifest and meta.packageFilePath after this reload,
				// and takes item count and size from the parent row.
				meta.loadPackage(childContent);
				
				// update records
				dh = new DatabaseHelper(Session.getAppContext());
				
				dh.clients.insert(meta.manifest.ClientID, meta.manifest.ClientTitle);
				dh.content.insert(meta.manifest.ContentID, meta.manifest.ContentTitle, meta.manifest.ClientID, 
						meta.manifest.ServerUrl, meta.packageFilePath, parentContent.itemCount, 
						parentContent.size, meta.manifest.getContentAttributes(), meta.manifest.EndDate, 
						actResponse.License.EndDate, meta.manifest.LatestPublishDate);
				
				// remove the old content if it has a package file
				if (parentContent.packageFilePath != null) {
					parentContent.delete(Session.getAppContext(), true);
				}
				
				dh.close();
	    	} 
	    	
		    // Every successful path ends here. A sync error becomes the returned message even
		    // though the server accepted the activation.
		    meta.license = actResponse.License;
		    
		    // also save license
		    SyncResponse syncResponse = meta.syncLicense();
		    
			if (syncResponse.hasErrorOccured()){
				strMessage = syncResponse.ErrorMessage;
			} 
 	    }
	    
	    return strMessage;
	}
	
	/**
	 * True only when the canonical path of contentID under the storage root lies strictly below
	 * that root, so "abc" passes while ".." and "../x" fail; an IOException from resolving
	 * canonical paths also gives false.
	 */
	private static boolean isContentDirectory(String contentID){
		File baseDir = Utils.getSDCardDirectory(Session.getAppContext());
		try{
			String basePath = baseDir.getCanonicalPath();
			String contentPath = new File(baseDir, contentID).getCanonicalPath();
			return contentPath.startsWith(basePath + File.separator);
		}catch (IOException ex){
			return false;
		}
	}
}
