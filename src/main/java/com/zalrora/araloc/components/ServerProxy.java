package com.zalrora.araloc.components;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.objects.ActivationRequest;
import com.zalrora.araloc.objects.ActivationResponse;
import com.zalrora.araloc.objects.CatalogCategoriesResponse;
import com.zalrora.araloc.objects.CatalogFeedsResponse;
import com.zalrora.araloc.objects.CatalogItemsResponse;
import com.zalrora.araloc.objects.CatalogProvidersResponse;
import com.zalrora.araloc.objects.ContentAccessResponse;
import com.zalrora.araloc.objects.ContentIDListResponse;
import com.zalrora.araloc.objects.DownloadTicketResponse;
import com.zalrora.araloc.objects.FeedbackRequest;
import com.zalrora.araloc.objects.ForgotPasswordRequest;
import com.zalrora.araloc.objects.ForgotPasswordResponse;
import com.zalrora.araloc.objects.Manifest;
import com.zalrora.araloc.objects.Publish;
import com.zalrora.araloc.objects.RateContentRequest;
import com.zalrora.araloc.objects.SyncRequest;
import com.zalrora.araloc.objects.SyncResponse;
import com.zalrora.araloc.objects.UserAccountsResponse;
import com.zalrora.araloc.objects.View;
import com.zalrora.araloc.objects.ViewerApplication;
import com.zalrora.araloc.support.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/***
 * Helper class for client/server communication.
 */
public class ServerProxy {
	private String serverUrl = "";
	private String catalogServerUrl = "";

	/***
	 * Create a new ServerProxy instance.
	 * @param serverUrl unused; the base url is read from the string resources
	 */
	public ServerProxy(String serverUrl) {
		// get server hostname from strings.xml
		String baseUrl = Session.getAppContext().getString(R.string.server_url);

		// make sure the url ends with a '/'
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}

		// create the api server url by appending "public/api" to the base url
		this.serverUrl = baseUrl + "public/api/";

		// create the catalog api server url by appending "public/catalogapi" to the base url
		this.catalogServerUrl = baseUrl + "public/catalogapi/";
	}

	/***
	 * Get a content's manifest.
	 * @param contentID the content id
	 * @return Manifest response, if successful.  null if failed.
	 */
	public Manifest getManifest(String contentID) {
		String url = serverUrl + "content/" + contentID;
		return download(url, Manifest.class);
	}

	/***
	 * Get a content's publish information.
	 * @param contentID the content id
	 * @return PublishInfo response, if successful.  null if failed.
	 */
	public Publish getPublishInfo(String contentID) {
		String url = serverUrl + "publishinfo/" + contentID;
		return download(url, Publish.class);
	}

	/***
	 * Notify api of the end of an activation.
	 * @param activationID the activation id
	 */
	public void endActivation(String activationID) {
		String url = serverUrl + "endactivation?activationID=" + activationID;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(new URI(url));
			httpClient.execute(httpGet);
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// ignore errors
		}
	}

	/***
	 * Get application information.
	 * @param clientID the client id to match
	 * @param timeout unused; fixed timeouts are always applied
	 * @return ViewerApplication response, if successful.  null if failed.
	 */
	public ViewerApplication getAppInfo(String clientID, boolean timeout) {
		String url = serverUrl + "appinfo?" + "clientid=" + clientID + "&";
		url += "platform=" + "android";

		return download(url, ViewerApplication.class, 5000, 5000);
	}

	/***
	 * Get a new key for content downloading.
	 * @param clientID the client id to match
	 * @return DownloadTicketResponse response, if successful.  null if failed.
	 */
	public DownloadTicketResponse getDownloadTicket(String clientID) {
		String url = serverUrl + "getcontentdownloadticket?" + "clientid=" + clientID;
		return download(url, DownloadTicketResponse.class);
	}

	/***
	 * Send activation data to the api and receive a response.
	 * @param request activation request object
	 * @return ActivationResponse response, if successful.  null if failed.
	 */
	public ActivationResponse activate(ActivationRequest request) {
		String url = serverUrl + "activate";
		ActivationResponse response = null;

		try {
			response = upload(url, request, ActivationResponse.class);
		} catch (Exception e) {
			Utils.logException(e);
		}

		return response;
	}

	/***
	 * Send the start of a view request.
	 * @param view view object
	 * @return true if successful.  false if failed.
	 */
	public boolean startView(View view) {
		String url = serverUrl + "view";
		boolean success = false;

		try {
			upload(url, view, null);
			success = true;
		} catch (Exception e) {
			Utils.logException(e);
		}

		return success;
	}

	/***
	 * Send the end of a view request.
	 * @param view view object
	 * @return true if successful.  false if failed.
	 */
	public boolean endView(View view) {
		String url = serverUrl + "endview";
		boolean success = false;

		try {
			upload(url, view, null);
			success = true;
		} catch (Exception e) {
			Utils.logException(e);
		}

		return success;
	}

	/***
	 * Send the sync request.
	 * @return SyncResponse response, if successful.  null if failed.
	 */
	public SyncResponse sync(SyncRequest request) {
		String url = serverUrl + "sync";
		SyncResponse response = null;

		try {
			response = upload(url, request, SyncResponse.class);
		} catch (Exception e) {
			Utils.logException(e);
		}

		return response;
	}

	// ///////////// //
	// Catalog methods

	/***
	 * Get catalog providers for the specified client id.
	 * If a null or empty client id is passed, no client id filter is sent.
	 * @param clientID client id
	 * @return CatalogProvidersResponse response, if successful.  null if failed.
	 */
	public CatalogProvidersResponse getCatalogProviders(String clientID) {
		String url = catalogServerUrl + "providers";

		if (clientID != null && !clientID.equals("")) {
			url += "?clientid=" + clientID;
		}

		return download(url, CatalogProvidersResponse.class);
	}

	/***
	 * Get catalog categories for the specified client id.
	 * @param clientID client id
	 * @return CatalogCategoriesResponse response, if successful.  null if failed.
	 */
	public CatalogCategoriesResponse getCatalogCategories(String clientID) {
		String url = catalogServerUrl + "categories?platform=android&clientid=" + clientID;
		return download(url, CatalogCategoriesResponse.class);
	}

	/***
	 * Get any catalog RSS feeds for the specified client id.
	 * @param clientID client id
	 * @return CatalogFeedsResponse response, if successful.  null if failed.
	 */
	public CatalogFeedsResponse getCatalogFeeds(String clientID) {
		String url = catalogServerUrl + "feeds?" + "clientid=" + clientID;
		return download(url, CatalogFeedsResponse.class, 5000, 20000);
	}

	/***
	 * Get any catalog feed items for a specified category and optionally set a search filter.
	 * @param clientID client id
	 * @param catalogCategoryID catalog category id
	 * @param searchText search string
	 */
	public CatalogItemsResponse getCatalogItems(String clientID, String catalogCategoryID, String searchText) {
		String url = catalogServerUrl + "items?platform=android&clientid=" + clientID;

		if (catalogCategoryID != null && !catalogCategoryID.equals("")) {
			url += "&catalogcategoryid=" + catalogCategoryID;
		}

		if (searchText != null && !searchText.equals("")) {
			try {
				url += "&search=" + URLEncoder.encode(searchText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// search text will not be added
			}
		}

		return download(url, CatalogItemsResponse.class);
	}

	/***
	 * Send content rating.
	 * @param rateContentRequest rate content request object
	 * @return true if successful.  other false.
	 */
	public boolean rateContent(RateContentRequest rateContentRequest) {
		String url = catalogServerUrl + "ratecontent";
		boolean success = false;

		try {
			upload(url, rateContentRequest, null);
			success = true;
		} catch (Exception e) {
			Utils.logException(e);
		}

		return success;
	}

	/***
	 * Send password reminder.
	 * @param forgotPasswordRequest forgot password request object
	 * @return forgot password response object, if successful.    null if failed.
	 */
	public ForgotPasswordResponse forgotPassword(ForgotPasswordRequest forgotPasswordRequest) {
		String url = serverUrl + "forgotpassword";
		ForgotPasswordResponse response = null;

		try {
			response = upload(url, forgotPasswordRequest, ForgotPasswordResponse.class);
		} catch (Exception e) {
			Utils.logException(e);
		}

		return response;
	}

	/***
	 * Send feedback.
	 * @param feedbackRequest the feedback request object
	 * @return true if successful.    other false.
	 */
	public boolean sendFeedback(FeedbackRequest feedbackRequest) {
		String url = serverUrl + "feedback";
		boolean success = false;

		try {
			upload(url, feedbackRequest, null);
			success = true;
		} catch (Exception e) {
			Utils.logException(e);
		}

		return success;
	}

	/***
	 * Get user's accounts.
	 * @param clientID client id
	 * @param username user name
	 * @param password password
	 */
	public UserAccountsResponse getUserAccounts(String clientID, String username, String password) {
		String url;

		try {
			url = serverUrl + "useraccounts?username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password="
					+ URLEncoder.encode(String.valueOf(password), "UTF-8");

			if (clientID != null && !clientID.equals("")) {
				url += "&clientid=" + URLEncoder.encode(clientID, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			Utils.logException(e);
			return null;
		}

		return download(url, UserAccountsResponse.class, 5000, 20000);
	}

	/***
	 * Get the list of content items the active user has access to.
	 * @param userID user id
	 * @return ContentIDList response, if successful. null if failed.
	 */
	public ContentIDListResponse getContentIDList(String userID) {
		String url = serverUrl + "contentidlist?platform=android&userID=" + userID;
		return download(url, ContentIDListResponse.class, 5000, 20000);
	}

	/***
	 * Get the list of content items the active user has access to.
	 * @param userID user id
	 * @param groupID group id
	 * @param search a search string for filtering items
	 * @param sort a column to sort by
	 * @param sortDir the sort direction
	 * @param pageSize the page size (used with page number)
	 * @param pageNumber the page number (used with page size)
	 * @return ContentAccessResponse response, if successful. null if failed.
	 */
	public ContentAccessResponse getContentAccess(String userID, String groupID, String search, String sort, String sortDir, int pageSize,
			int pageNumber) {
		String url = serverUrl + "contentaccess?platform=android&userID=" + userID;

		if (groupID != null && !groupID.equals("")) {
			url += "&groupID=" + groupID;
		}

		try {
			if (search != null && !search.equals("")) {
				url += "&search=" + URLEncoder.encode(search, "UTF-8");
			}

			if (sort != null && !sort.equals("")) {
				url += "&sort=" + URLEncoder.encode(sort, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// search and sort will not be added
		}

		if (sortDir != null && !sortDir.equals("")) {
			url += "&direction=" + sortDir;
		}

		if (pageSize > 0) {
			url += "&pageSize=" + pageSize;
		}

		if (pageNumber > 0) {
			url += "&pageNumber=" + pageNumber;
		}

		// force no images
		url += "&includeThumbnailBytes=false";

		return download(url, ContentAccessResponse.class, 5000, 20000);
	}

	// //////////// //
	// UTILITY METHODS
	/***
	 * Download a url String and deserialize into a class object.
	 * Used to get xml data from a server and then deserialize to a specific data object type.
	 * This version does not set the connection timeout values (uses system default).
	 * @param url the url of the resource to open
	 * @param responseClass the response class type
	 * @return a specified object type
	 */
	private <T extends Object> T download(String url, Class<T> responseClass) {
		T result;

		try {
			URL targetUrl = new URL(url);
			URLConnection conn = targetUrl.openConnection();
			result = XmlSerializer.deserialize(conn.getInputStream(), responseClass);
		} catch (Exception e) {
			Utils.logException(e);
			result = null;
		}

		return result;
	}

	/***
	 * Download a url String and deserialize into a class object.
	 * Used to get xml data from a server and then deserialize to a specific data object type.
	 * This version sets the connection and read timeout values (does not use system default).
	 * @param url the url of the resource to open
	 * @param responseClass the response class type
	 * @param connectTimeout the connection timeout (in milliseconds)
	 * @param resultTimeout the read timeout (in milliseconds)
	 * @return a specified object type
	 */
	private <T extends Object> T download(String url, Class<T> responseClass, int connectTimeout, int resultTimeout) {
		T result;

		try {
			URL targetUrl = new URL(url);
			URLConnection conn = targetUrl.openConnection();

			// set the timeout
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(resultTimeout);

			// deserialize result
			result = XmlSerializer.deserialize(conn.getInputStream(), responseClass);
		} catch (Exception e) {
			Utils.logException(e);
			result = null;
		}

		return result;
	}

	/***
	 * Serialize an object and upload the resultant data to a given url.
	 * Used to upload data to a server and get a custom object response as well.
	 * @param url the url of the resource to open
	 * @param requestObject the request object to upload
	 * @param responseClass the response class type
	 * @return a specified object type
	 */
	private <T extends Object> T upload(String url, Object requestObject, Class<T> responseClass) throws Exception {
		// get url connection and set method to POST
		URL targetUrl = new URL(url);
		URLConnection conn = targetUrl.openConnection();
		conn.setDoOutput(true);

		// serialize the object (and xml) to the connection stream
		XmlSerializer.serialize(conn.getOutputStream(), requestObject);

		// if response class is not null, deserialize the response
		T result;

		if (responseClass != null) {
			result = XmlSerializer.deserialize(conn.getInputStream(), responseClass);
		} else {
			conn.getInputStream().close();
			result = null;
		}

		return result;
	}

}
