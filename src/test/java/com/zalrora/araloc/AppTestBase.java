package com.zalrora.araloc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.zalrora.araloc.components.ContentManager;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.XmlSerializer;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.License;
import com.zalrora.araloc.objects.ViewerApplication;
import com.zalrora.araloc.support.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in, started once on the port that
 * R.string.server_url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;

	@Before
	public void startServerAndStorage() throws Exception {
		if (server == null) server = new StubServer(18080, new File("stubs/server/data")).start();
		// Android makes the thread pool AsyncTask's default executor when it binds an app that
		// targets SDK 12 or lower (the manifest says 10); Robolectric skips that step
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Session.error = null;
		// a 1000 MB card
		ShadowStatFs.registerStats(Utils.getSDCardDirectory(RuntimeEnvironment.getApplication()), 256000, 200000, 200000);
		// the app keeps the storage folder of the first run in statics; each test has its own
		ReflectionHelpers.setStaticField(ContentManager.class, "sdCard", null);
		ReflectionHelpers.setStaticField(ContentManager.class, "sdCardDirectory", null);
	}

	/**
	 * Runs the main looper, its clock going on with the time waited, (and lets background work
	 * run) until the condition holds.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app info as Splash would load it. */
	protected static void loadAppInfo() {
		Session.appInfo = ViewerApplication.get(RuntimeEnvironment.getApplication());
	}

	/** A menu item, as a context menu on the row at position hands it over. */
	protected static MenuItem contextItem(int id, int position) {
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** The message of the alert dialog shown last. */
	protected static String lastAlert() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Presses the positive button of the alert dialog shown last. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The state an activation would leave behind the licence: license.xml (with the content key
	 * read from the server's data) and the row's user id. Nothing in the app or the server makes it.
	 */
	protected static License putLicence(String contentID) {
		License license = new License();
		license.ActivationID = "activation-" + contentID;
		license.ContentID = contentID;
		license.UserID = READER_ID;
		license.IsAuthorized = true;
		license.EncryptionKey = server.data.contentKey(contentID);
		File folder = new File(Utils.getSDCardDirectory(RuntimeEnvironment.getApplication()), contentID);
		folder.mkdirs();
		XmlSerializer.serialize(new File(folder, "license.xml").getAbsolutePath(), license);
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		dh.db.execSQL("update content set userID = ? where contentID = ?", new Object[] { READER_ID, contentID });
		dh.close();
		return license;
	}

	protected static final String READER_ID = "6f1c2a3e-0000-4000-8000-000000000001";

	/** Downloads a package from the server as the app does and loads it into the session. */
	protected static void download(String contentID) {
		String url = server.base + "public/files/" + contentID + ".araloc";
		assertTrue(ContentManager.downloadPackage(url, new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}, null, null).first);
		assertNull(Session.loadPackage(ContentManager.getPackageFilePath(url)));
		ContentManager.insertNewContent(Session.loadedContent);
	}

	/** A downloaded package loaded into the session behind its licence, as a viewer starts. */
	protected static void openBehindLicence(String contentID) {
		download(contentID);
		putLicence(contentID);
		Session.loadLicense();
	}

	/** Taps the row at position. */
	protected static void click(android.widget.ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu an activity builds. */
	protected static android.view.Menu optionsMenu(Activity activity) {
		android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** A file of the server's data, as it is before encryption. */
	protected static byte[] plain(String relative) throws Exception {
		return java.nio.file.Files.readAllBytes(new File("stubs/server/data/" + relative).toPath());
	}

	protected static byte[] read(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** A request to a viewer's local server, with the credentials it generated. */
	protected static java.net.HttpURLConnection localRequest(Activity viewer, String url) throws Exception {
		Object local = ReflectionHelpers.getField(viewer, "server");
		String credentials = ReflectionHelpers.getField(local, "userName") + ":" + ReflectionHelpers.getField(local, "userPassword");
		java.net.HttpURLConnection request = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		request.setRequestProperty("Authorization", "Basic " + android.util.Base64.encodeToString(credentials.getBytes(), android.util.Base64.NO_WRAP));
		return request;
	}

	/** The next activity the given one started, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
