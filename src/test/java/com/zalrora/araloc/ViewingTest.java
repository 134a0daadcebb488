/*
 * Robolectric tests drive the viewing screens of the content package "field-guide" and check what
 * each one shows, starts, stores or sends. Before each test the base class loads the app info and
 * opens the package. Each test then builds activities, acts on their views or menus and asserts on
 * titles, list rows, started intents and alerts. Other checks cover database rows, HTTP replies
 * from the local file server, the views.xml file and the requests the test server records.
 * Activity state that a test relies on, such as Session.loadedContent, comes from that setup.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Bookmarks;
import com.zalrora.araloc.activities.Landing;
import com.zalrora.araloc.activities.NoteDetail;
import com.zalrora.araloc.activities.Notes;
import com.zalrora.araloc.activities.ViewHtml;
import com.zalrora.araloc.activities.ViewPdf;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.ViewTracker;
import com.zalrora.araloc.components.XmlSerializer;
import com.zalrora.araloc.data.BookmarkRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.OfflineViewsWrapper;
import com.zalrora.araloc.objects.PublishedNode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ViewingTest extends AppTestBase {
	/**
	 * Application context shared by the tests that open DatabaseHelper directly or read system
	 * services such as the connectivity manager.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test, so each one starts with the same content opened and
	 * Session.loadedContent set.
	 */
	@Before
	public void open() {
		loadAppInfo();
		openBehindLicence("field-guide");
	}

	/**
	 * Builds the row's view from the adapter with a null convertView, so the text can be read
	 * without the ListView having laid out its children. It throws if the id is missing or is not
	 * a TextView.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void landingListsTheFoldersOpensFilesAndTracksTheView() {
		// The server's list of views may already hold entries from setup, so the test waits for
		// growth from this count rather than for a fixed size.
		int views = server.views.size();
		ActivityController<Landing> controller = Robolectric.buildActivity(Landing.class).setup();
		Landing landing = controller.get();
		assertEquals("Field Guide", landing.getTitle().toString());
		ListView details = (ListView) landing.findViewById(R.id.lvContentDetails);
		assertEquals("Field Guide", rowText(details, 0, R.id.tvDetailValue));
		assertEquals("Activated", rowText(details, 0, R.id.tvActivationStatus));
		assertEquals(4, details.getAdapter().getCount());
		assertEquals("Author\nJ. Rivera", rowText(details, 1, R.id.tvDetailValue));

		ListView items = (ListView) landing.findViewById(R.id.lvItems);
		assertEquals(4, items.getAdapter().getCount()); // about.html, docs, index.html, media: style.css is a supporting file
		assertEquals("docs", rowText(items, 1, R.id.tvItemName));
		// Clicking the folder row replaces the listing with that folder's contents; the back key
		// below restores the four root rows.
		click(items, 1);
		assertEquals(1, items.getAdapter().getCount());
		assertEquals("guide.pdf", rowText(items, 0, R.id.tvItemName));
		click(items, 0);
		Intent pdf = nextStarted(landing);
		assertEquals(ViewPdf.class.getName(), pdf.getComponent().getClassName());
		// Paths in extras keep backslash separators even though the folder was listed as
		// lower-case "docs".
		assertEquals("docs\\guide.pdf", pdf.getStringExtra("path"));
		// The highlight name joins the content id with the file's full path, which here carries an
		// upper-case folder, so both sides are lower-cased: "field-guide" + "DOCS\guide.pdf".
		assertEquals("field-guideDOCS\\guide.pdf".toLowerCase(), Session.highlightName.toLowerCase());

		assertTrue(landing.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(4, items.getAdapter().getCount());
		click(items, 2);
		Intent html = nextStarted(landing);
		assertEquals(ViewHtml.class.getName(), html.getComponent().getClassName());
		assertEquals("index.html", html.getStringExtra("path"));
		assertEquals("field-guide", html.getStringExtra("contentID"));

		Menu menu = optionsMenu(landing);
		assertEquals("Deactivate", menu.findItem(R.id.itemDeactivate).getTitle().toString());
		assertNotNull(menu.findItem(R.id.itemBookmarks));

		// The view is reported in the background, so the test polls until exactly one more view
		// has arrived and then reads that entry's ContentID.
		waitFor("the view to reach the server", () -> server.views.size() == views + 1);
		assertEquals("field-guide", server.views.get(views).get("ContentID"));
		int ended = server.endViews.size();
		// Destroying the activity is what ends the view; the count taken just before lets the test
		// wait for exactly one new end.
		controller.pause().stop().destroy();
		waitFor("the end of the view", () -> server.endViews.size() == ended + 1);
	}

	@Test
	public void theHtmlViewerServesDecryptedFilesWithItsCredentials() throws Exception {
		Intent intent = new Intent().putExtra("path", "index.html").putExtra("contentID", "field-guide");
		ActivityController<ViewHtml> controller = Robolectric.buildActivity(ViewHtml.class, intent).setup();
		WebView web = (WebView) controller.get().findViewById(R.id.webBrowser);
		String url = shadowOf(web).getLastLoadedUrl();
		// The viewer loads the file from a server on localhost, on whatever port it bound, not
		// from a file URL.
		assertTrue(url, url.matches("http://localhost:\\d+/index.html"));
		// Reporting full progress is what sets the activity title to the file name.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals("index.html", controller.get().getTitle().toString());
		// The request built by localRequest from the activity gets 200, while a bare connection to
		// the same URL below gets 401. The body must be the decrypted bytes, with a matching
		// Content-Length.
		HttpURLConnection page = localRequest(controller.get(), url);
		assertEquals(200, page.getResponseCode());
		byte[] index = plain("contents/field-guide/index.html");
		assertEquals(index.length, page.getContentLength());
		assertArrayEquals(index, read(page.getInputStream()));

		assertEquals(401, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
		HttpURLConnection player = (HttpURLConnection) new URL(url).openConnection();
		player.setRequestProperty("User-Agent", "stagefright/1.2");
		assertEquals(401, player.getResponseCode()); // no player name stands for the credentials
		HttpURLConnection whole = localRequest(controller.get(), url);
		whole.setRequestProperty("Range", "bytes=0-");
		// An open-ended range from 0 gets 206 and covers the whole file; with a 500-byte file the
		// header would read "bytes 0-499/500".
		assertEquals(206, whole.getResponseCode());
		assertEquals("bytes 0-" + (index.length - 1) + "/" + index.length, whole.getHeaderField("Content-Range"));
		// A path that maps to no file in the package gets 404.
		assertEquals(404, localRequest(controller.get(), url.replace("index.html", "missing.html")).getResponseCode());

		// an ECB file, served in ranges for the media player
		byte[] tour = plain("contents/field-guide/media/tour.mp4");
		HttpURLConnection range = (HttpURLConnection) new URL(url.replace("index.html", "media/tour.mp4")).openConnection();
		range.setRequestProperty("Range", "bytes=100-");
		assertEquals(206, range.getResponseCode());
		// With bytes=100- on a file of n bytes, the reply spans 100 to n-1. A 1000-byte file gives
		// "bytes 100-999/1000" and a 900-byte body equal to the plain bytes from offset 100.
		assertEquals("bytes 100-" + (tour.length - 1) + "/" + tour.length, range.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(tour, 100, tour.length), read(range.getInputStream()));
		controller.pause().stop().destroy();
	}

	@Test
	public void bookmarksAreAddedListedOpenedAndDeleted() {
		ViewHtml html = Robolectric.buildActivity(ViewHtml.class, new Intent().putExtra("path", "about.html")).setup().get();
		// Choosing the bookmarks menu item starts Bookmarks with an intent that the test then
		// launches itself.
		html.onOptionsItemSelected(new RoboMenuItem(R.id.itemBookmarks));
		Intent intent = nextStarted(html);
		assertEquals(Bookmarks.class.getName(), intent.getComponent().getClassName());
		Bookmarks bookmarks = Robolectric.buildActivity(Bookmarks.class, intent).setup().get();
		assertEquals(View.VISIBLE, bookmarks.findViewById(R.id.viewAddBookmark).getVisibility());
		bookmarks.findViewById(R.id.btnAdd).performClick();
		// With an empty title the add is refused with an alert, and nothing is stored.
		assertEquals("Please enter a title before submitting.", lastAlert());
		((EditText) bookmarks.findViewById(R.id.etTitle)).setText("About page");
		bookmarks.findViewById(R.id.btnAdd).performClick();
		// The row only appears after the confirmation dialog is accepted.
		confirm();
		ListView list = (ListView) bookmarks.findViewById(R.id.lvBookmarkItems);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("About page", list.getAdapter().getItem(0).toString());

		click(list, 0);
		Intent back = nextStarted(bookmarks);
		assertEquals(ViewHtml.class.getName(), back.getComponent().getClassName());
		assertEquals("about.html", back.getStringExtra("path"));
		// The default of -1 tells a missing extra apart from the stored scroll position of 0.0.
		assertEquals(0.0, back.getDoubleExtra("y", -1), 0);
		// Opening a bookmark starts the viewer and closes the list.
		assertTrue(bookmarks.isFinishing());

		// a media position makes the suggested title
		Intent media = new Intent().putExtra("path", "media\\intro.mp4").putExtra("position", 125000L)
				.putExtra("contentNames", new java.util.ArrayList<String>(Arrays.asList("intro.mp4"))).putExtra("contentPosition", 0);
		// Only create is run, so the title field is read before it has ever had focus.
		ActivityController<Bookmarks> mediaController = Robolectric.buildActivity(Bookmarks.class, media).create();
		Bookmarks forMedia = mediaController.get();
		// the suggested title, until the field first takes the focus
		assertEquals("intro.mp4 2:05", ((EditText) forMedia.findViewById(R.id.etTitle)).getText().toString());
		mediaController.start().resume().visible();
		// Bookmarks persist in the database across activities, so this new screen still lists the
		// "About page" row and can delete it. After the confirm the list is empty.
		forMedia.onContextItemSelected(contextItem(1, 0));
		assertEquals("Delete About page?", lastAlert());
		confirm();
		assertEquals(View.VISIBLE, forMedia.findViewById(R.id.tvNoItems).getVisibility());
	}

	@Test
	public void notesAreAddedEditedListedAndDeleted() {
		ActivityController<Notes> controller = Robolectric.buildActivity(Notes.class,
				new Intent().putExtra("path", "index.html").putExtra("title", "index.html")).setup();
		Notes notes = controller.get();
		assertEquals("Notes for index.html", notes.getTitle().toString());
		notes.findViewById(R.id.btnAdd).performClick();
		NoteDetail add = Robolectric.buildActivity(NoteDetail.class, nextStarted(notes)).setup().get();
		assertEquals("Add Note for index.html", add.getTitle().toString());
		((EditText) add.findViewById(R.id.etTitle)).setText("To read");
		add.findViewById(R.id.btnSave).performClick();
		// A title alone is refused; the note body is required.
		assertEquals("Please enter a note before submitting.", lastAlert());
		((EditText) add.findViewById(R.id.etNote)).setText("Chapter two first.");
		add.findViewById(R.id.btnSave).performClick();
		confirm();
		assertTrue(add.isFinishing());

		// The list is read after a pause and resume, so the note saved by the other activity is
		// there when the rows are counted.
		controller.pause().resume();
		ListView list = (ListView) notes.findViewById(R.id.lvNoteItems);
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		NoteDetail edit = Robolectric.buildActivity(NoteDetail.class, nextStarted(notes)).setup().get();
		assertEquals("Chapter two first.", ((EditText) edit.findViewById(R.id.etNote)).getText().toString());
		((EditText) edit.findViewById(R.id.etNote)).setText("Chapter three first.");
		edit.findViewById(R.id.btnSave).performClick();
		confirm();

		// all the content's notes, and those of another file
		DatabaseHelper dh = new DatabaseHelper(app);
		dh.notes.insert("field-guide", "Other", "about.html", "On about.");
		// The edit replaced the body of the existing note rather than adding a second note for
		// index.html.
		assertEquals("Chapter three first.", dh.notes.getByPath("field-guide", "index.html").get(0).body);
		assertEquals(1, dh.notes.getByPath("field-guide", "about.html").size());
		// getAll counts the notes of every file in the content: one for index.html and one for
		// about.html.
		assertEquals(2, dh.notes.getAll("field-guide").size());
		dh.close();
		// Started without a path, Notes lists all the content's notes.
		Notes all = Robolectric.buildActivity(Notes.class).setup().get();
		assertEquals(2, ((ListView) all.findViewById(R.id.lvNoteItems)).getAdapter().getCount());

		controller.pause().resume();
		// After another resume the list holds only the index.html note, and deleting it leaves the
		// empty-list message.
		notes.onContextItemSelected(contextItem(1, 0));
		confirm();
		assertEquals(View.VISIBLE, notes.findViewById(R.id.tvNoItems).getVisibility());
	}

	@Test
	public void automaticBookmarksKeepOneRowPerFile() {
		DatabaseHelper dh = new DatabaseHelper(app);
		long id = dh.bookmarks.insertAutoAdded("field-guide", "media\\intro.mp4", 1000);
		// A second automatic insert for the same file returns the first row's id and moves its
		// position from 1000 to 5000.
		assertEquals(id, dh.bookmarks.insertAutoAdded("field-guide", "media\\intro.mp4", 5000));
		// A user bookmark on the same file must survive deleteAutoAdded, which removes only the
		// automatic row.
		dh.bookmarks.insert("field-guide", "Mine", "media\\intro.mp4", -1, 1, 3000, null, null, 1, 0);
		assertEquals(5000, dh.bookmarks.getAutoAdded("media\\intro.mp4", "field-guide").position);
		dh.bookmarks.deleteAutoAdded("media\\intro.mp4", "field-guide");
		assertNull(dh.bookmarks.getAutoAdded("media\\intro.mp4", "field-guide"));
		java.util.List<BookmarkRow> left = dh.bookmarks.getAll("field-guide");
		assertEquals(1, left.size());
		assertEquals("Mine", left.get(0).title);
		dh.close();
	}

	@Test
	public void publishedPathsResolveBothWays() {
		// The lookup ignores case: "DOCS\Guide.pdf" finds the node that reports its name and path
		// in lower case.
		PublishedNode guide = Session.loadedContent.publish.PublishedNodes.getByFullPath("DOCS\\Guide.pdf");
		assertEquals("guide.pdf", guide.Name);
		assertEquals("docs\\guide.pdf", guide.getFullPath());
		// The relative URL uses forward slashes where the full path uses backslashes.
		assertEquals("docs/guide.pdf", guide.getRelativeUrl());
		// A bare file name without its folder matches no node.
		assertNull(Session.loadedContent.publish.PublishedNodes.getByFullPath("guide.pdf"));
		assertEquals(6, Session.loadedContent.publish.getItemCount()); // user files only: not style.css
	}

	@Test
	public void offlineViewsAreKeptInViewsXml() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored later; setting none makes the tracker
		// work offline.
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		int views = server.views.size();
		// The tracker reports to the test server and keeps offline views in the content's views
		// file.
		ViewTracker tracker = new ViewTracker(server.base, Session.loadedContent.viewsFilePath);
		tracker.startView(app, "field-guide", READER_ID, "");
		// the file exists as soon as its writing starts: wait for it whole, before the end writes it again
		waitFor("the offline view", () -> {
			OfflineViewsWrapper stored = storedViews();
			return stored != null && stored.OfflineViewList.size() == 1;
		});
		tracker.endView(app);
		waitFor("its end", () -> {
			OfflineViewsWrapper stored = storedViews();
			return stored != null && stored.OfflineViewList.get(0).EndDate != null;
		});
		OfflineViewsWrapper saved = storedViews();
		assertEquals(1, saved.OfflineViewList.size());
		assertEquals(tracker.sessionID, saved.OfflineViewList.get(0).SessionID);
		// No request reached the server while offline.
		assertEquals(views, server.views.size());

		// a second offline view of the same tracker leaves the first one's end as it is
		java.util.Date firstEnd = tracker.offlineViews.OfflineViewList.get(0).EndDate;
		tracker.startView(app, "field-guide", READER_ID, "");
		waitFor("the second offline view", () -> tracker.offlineViews.OfflineViewList.size() == 2);
		tracker.endView(app);
		waitFor("its end", () -> tracker.offlineViews.OfflineViewList.get(1).EndDate != null);
		// The first record keeps the same Date object, not merely an equal one, so the second end
		// did not rewrite it.
		assertSame(firstEnd, tracker.offlineViews.OfflineViewList.get(0).EndDate);

		// online again: the next view and its end reach the server
		shadowOf(connectivity).setActiveNetworkInfo(online);
		int ended = server.endViews.size();
		tracker.startView(app, "field-guide", READER_ID, "");
		waitFor("the online view", () -> server.views.size() == views + 1);
		tracker.endView(app);
		waitFor("its end on the server", () -> server.endViews.size() == ended + 1);
	}

	/** The offline views as views.xml holds them now, or null while the file can't be read whole. */
	private static OfflineViewsWrapper storedViews() {
		return XmlSerializer.deserialize(Session.loadedContent.viewsFilePath, OfflineViewsWrapper.class);
	}
}
