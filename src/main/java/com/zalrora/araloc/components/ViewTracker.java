package com.zalrora.araloc.components;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrora.araloc.objects.OfflineViewsWrapper;
import com.zalrora.araloc.objects.View;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * Tracks content views, reporting them to the server or storing them offline.
 */
public class ViewTracker {
	// view session id
	public UUID sessionID;

	// current view instance
	public View currentView;

	// flag for an offline object
	public boolean isOfflineView = false;

	// list of offline views -- used for saving and loading offline views to disk/xml
	public OfflineViewsWrapper offlineViews = new OfflineViewsWrapper();

	// server proxy
	private ServerProxy proxy;

	// file path to view tracking information
	public String viewsFilePath;

	// ///////// //
	// Constructor

	/**
	 * @param serverUrl
	 * @param path
	 */
	public ViewTracker(String serverUrl, String path) {
		// instantiate server proxy to communicate with server
		proxy = new ServerProxy(serverUrl);

		// set view tracking file path
		viewsFilePath = path;

		// generate unique session id
		sessionID = UUID.randomUUID();

		// load offlineviews object from disk
		File file = new File(viewsFilePath);
		if (file.exists()) {
			offlineViews = XmlSerializer.deserialize(viewsFilePath, OfflineViewsWrapper.class);
		}
	}

	// ////////////// //
	// Helper methods

	/**
	 * Save the offlineViews field to disk.
	 */
	public void save() {
		XmlSerializer.serialize(viewsFilePath, offlineViews);
	}

	// /////////////////// //
	// Asynchronous methods

	/**
	 * Starting view logger.
	 * 
	 * @param ContentID
	 * @param UserID
	 */
	public void startView(Context context, String ContentID, String UserID, String ActivationID) {
		// start background thread to handle outgoing communication
		new StartViewSender(context).execute(ContentID, UserID, ActivationID);
	}

	/**
	 * StartViewSender
	 */
	private class StartViewSender extends AsyncTask<String, Void, Void> {
		// context
		Context context;

		// constructor
		public StartViewSender(Context ctx) {
			context = ctx;
		}

		@Override
		protected Void doInBackground(String... params) {
			String contentID = params[0];
			String userID = params[1];
			String activationID = params[2];

			// create current view instance
			currentView = new View();
			currentView.ContentID = contentID;
			currentView.UserID = userID;
			if (!activationID.equals("")) {
				currentView.ActivationID = activationID;
			}
			currentView.SessionID = sessionID;

			// set the application id
			if (Session.appInfo != null) {
				currentView.ApplicationID = Session.appInfo.ApplicationID;
			}

			// set the version
			currentView.Version = Utils.getVersionName(context);

			// set start time to current date/time
			currentView.StartDate = GregorianCalendar.getInstance().getTime();

			// check to see if the internet is up and reachable
			boolean connected = false;
			if (Utils.isInternetConnected(context)) {
				connected = proxy.startView(currentView);
			}

			// the view is offline when it could not be reported
			isOfflineView = !connected;

			// if no connection, save session data to disk for later
			if (!connected) {
				// set start date again -- the network request may have taken time
				currentView.StartDate = GregorianCalendar.getInstance().getTime();

				// add to offline views list and then save to disk
				offlineViews.OfflineViewList.add(currentView);
				save();
			}

			return null;
		}
	}

	/**
	 * End current view logger.
	 */
	public void endView(Context context) {
		// start background thread to handle outgoing communication
		new EndViewSender(context).execute();
	}

	/**
	 * EndViewSender
	 */
	private class EndViewSender extends AsyncTask<String, Void, Void> {
		// context
		Context context;

		// constructor
		public EndViewSender(Context ctx) {
			context = ctx;
		}

		@Override
		protected Void doInBackground(String... params) {
			// if the view is offline, mark EndDate on this session's stored view that is still open and save
			if (isOfflineView) {
				for (View view : offlineViews.OfflineViewList) {
					if (view.SessionID.equals(sessionID) && view.EndDate == null) {
						view.EndDate = GregorianCalendar.getInstance().getTime();
					}
				}

				save();
			} else {
				// check to see if the internet is up and reachable again
				if (Utils.isInternetConnected(context)) {
					// report the end of the current view
					proxy.endView(currentView);
				}
			}

			return null;
		}
	}
}
