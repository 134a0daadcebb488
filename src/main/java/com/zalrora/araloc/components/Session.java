package com.zalrora.araloc.components;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.objects.CatalogItem;
import com.zalrora.araloc.objects.CatalogProvider;
import com.zalrora.araloc.objects.ContentAttribute;
import com.zalrora.araloc.objects.SyncResponse;
import com.zalrora.araloc.objects.ViewerApplication;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class to hold state for the duration of the application.
 */
public class Session extends Application {
	// app info server response
	public static ViewerApplication appInfo;

	// currently loaded content
	public static ContentMetadata loadedContent;

	// current error
	public static String error;

	// highlight information
	public static String highlightName = "";

	// flag for error in API chain
	public static boolean chainDown = false;

	// encryption type
	public static String encryptionType = "";

	// application instance
	private static Session session;

	// catalog providers
	public static ArrayList<CatalogProvider> providers;

	// catalog item that is being viewed
	public static CatalogItem catalogItem;

	/**
	 * Clear any session data related to the currently loaded content.
	 */
	public static void clear() {
		loadedContent.clear();
	}

	@Override
	public void onCreate() {
		// call super
		super.onCreate();

		// clear any existing app info data
		appInfo = null;

		// create content metadata instance
		loadedContent = new ContentMetadata();

		// clear any loaded data
		Session.clear();

		// assume chain is up
		chainDown = false;

		// set self
		session = this;
	}

	/***
	 * If appInfo is null then check for saved local data and create the object.
	 */
	public void checkAppInfo() {
		if (appInfo == null) {
			// load saved ViewerApplication info
			String appInfoFilePath = Utils.getSDCardDirectory(getApplicationContext()).getAbsolutePath();
			appInfoFilePath += Utils.getPathSeparator();
			appInfoFilePath += "appinfo.xml";
			File viewerInfoFile = new File(appInfoFilePath);

			// make sure the file exists before trying to deserialize it
			if (viewerInfoFile.exists()) {
				appInfo = XmlSerializer.deserialize(appInfoFilePath, ViewerApplication.class);
			}

			// load highlight information
			highlightName = Preferences.getHighlightInformation(getApplicationContext());
		}
	}

	/**
	 * Get session application context.
	 */
	public static Context getAppContext() {
		return session.getApplicationContext();
	}

	/**
	 * Get a list of key-value pairs for appropriate displayable metadata info.
	 * 
	 * @param attributes
	 * @param contentAttributes
	 */
	public static List<Pair<String, String>> parseContentAttributes(String attributes, ArrayList<ContentAttribute> contentAttributes, Date activationEndDate) {
		List<Pair<String, String>> items = new ArrayList<Pair<String, String>>();
		boolean checkActivationDate = false;
		if (activationEndDate!=null) {
			checkActivationDate = true;
		}

		if (attributes.equals("*")) {
			// if attribute is set to * then show all attributes
			for (int i = 0; i < contentAttributes.size(); i++) {
				Pair<String, String> attrString = new Pair<String, String>(contentAttributes.get(i).Key, contentAttributes.get(i).Value);
				items.add(attrString);
			}
		} else if(attributes.equalsIgnoreCase("null") || attributes.equalsIgnoreCase("empty")) {
			// if attribute is set to empty or null then return an empty list
			items.clear();
		} else {
			// split attributes by comma delimiter
			String[] toDisplay = attributes.split(",");

			// iterate over each value that needs to be displayed
			for (int i = 0; i < toDisplay.length; i++) {
				// create an array to hold the Key, display name pair
				String[] parseVals = toDisplay[i].split(":");

				// find the first attribute whose Key equals parseVals[0]
				for (int j = 0; j < contentAttributes.size(); j++) {
					if (contentAttributes.get(j).Key.equalsIgnoreCase(parseVals[0])) {
						Pair<String, String> attrString;
						String show = parseVals[0];

						if (parseVals.length > 1) {
							if (!parseVals[1].equals("")) {
								// set to new Key name
								show = parseVals[1];
							}
						}

						if (checkActivationDate && parseVals[0].equalsIgnoreCase("activationenddate") && activationEndDate.getTime() != 0) {
							// format the date SHORT, SHORT
							attrString = new Pair<String, String>(show, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(activationEndDate));
						} else {
							// display the attribute's value
							attrString = new Pair<String, String>(show, contentAttributes.get(j).Value);
						}
						items.add(attrString);
						break;
					}
				}
			}
		}
		return items;
	}

	// //////////// //
	// LOADED CONTENT METHODS
	// the below methods are helpers that pass through to the loadedContent instance

	/**
	 * Load package for a specified path (not a ContentRow instance).
	 * 
	 * @param packageFilePath
	 */
	public static String loadPackage(String packageFilePath) {
		ContentRow content = new ContentRow();
		content.packageFilePath = packageFilePath;

		return Session.loadPackage(content);
	}

	/***
	 * Load the package for the given content.
	 */
	public static String loadPackage(ContentRow content) {
		return loadedContent.loadPackage(content);
	}

	/**
	 * Load streaming package from the API server.
	 * 
	 * @param serverUrl
	 * @param contentID
	 */
	public static String loadStreaming(String serverUrl, String contentID) {
		return loadedContent.loadStreaming(serverUrl, contentID);
	}

	/**
	 * Set the content path.
	 * 
	 * @param contentID
	 */
	public static void setContentPath(String contentID) {
		loadedContent.setContentPath(contentID);
	}

	/***
	 * Load and set the license for the loaded content.
	 */
	public static void loadLicense() {
		loadedContent.loadLicense();
	}

	// //////////// //
	// CONVENIENCE METHODS TO EASE READABILITY

	/***
	 * Return true if the license for the loaded package is activated.
	 */
	public static boolean isActivated() {
		return loadedContent.isActivated();
	}

	/***
	 * Return true if the content's order (not activation) is active.
	 */
	public static boolean isOrderActive() {
		return loadedContent.isOrderActive();
	}

	/***
	 * Return true if the content is available on android.
	 */
	public static boolean isAvailableOnPlatform() {
		return loadedContent.isAvailableOnPlatform();
	}

	/***
	 * Return total number of views for all activations on the active license.
	 */
	public static int getTotalViews() {
		return loadedContent.getTotalViews();
	}

	/***
	 * Synchronize the current activation and return the response.
	 */
	public static SyncResponse syncLicense() {
		return loadedContent.syncLicense();
	}

	/**
	 * Return result of check permissions.
	 */
	public static String hasPermission(boolean isConnected) {
		return loadedContent.hasPermission(isConnected);
	}
}
