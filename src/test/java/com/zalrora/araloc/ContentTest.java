/*
 * Drives the My Content screen and ContentManager under Robolectric against a local test server.
 * The first tests check that a downloaded package is listed, and that a password or OAuth
 * activation the server refuses leaves no licence behind. Others check that rating, deactivating,
 * deleting, offline expiry and sync each change both the list and the database. The last tests
 * call ContentManager's static checks directly: space available, licence validation, and reading a
 * broken package. Every test starts from the app info loaded in appInfo, and the helpers list,
 * label and licenceFile read the list and locate a content's licence on storage.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Activation;
import com.zalrora.araloc.activities.Content;
import com.zalrora.araloc.activities.OAuthActivation;
import com.zalrora.araloc.activities.Tabs;
import com.zalrora.araloc.components.ContentManager;
import com.zalrora.araloc.components.ContentMetadata;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.XmlSerializer;
import com.zalrora.araloc.data.ContentRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.License;
import com.zalrora.araloc.objects.Manifest;
import com.zalrora.araloc.objects.Platform;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class ContentTest extends AppTestBase {
	/**
	 * The application context from Robolectric, used for storage paths, preferences, the
	 * connectivity shadow and each DatabaseHelper opened here.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void appInfo() {
		// Runs before every test in this class, so each one starts with the app info loaded.
		loadAppInfo();
	}

	/**
	 * Looked up on each call; the adapter behind it gives one row per content.
	 */
	private static ListView list(Content content) {
		return (ListView) content.findViewById(R.id.lvContent);
	}

	/**
	 * Builds a fresh row view for the position through the adapter and reads its status label,
	 * such as "Activated", "Not Activated" or "Expired" in the tests below.
	 */
	private static String label(Content content, int position) {
		View row = list(content).getAdapter().getView(position, null, list(content));
		return ((TextView) row.findViewById(R.id.tvLabel)).getText().toString();
	}

	/**
	 * A content's licence sits in license.xml, inside a folder named by the content ID under the
	 * storage directory, so whether this file exists is how the tests tell activated from not
	 * activated.
	 */
	private File licenceFile(String contentID) {
		return new File(new File(Utils.getSDCardDirectory(app), contentID), "license.xml");
	}

	@Test
	public void aDownloadedLinkIsListedAndOpeningItReachesTheRefusedActivation() {
		Intent intent = new Intent().putExtra("filter", "araloc://http//localhost:18080/public/files/field-guide.araloc");
		ActivityController<Tabs> controller = Robolectric.buildActivity(Tabs.class, intent).setup();
		Content content = (Content) controller.get().getCurrentActivity();
		// The activation screen is started after setup returns, not during it, so the test waits
		// for the started intent instead of reading it at once.
		waitFor("the activation screen", () -> shadowOf(content).peekNextStartedActivity() != null);
		Intent activation = nextStarted(content);
		assertEquals(Activation.class.getName(), activation.getComponent().getClassName());
		assertEquals("field-guide", Session.loadedContent.manifest.ContentID);

		// The test expects the downloaded content as the list's single row only after this pause
		// and resume.
		controller.pause().resume();
		assertEquals(1, list(content).getAdapter().getCount());
		View row = list(content).getAdapter().getView(0, null, list(content));
		assertEquals("Field Guide", ((TextView) row.findViewById(R.id.tvContentTitle)).getText().toString());
		assertEquals("Not Activated", ((TextView) row.findViewById(R.id.tvLabel)).getText().toString());
		// Attributes come out one per line, with the name and then the value, e.g. "Author J.
		// Rivera\nEdition No. 2".
		assertEquals("Author J. Rivera\nEdition No. 2", ((TextView) row.findViewById(R.id.tvContentAttributes)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivThumbnail).getVisibility());

		Activation screen = Robolectric.buildActivity(Activation.class, activation).setup().get();
		assertEquals("Activate", ((TextView) screen.findViewById(R.id.btnSubmit)).getText().toString());
		((EditText) screen.findViewById(R.id.etUsername)).setText("reader");
		((EditText) screen.findViewById(R.id.etPassword)).setText("secret");
		// The server refuses this account: the alert text, the forgot-password button and the
		// recorded Username mark the refusal, and neither a licence file nor an activated session
		// may follow.
		screen.findViewById(R.id.btnSubmit).performClick();
		waitFor("the refusal", () -> "You are not authorized to view this content.".equals(lastAlert()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnForgotPassword).getVisibility());
		assertEquals("reader", server.activationRequests.get(server.activationRequests.size() - 1).get("Username"));
		assertFalse(licenceFile("field-guide").exists());
		assertFalse(Session.isActivated());

		// Enter in the password field, its key down and key up, asks once
		int requests = server.activationRequests.size();
		EditText password = (EditText) screen.findViewById(R.id.etPassword);
		// Both key down and key up reach the field. Counting requests before and after, then
		// idling 500 ms for a late second request, proves that Enter submits only once.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		waitFor("the request", () -> server.activationRequests.size() > requests);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals(requests + 1, server.activationRequests.size());
	}

	@Test
	public void oauthActivationIsRefusedAndItsErrorsShown() {
		download("field-guide");
		// With OAuth on in the client preferences, launchContent starts OAuthActivation instead of
		// the password screen.
		Session.appInfo.ClientPreferences.OAuthIsEnabled = "true";
		Content content = Robolectric.buildActivity(Content.class).setup().get();
		content.launchContent(false);
		Intent intent = nextStarted(content);
		assertEquals(OAuthActivation.class.getName(), intent.getComponent().getClassName());
		OAuthActivation oauth = Robolectric.buildActivity(OAuthActivation.class, intent).setup().get();
		WebView web = (WebView) oauth.findViewById(R.id.wvBrowser);
		// The web view's first page is the server's authorize URL, with clientid=demo-client.
		assertEquals(server.base + "public/oauth/authorize?clientid=demo-client", shadowOf(web).getLastLoadedUrl());

		// The web view client is called by hand with the end URL. The error parameter is
		// URL-decoded and shown, and confirming the alert goes back one page when there is
		// history.
		shadowOf(web).getWebViewClient().onPageStarted(web, server.base + "public/oauth/end?error=Access%20denied", null);
		assertEquals("Access denied", lastAlert());
		shadowOf(web).setCanGoBack(true);
		confirm();
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// A tokenid on the end URL is sent as Token in the activation request; once the refusal is
		// confirmed, the screen finishes and no licence is written.
		shadowOf(web).getWebViewClient().onPageStarted(web, server.base + "public/oauth/end?tokenid=token-1", null);
		waitFor("the refusal", () -> "You are not authorized to view this content.".equals(lastAlert()));
		assertEquals("token-1", server.activationRequests.get(server.activationRequests.size() - 1).get("Token"));
		confirm();
		assertTrue(oauth.isFinishing());
		assertFalse(licenceFile("field-guide").exists());
	}

	@Test
	public void rateDeactivateAndDeleteActivatedContent() {
		download("field-guide");
		putLicence("field-guide");
		Content content = Robolectric.buildActivity(Content.class).setup().get();
		assertEquals("Activated", label(content, 0));

		int before = server.ratings.size();
		// The context menu is driven by item number and row: 1 rates up, 3 deactivates and 4
		// deletes, as the alerts and effects below show.
		content.onContextItemSelected(contextItem(1, 0));
		assertEquals("Rate Up Field Guide?", lastAlert());
		confirm();
		// The rating reaches the server later, so the test waits for the server's count before
		// checking VotedUp, UserID and the userRated flag in the database.
		waitFor("the rating", () -> server.ratings.size() == before + 1);
		assertEquals("true", server.ratings.get(before).get("VotedUp"));
		assertEquals(READER_ID, server.ratings.get(before).get("UserID"));
		DatabaseHelper dh = new DatabaseHelper(app);
		assertTrue(dh.content.get("field-guide").userRated);
		dh.close();

		// Deactivating removes the licence at once but ends the activation on the server later, so
		// the label is checked only after the server has seen activation-field-guide end.
		content.onContextItemSelected(contextItem(3, 0));
		assertFalse(licenceFile("field-guide").exists());
		waitFor("the end of the activation", () -> server.endedActivations.contains("activation-field-guide"));
		assertEquals("Not Activated", label(content, 0));

		// A fresh licence is written so that the delete can be seen to keep it.
		putLicence("field-guide");
		content.onContextItemSelected(contextItem(4, 0));
		assertEquals("Delete Field Guide?", lastAlert());
		confirm();
		// DeleteLicenseWithContent is false: the licence stays, the rest goes, with the client row
		assertTrue(licenceFile("field-guide").exists());
		assertFalse(new File(licenceFile("field-guide").getParentFile(), "index.html").exists());
		dh = new DatabaseHelper(app);
		assertNull(dh.content.get("field-guide"));
		// With its only content gone, the client row goes too, and the empty list shows
		// tvNoContent.
		assertTrue(dh.clients.getAll().isEmpty());
		dh.close();
		assertEquals(View.VISIBLE, content.findViewById(R.id.tvNoContent).getVisibility());
	}

	@Test
	public void openingContentWhoseLicenceRanOutOfflineShowsItExpired() {
		download("field-guide");
		License licence = putLicence("field-guide");
		// Sets the end date one day (86,400,000 ms) in the past and writes it back over the
		// licence file. The network is then removed, so only the local date can decide.
		licence.EndDate = new Date(System.currentTimeMillis() - 86400000L);
		XmlSerializer.serialize(licenceFile("field-guide").getAbsolutePath(), licence);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Content content = Robolectric.buildActivity(Content.class).setup().get();
		// Opening the row must find the expiry: the alert, the "Expired" label, the deleted
		// licence and the expired flag in the database all follow.
		click(list(content), 0);
		waitFor("the expiry", () -> "Your license for this content has expired.".equals(lastAlert()));
		assertEquals("Expired", label(content, 0));
		assertFalse(licenceFile("field-guide").exists());
		DatabaseHelper dh = new DatabaseHelper(app);
		assertTrue(dh.content.get("field-guide").expired);
		dh.close();
	}

	@Test
	public void syncFillsTheListAndErasesWhatTheServerNoLongerLists() {
		DatabaseHelper dh = new DatabaseHelper(app);
		// Seeds an account, its client and one content, "retired", that the server does not list,
		// so the first list shows exactly one row.
		dh.accounts.insert(READER_ID, "demo-client", "Demo Publisher", "reader", "secret");
		dh.clients.insert("demo-client", "Demo Publisher");
		dh.content.insert("retired", "Retired Title", "demo-client", server.base, null, 0, 0, "Author|#Nobody", null, null, null);
		dh.close();
		Tabs tabs = Robolectric.buildActivity(Tabs.class, new Intent().putExtra("tabIndex", 0)).setup().get();
		Content content = (Content) tabs.getCurrentActivity();
		assertEquals(1, list(content).getAdapter().getCount());

		// Sync runs from the Tabs options menu. The test waits for the row count the server's list
		// produces, then checks that retired is gone and that each content's streaming flag
		// matches its distribution.
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.itemSync));
		waitFor("the synced list", () -> list(content).getAdapter().getCount() == 35);
		dh = new DatabaseHelper(app);
		assertNull(dh.content.get("retired"));
		assertFalse(dh.content.get("field-guide").isStreaming());
		assertTrue(dh.content.get("webinar").isStreaming());
		dh.close();
		assertEquals("Not Activated", label(content, 0));
	}

	@Test
	public void spaceChecksRefuseUnknownSizesTheAllocationAndLargeCellularDownloads() {
		// A size of zero is treated as unknown and refused.
		assertEquals("The package could not be downloaded.", ContentManager.checkIfSpaceAvailable(0));
		// The allocation is in megabytes: with 1 MB allowed, a 2 MB package (2 * 1048576 bytes)
		// exceeds it.
		Preferences.setLocalStorageAllocation(app, 1);
		assertEquals("Downloading this package would exceed the local memory allocation value specified on the settings page.",
				ContentManager.checkIfSpaceAvailable(2 * 1048576));
		// With 900 MB allowed, a 60 MB package fits the allocation but is refused as too large for
		// a mobile network, while 1 MB gives null, meaning it may download.
		Preferences.setLocalStorageAllocation(app, 900);
		assertEquals("This package is too large to download over a mobile network.", ContentManager.checkIfSpaceAvailable(60 * 1048576));
		assertNull(ContentManager.checkIfSpaceAvailable(1048576));
	}

	@Test
	public void licenceValidationRefusesOtherPlatformsInactiveOrdersAndOfflineStreams() {
		// Builds just enough of a manifest for validateLicense; each assertion below changes one
		// field, so each message is tied to one cause.
		ContentMetadata meta = new ContentMetadata();
		meta.manifest = new Manifest();
		meta.manifest.ContentID = "field-guide";
		meta.manifest.ClientOrderStatus = "Active";
		meta.manifest.DistributionType_2 = "Streaming";
		meta.manifest.Platforms = new ArrayList<Platform>();
		Platform android = new Platform();
		android.Title = "Android";
		meta.manifest.Platforms.add(android);
		assertEquals("This content is not available on this platform.", ContentManager.validateLicense(meta, null));
		// Until IsAvailable is set, the Android entry does not make the content available on this
		// platform.
		android.IsAvailable = true;
		meta.manifest.ClientOrderStatus = "Frozen";
		assertEquals("This content cannot be viewed because the content owner's account is inactive.", ContentManager.validateLicense(meta, null));
		meta.manifest.ClientOrderStatus = "Active";
		assertNull(ContentManager.validateLicense(meta, null));
		// The content is streaming, so removing the active network turns the same valid metadata
		// into a refusal.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("No internet connection detected. Internet is required to view this content.", ContentManager.validateLicense(meta, null));
	}

	@Test
	public void aPackageWhoseManifestCannotBeReadIsRefused() throws Exception {
		// A plain-text file named like a package has no readable manifest, so loading it puts the
		// corruption message in the pair's second value.
		File broken = new File(Utils.getSDCardDirectory(app), "broken.araloc");
		FileOutputStream out = new FileOutputStream(broken);
		out.write("not a package".getBytes());
		out.close();
		assertEquals("Error: Package file is either corrupted or was not downloaded correctly!",
				ContentManager.loadContentIntoSession(broken.getAbsolutePath(), null).second);

		// a file that cannot be written out: the package is kept to load again
		String url = server.base + "public/files/field-guide.araloc";
		// The AsyncTask passed here does nothing and only fills the parameter; first is true when
		// the download succeeds.
		assertTrue(ContentManager.downloadPackage(url, new android.os.AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}, null, null).first);
		// A directory created where the package's intro.mp4 would be written makes that write
		// fail. Loading then fails, but the package file stays on disk so it can be loaded again.
		assertTrue(new File(Utils.getSDCardDirectory(app), "field-guide/media/intro.mp4").mkdirs());
		assertEquals("Error: Package file is either corrupted or was not downloaded correctly!",
				Session.loadPackage(ContentManager.getPackageFilePath(url)));
		assertTrue(new File(Session.loadedContent.packageFilePath).exists());
	}
}
