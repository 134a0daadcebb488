/*
 * Loads one content item's metadata (manifest, publish info and license) either from a downloaded
 * package or by streaming from a server, keeps XML copies in a per-content folder, and decides
 * whether the user may view the item. A caller first invokes loadPackage or loadStreaming. Each of
 * these clears the previous state and calls setContentPath to fix the folder and file paths. Each
 * returns null on success or a message string on failure. The view count, permission checks and
 * syncLicense then read the manifest and license fields those loads fill, and syncLicense writes
 * server results back to the files and the database.
 */
package com.zalrora.araloc.components;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalrora.araloc.data.ClientRow;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.License;
import com.zalrora.araloc.objects.Manifest;
import com.zalrora.araloc.objects.OfflineViewsWrapper;
import com.zalrora.araloc.objects.Platform;
import com.zalrora.araloc.objects.Publish;
import com.zalrora.araloc.objects.PublishedNodeCollection;
import com.zalrora.araloc.objects.SyncRequest;
import com.zalrora.araloc.objects.SyncResponse;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ContentMetadata {

	public Manifest manifest;
	public Publish publish;
	public License license;
	/**
	 * metaDataPath is the app's SD card directory and contentPath is that directory plus the
	 * content ID; the manifest, publish, license and views paths are fixed XML names inside
	 * contentPath, all set by setContentPath.
	 */
	public String metaDataPath;
	public String contentPath;
	public String manifestFilePath;
	public String publishFilePath;
	public String licenseFilePath;
	/**
	 * Set only by loadPackage, to the package's location inside the content folder.
	 */
	public String packageFilePath;
	public String viewsFilePath;
	/**
	 * Taken from the server's answer when syncLicense succeeds and reset by clear.
	 */
	public boolean userCompletedSurvey;
	public boolean userRatedContent;
	
	/**
	 * A row with no content ID makes loadPackage read the ID and server URL from the package's own
	 * manifest.
	 */
	public String loadPackage(String packageFilePath) {
		ContentRow contentRow = new ContentRow();
		contentRow.packageFilePath = packageFilePath;
		return loadPackage(contentRow);
	}
	
	public String loadPackage(ContentRow content) {
		
		clear();
		
		// Forces the saved manifest to be overwritten with the server's copy further down.
		boolean manifestDownloaded = false;
		PackageReader pr = new PackageReader(content.packageFilePath);
		
		//If the content id comes in null, pull it from the package solely.
		if (content.contentID == null) {
			this.manifest = pr.getManifest();
			
			if (this.manifest == null) {
				return "Error: Package file is either corrupted or was not downloaded correctly!";
			}
			
			// The package manifest only supplies the ID and server URL here; with a connection it
			// is replaced below by the server's copy.
			content.contentID = this.manifest.ContentID;
			content.serverUrl = this.manifest.ServerUrl;
		}
		
		ServerProxy sp = new ServerProxy(content.serverUrl);
		setContentPath(content.contentID);
		
		//Copy the package into the content folder if it is not already there
		if (content.packageFilePath.indexOf(content.contentID) == -1) {
			// The check is a substring match anywhere in the path: for ID "abc", a package at
			// /sd/abc/pkg.zip counts as already in place and is used where it lies.
			File from = new File(content.packageFilePath);
			File to = new File(this.contentPath, from.getName());
			boolean copied = Utils.copyFile(from, to);
			if (!copied) {
				return "Error: Unable to access to location of package file";
			}
			this.packageFilePath = to.getAbsolutePath();
			// The reader is reopened on the copy because the original file is deleted next.
			pr = new PackageReader(this.packageFilePath);
			from.delete();
		} else {
			this.packageFilePath = content.packageFilePath;
		}
		
		// When a saved publishinfo.xml exists, publish is read from that file further down
		// instead.
		if (!FileSystem.exists(this.publishFilePath)) {
			this.publish = pr.getPublish(); //Grab the publish info out of the package immediately
		}
		
		// Online, the server's manifest is used and a null answer aborts even if a saved copy
		// exists; offline, the saved copy is used if there is one.
		if (Utils.isInternetConnected(Session.getAppContext())) {
			
			this.manifest = sp.getManifest(content.contentID);
			if (this.manifest == null) {
				return Session.appInfo.ClientPreferences.ErrorContentMissing;
			}
			
			manifestDownloaded = true;
			
		} else {
			//Try Loading Manifest... It will have already been saved if content is available on phone and opened offline
			if (FileSystem.exists(this.manifestFilePath)) {
				this.manifest = XmlSerializer.deserialize(this.manifestFilePath, Manifest.class);
			}
		}
		
		if (this.manifest == null) {
			return Session.appInfo.ClientPreferences.ErrorContentMissing;
		}
		
		//Load up remaining objects if we are not streaming content
		if (this.publish == null) {
			if (!FileSystem.exists(this.publishFilePath)) {
				return Session.appInfo.ClientPreferences.ErrorContentMissing;
			}
			this.publish = XmlSerializer.deserialize(this.publishFilePath, Publish.class);
		}
		
		
		// The manifest is written when no copy is saved yet or when a fresh copy was downloaded.
		if (!FileSystem.exists(this.manifestFilePath) || manifestDownloaded){
			saveManifest(); //save for packages, streaming contents will be saved later
		}
		
		if (!FileSystem.exists(this.publishFilePath)) {
			savePublish(); //save for packages, streaming contents will be saved later
		}
		
		this.publish.PublishedNodes.setParentNodes();
		
		loadLicense();
		saveThumbnail();
		
		// The content counts as extracted when a file or folder named after the first published
		// node exists in the folder, so publish must hold at least one node here.
		if (!isUnzipped(this.contentPath)) {
			// the package stays when its files could not all be extracted
			if (!unzipFiles(pr, this.publish.PublishedNodes, this.contentPath)) {
				return "Error: Package file is either corrupted or was not downloaded correctly!";
			}
			
			// The package is deleted only after a full extraction, and the next load then finds
			// the first node and skips unzipping.
			File packageFile = new File(this.packageFilePath);
			if(packageFile.exists()){
				packageFile.delete();
			}
		}
		
		
		return null;
	}

	private boolean isUnzipped(String contentPath) {
		
		File file = new File(contentPath + Utils.getPathSeparator() + this.publish.PublishedNodes.get(0).Name);
		return file.exists();
		
	}

	/**
	 * Extracts every entry under contentPath, skipping those whose canonical path falls outside
	 * it. Directory entries get mkdir; file entries get their parent folders from
	 * createDirectoryStructure first, since a zip may list files before their folders or without
	 * them. Any IOException stops extraction and returns false, leaving already written files in
	 * place.
	 */
	private boolean unzipFiles(PackageReader pr, PublishedNodeCollection pubnodes, String contentPath) {
		
		try {
			ZipFile zipFile = new ZipFile(pr.getPackageFilePath());
			
			Enumeration<ZipEntry> zipEnum = zipFile.getEntries();
			
			while (zipEnum.hasMoreElements()) {
				
				ZipEntry zipEntry = zipEnum.nextElement();
				
				if (zipEntry.isDirectory()) {
					
					File dirFile = new File(contentPath + Utils.getPathSeparator() + zipEntry.getName());
					
					if (!isInsideFolder(contentPath, dirFile)) {
						continue;
					}
					
					if(!dirFile.exists()) {
						dirFile.mkdir();
					}
					
					continue;
				}
				
				File outFile = new File(contentPath + Utils.getPathSeparator() + zipEntry.getName());
				
				if (!isInsideFolder(contentPath, outFile)) {
					continue;
				}
				
				this.createDirectoryStructure(contentPath, zipEntry.getName());
				
				//write file to system
				FileOutputStream fos = new FileOutputStream(outFile);
				InputStream is = zipFile.getInputStream(zipEntry);
				// Copies in 1 KB chunks, overwriting any existing file of the same name.
				byte[] buffer = new byte[1024];
				
				int len;
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				
				is.close();
				
				fos.flush();
				fos.close();
			}
			
			zipFile.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Canonical paths resolve ".." and links, so for folder /sd/abc an entry "../x" becomes /sd/x
	 * and is rejected. The added separator keeps /sd/abcd from passing as inside /sd/abc. The
	 * folder itself is accepted.
	 */
	private static boolean isInsideFolder(String folder, File file) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Creates each folder named before the last "/" one level at a time, because mkdir makes only
	 * one level: "a/b/c.html" gives contentPath/a, then contentPath/a/b. The last segment is the
	 * file and is skipped.
	 */
	private void createDirectoryStructure(String contentPath, String name) {
		String[] directories = name.split("/");
		String currentDirName = contentPath;
		
		for(int i = 0; i < directories.length - 1; i++) {
			currentDirName += Utils.getPathSeparator() + directories[i];
			File dirFile = new File(currentDirName);
			
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
		}
	}

	/**
	 * Needs a connection and fetches the manifest, plus publish info unless DistributionType_2 is
	 * "Url". In that case publish stays null and the publish file and node links are skipped. No
	 * package is read or extracted.
	 */
	public String loadStreaming(String serverUrl, String contentID) {
		clear();
		
		if (!Utils.isInternetConnected(Session.getAppContext())) {
			return "No internet connection detected. Internet is required for streaming content.";
		}
		
		ServerProxy sp = new ServerProxy(serverUrl);
		
		this.manifest = sp.getManifest(contentID);
		
		if (this.manifest == null) {
			return Session.appInfo.ClientPreferences.ErrorContentMissing;
		}
		
		if (!this.manifest.DistributionType_2.equals("Url")) {
			this.publish = sp.getPublishInfo(contentID);
			
			if (this.publish == null) {
				return "Error retrieving session publish information.";
			}
		}
		
		// The folder is named from the manifest's ContentID, not from the contentID argument.
		setContentPath(this.manifest.ContentID);
		this.saveManifest(); //Save manifest for streaming, package loads will save what they have downloaded explicitly.
		
		
		//load up remaining objects
		if (this.publish != null) {
			savePublish(); //save for streaming, packages content will be saved later
			this.publish.PublishedNodes.setParentNodes();
		}
		
		loadLicense();
		saveThumbnail();
		return null;
	}
	
	/**
	 * Recomputed on every load, creating the folder when it is missing; packageFilePath is not set
	 * here.
	 */
	public void setContentPath(String contentID) {
		this.metaDataPath = Utils.getSDCardDirectory(Session.getAppContext()).getAbsolutePath();
		this.contentPath = metaDataPath + Utils.getPathSeparator() + contentID;
		
		if(!FileSystem.exists(contentPath)) {
			FileSystem.createDirectory(this.contentPath);
		}
		
		this.manifestFilePath = contentPath + Utils.getPathSeparator() + "manifest.xml";
		this.publishFilePath = contentPath + Utils.getPathSeparator() + "publishinfo.xml";
		this.licenseFilePath = contentPath + Utils.getPathSeparator() + "license.xml";
		this.viewsFilePath = this.contentPath + Utils.getPathSeparator() + "views.xml";
	}
	
	/**
	 * A missing license file leaves license null, which isActivated reports as not activated.
	 */
	public void loadLicense() {
		if (FileSystem.exists(this.licenseFilePath)) {
			this.license = XmlSerializer.deserialize(licenseFilePath, License.class);
		}
		else {
			this.license = null;
		}
	}
	
	private void saveManifest() {
		XmlSerializer.serialize(this.manifestFilePath, manifest);
	}
	
	private void savePublish() {
		XmlSerializer.serialize(this.publishFilePath, publish);
	}
	
	/**
	 * Passing null deletes the saved license file instead of writing one.
	 */
	private void saveLicense(License licenseObject) {
		this.license = licenseObject;
		
		if (this.license != null) {
			
			byte[] licenseEncryptionKey = this.license.EncryptionKey; //Keep the encryption key out of the saved license when a network connection is required.
			
			if (this.manifest != null && this.manifest.NetworkConnectionRequired) {
				this.license.EncryptionKey = null;
			}
			
			XmlSerializer.serialize(licenseFilePath, this.license);
			
			this.license.EncryptionKey = licenseEncryptionKey; //Restore it on the in-memory license
		}
		else {
			FileSystem.delete(licenseFilePath);
		}
	}
	
	private void saveThumbnail() {
		// thumbnail.png comes from ThumbnailBytes when present, otherwise from LogoBytes.
		byte[] smallImage = this.manifest.LogoBytes;
		if (this.manifest.ThumbnailBytes != null) {
			smallImage = this.manifest.ThumbnailBytes;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(smallImage, 0, smallImage.length);
		try {
			// a missing large thumbnail leaves the small one and the nomedia file to write
			try {
				// Any exception here, from a bad URL to an image that cannot be decoded, is
				// swallowed by the inner catch.
				Bitmap bigThumbnail = BitmapFactory.decodeStream((InputStream)new URL(this.manifest.LargeThumbnailUrl).getContent());
				
				FileOutputStream bigThumbnailOut = new FileOutputStream(contentPath + Utils.getPathSeparator() + "thumbnail_big.png");
				bigThumbnail.compress(Bitmap.CompressFormat.PNG, 100, bigThumbnailOut);
				bigThumbnailOut.close();
			}
			catch (Exception e){}
			
			// A failure writing this file or .nomedia ends the method silently through the outer
			// catch, and loading carries on.
			FileOutputStream out = new FileOutputStream(contentPath + Utils.getPathSeparator() + "thumbnail.png");
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			
			//Create no media file to hide this managed files.
			FileOutputStream noMediaOut = new FileOutputStream(contentPath + Utils.getPathSeparator() + ".nomedia");
			noMediaOut.write(0);
			noMediaOut.close();

		}
		catch (Exception e){}

	}
	
	
	public boolean isActivated() {
		return this.license == null ? false : true;
	}

	/**
	 * Any status other than Frozen, Cancelled or NotPaid counts as active; ClientOrderStatus must
	 * not be null.
	 */
	public boolean isOrderActive() {
		return (this.manifest.ClientOrderStatus.equals("Frozen") || 
				this.manifest.ClientOrderStatus.equals("Cancelled") ||
				this.manifest.ClientOrderStatus.equals("NotPaid")) ? false : true;
	}

	/**
	 * No platform list, or an empty one, means available. Otherwise the first platform titled
	 * android, in any letter case, decides, and a list without one also returns true.
	 */
	public boolean isAvailableOnPlatform() {
		if (this.manifest.Platforms == null || this.manifest.Platforms.size() <= 0)
			return true;
		
		for (Platform platform : manifest.Platforms) {
			if (platform.Title.toLowerCase().equals("android")) {
				return platform.IsAvailable;
			}
		}
		return true;
	}
	
	/**
	 * Adds license.Views, the views stored in views.xml, one more when no connection is detected,
	 * and a final one. Example: Views 3, two offline records, offline gives 3 + 2 + 1 + 1 = 7.
	 * Needs a non-null license.
	 */
	public int getTotalViews() {
		
		int recordedOfflineViews = 0;
		
		if (FileSystem.exists(viewsFilePath)) {
			OfflineViewsWrapper ov = XmlSerializer.deserialize(viewsFilePath, OfflineViewsWrapper.class);
			recordedOfflineViews = ov.OfflineViewList.size();
		}

		int oneIfStreaming = 0;
		
		if (!Utils.isInternetConnected(Session.getAppContext())) {
			oneIfStreaming = 1;
		}
		
		return this.license.Views + recordedOfflineViews + oneIfStreaming + 1;
	}

	/**
	 * Every load starts here, so paths, license and flags from a previously loaded item never
	 * carry over.
	 */
	public void clear () {
		this.manifest = null;
		this.publish = null;
		this.license = null;
		this.metaDataPath = null;
		this.contentPath = null;
		this.manifestFilePath = null;
		this.publishFilePath = null;
		this.licenseFilePath = null;
		this.packageFilePath = null;
		this.viewsFilePath = null;
		this.userCompletedSurvey = false;
		this.userRatedContent = false;
	}
	
	/**
	 * Sends the content ID, user ID, activation ID when non-empty, application ID, app version and
	 * any stored offline views to the manifest's server. Needs manifest and license loaded. A null
	 * reply returns a SyncResponse holding only an error message, and nothing local changes.
	 */
	public SyncResponse syncLicense() {
		SyncRequest sync = new SyncRequest();
		SyncResponse synchResponse = new SyncResponse();
		
		ServerProxy sp = new ServerProxy(this.manifest.ServerUrl);
		
		File oldLicenseFile = new File(licenseFilePath);
		File offlineViewsFile = new File(this.viewsFilePath);
		
		sync.ContentID = this.manifest.ContentID;
		sync.UserID = this.license.UserID;
		
		if (this.license.ActivationID != null && !this.license.ActivationID.equals("")) {
			sync.ActivationID = this.license.ActivationID;
		}
		
		if (Session.appInfo != null) {
			sync.ApplicationID = Session.appInfo.ApplicationID;
		}
		
		sync.Version = Utils.getVersionName(Session.getAppContext());
		
		if (offlineViewsFile.exists()) {
			OfflineViewsWrapper ov = XmlSerializer.deserialize(this.viewsFilePath, OfflineViewsWrapper.class);
			sync.OfflineViews = ov.OfflineViewList;
		}
		
		synchResponse = sp.sync(sync);
		
		if (synchResponse == null) {
			synchResponse = new SyncResponse();
			synchResponse.ErrorMessage = "Unspecified error syncing license.";
			return synchResponse;
		}
		
		// When the server reports an error for a user it does not know, the license file and the
		// in-memory license are removed. With no file present, the license is kept.
		if (synchResponse.hasErrorOccured() && !synchResponse.UserExists)  {
			if (oldLicenseFile.exists()) {
				oldLicenseFile.delete();
				
				this.license = null;
			}
		}
		
		// On success the server's manifest and license replace the local ones, the offline views
		// just sent are deleted, and both objects are saved.
		if (!synchResponse.hasErrorOccured()) {
			this.manifest = synchResponse.Manifest;
			this.license = synchResponse.License;
			this.userCompletedSurvey = synchResponse.UserCompletedSurvey;
			this.userRatedContent = synchResponse.UserRatedContent;
			
			if (offlineViewsFile.exists()) {
				offlineViewsFile.delete();	
			}
			
			saveManifest();
			saveLicense(this.license);
			
		}
		
		//Update the DB information regardless
		String userId = null;
		
		if(this.license != null) {
			userId = this.license.UserID;
		}
			
		//Get info about content to save
		boolean userRatedContent = synchResponse.UserRatedContent;
		
		boolean isExpired = false;
		if (this.license != null) {
			isExpired = this.license.IsExpired;
		}
		
		Date licenseEndDate = this.license != null ? this.license.EndDate : null;
		
		// The database gets whatever license remains (null values when it was dropped), the rating
		// from the reply even on error, and the manifest dates. The client's last sync date is set
		// to now even when the server reported an error.
		DatabaseHelper db = new DatabaseHelper(Session.getAppContext());
		db.content.updateOnSynch(this.manifest.ContentID, userId, userRatedContent, isExpired, this.manifest.EndDate, this.manifest.getContentAttributes(), licenseEndDate, this.manifest.LatestPublishDate);
		
		db.clients.updatelastSyncDate(this.manifest.ClientID, GregorianCalendar.getInstance().getTime());
		
		db.close();
			
		
		return synchResponse;
	}
	
	/**
	 * Any message from checkPermission also marks the content expired in the database; null means
	 * viewing is allowed.
	 */
	public String hasPermission(boolean onLine) {
		String errorMessage = checkPermission(onLine);
		
		if(errorMessage != null && errorMessage != "") {
			DatabaseHelper db = new DatabaseHelper(Session.getAppContext());
			db.content.updateExpired(this.manifest.ContentID, true);
			db.close();
		}
		
		return errorMessage;
	}
	
	/**
	 * The rules run in a fixed order and the first failing one sets the message, so a future start
	 * date hides every later problem. A value of -1 in DaysAfterFirstView, ViewsPerUser or
	 * ClientDaysAllowedOffline switches that rule off. Needs manifest and license loaded.
	 */
	private String checkPermission(boolean onLine) {
		String errorMessage = null;
		Date currentDate = GregorianCalendar.getInstance().getTime();
		
		// Check to see if they have permission to view this Content or not.
		if (this.manifest.NetworkConnectionRequired) {
			// Content that needs a connection is judged by the server time in the manifest rather
			// than the device clock.
			currentDate = this.manifest.ServerTime;
		}
		if (this.manifest.StartDate != null && currentDate.before(this.manifest.StartDate)) {
			errorMessage = Session.appInfo.ClientPreferences.ErrorBeforeStartDate;
		}
		else if (this.manifest.EndDate != null && currentDate.after(this.manifest.EndDate)) {
			errorMessage = Session.appInfo.ClientPreferences.ErrorAfterEndDate;
		}
		else if (this.license.EndDate != null && currentDate.after(this.license.EndDate)) {
			
			// A passed license end date also deletes the stored license and clears the activation
			// end date in the database.
			DatabaseHelper db = new DatabaseHelper(Session.getAppContext());
			ContentRow content = db.content.get(this.manifest.ContentID);
			content.deleteLicense(Session.getAppContext());
			//Clear the activation end date on the related record in db
			db.content.updateActivationEndDate(this.manifest.ContentID, null);
			db.close();
			errorMessage = Session.appInfo.ClientPreferences.ErrorLicenseIsExpired;
		}
		else if (this.manifest.DaysAfterFirstView != -1 && this.license.FirstViewDate != null && 
				exceedsDaysAllowed(this.license.FirstViewDate, currentDate, this.manifest.DaysAfterFirstView)) {
			errorMessage = Session.appInfo.ClientPreferences.ErrorDaysAfterView;
		}
		else if (this.manifest.ViewsPerUser != -1 && getTotalViews() > this.manifest.ViewsPerUser) {
			// Example: ViewsPerUser 5 with getTotalViews 6 fails and 5 passes, since the count
			// includes the view being opened.
			errorMessage = Session.appInfo.ClientPreferences.ErrorViewLimit;
		}
		else if (this.manifest.ContentIsExpired) {
			errorMessage = Session.appInfo.ClientPreferences.ErrorContentIsExpired;
		}
		else if (!this.license.IsAuthorized) {
			errorMessage = Session.appInfo.ClientPreferences.ErrorNotAuthorized;
		}
		else if (this.license.IsExpired) {
			errorMessage = Session.appInfo.ClientPreferences.ErrorLicenseIsExpired;
		}
		else if (!onLine && this.manifest.ClientDaysAllowedOffline != -1) {
			
			// Only offline opens check the time since the client's last sync, and a client with no
			// sync date passes.
			DatabaseHelper db = new DatabaseHelper(Session.getAppContext());
			ClientRow client = db.clients.get(this.manifest.ClientID);
			db.close();
			
			if (client.lastSyncDate != null && exceedsDaysAllowed(client.lastSyncDate, currentDate, this.manifest.ClientDaysAllowedOffline)) {
				errorMessage = Session.appInfo.ClientPreferences.ErrorDaysAllowedOffline;
			}
		}
		
		return errorMessage;
	}
	
	/**
	 * Whole days come from truncating division: 36 hours gives 1, so with 1 allowed it returns
	 * true, while 23 hours gives 0 and false. Reaching the limit already counts as exceeding it.
	 */
	private static boolean exceedsDaysAllowed(Date earlier, Date later, int daysAllowedOffline) {
		long startMs = earlier.getTime();
		long endMs = later.getTime();
		long diffMs = endMs - startMs;
		long diffDays = diffMs / (1000 * 60 * 60 * 24);
		return (diffDays >= daysAllowedOffline);
	}
	
}
