/*
 * Tests the viewers a content opens in and how one is chosen. ViewMedia either decrypts to a file
 * or serves through a local WebServer, moves along its media list and saves bookmarks. ViewPdf is
 * checked with its table of contents, search and bookmarks. The tests also cover surveys before or
 * after viewing, external URL and streaming content, and CryptoManager called directly. Most tests
 * first call openBehindLicence and set Session.encryptionType. In these tests CBC media plays from
 * a decrypted file, while ECB media plays through the local server. media builds the intent
 * ViewMedia reads, with a three-item list and automatic bookmarks on, and launch returns the
 * screen Content.launchContent starts.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Content;
import com.zalrora.araloc.activities.Landing;
import com.zalrora.araloc.activities.Survey;
import com.zalrora.araloc.activities.ViewHtml;
import com.zalrora.araloc.activities.ViewMedia;
import com.zalrora.araloc.activities.ViewPdf;
import com.zalrora.araloc.components.CryptoManager;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.WebServer;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.support.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.Pan;
import pdftron.PDF.Tools.ToolManager;

public class ViewersTest extends AppTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void appInfo() {
		loadAppInfo();
	}

	private Intent media(String path, int position) {
		// Names and paths run in parallel by index, with backslash separators in the paths;
		// contentPosition indexes both lists.
		ArrayList<String> names = new ArrayList<String>(Arrays.asList("intro.mp4", "theme.mp3", "tour.mp4"));
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList("media\\intro.mp4", "media\\theme.mp3", "media\\tour.mp4"));
		return new Intent().putExtra("path", path).putExtra("contentPosition", position).putExtra("contentNames", names)
				.putExtra("contentPaths", paths).putExtra("contentNum", 3).putExtra("autoBookmarks", true).putExtra("contentID", "field-guide");
	}

	private static VideoView player(ViewMedia viewer) {
		return (VideoView) viewer.findViewById(R.id.playerView);
	}

	/** Starts a content's screen as LaunchActivity.launchContent decides it. */
	private Intent launch() {
		Content content = Robolectric.buildActivity(Content.class).setup().get();
		// The started intent is read back, so each test sees which screen was chosen without
		// running that screen.
		content.launchContent(false);
		return nextStarted(content);
	}

	@Test
	public void mediaIsDecryptedPlayedResumedAndBookmarkedOnPause() throws Exception {
		openBehindLicence("field-guide");
		Session.encryptionType = "CBC";
		DatabaseHelper dh = new DatabaseHelper(app);
		// An automatic bookmark at 4000 ms makes playback start from there.
		dh.bookmarks.insertAutoAdded("field-guide", "media\\intro.mp4", 4000);
		dh.close();
		ActivityController<ViewMedia> controller = Robolectric.buildActivity(ViewMedia.class, media("media\\intro.mp4", 0)).setup();
		ViewMedia viewer = controller.get();
		assertEquals("intro.mp4", viewer.getTitle().toString());
		waitFor("the decrypted file to play", () -> shadowOf(player(viewer)).getVideoPath() != null);
		File played = new File(shadowOf(player(viewer)).getVideoPath());
		// With CBC, the media is decrypted into the app's files directory under its display name,
		// and its bytes must equal the plain content.
		assertEquals(new File(viewer.getFilesDir(), "intro.mp4"), played);
		assertArrayEquals(plain("contents/field-guide/media/intro.mp4"), Files.readAllBytes(played.toPath()));
		assertEquals(4000, player(viewer).getCurrentPosition());

		// Pausing saves the position, 9000 here, as the automatic bookmark and deletes the
		// decrypted copy.
		player(viewer).seekTo(9000);
		controller.pause();
		dh = new DatabaseHelper(app);
		assertEquals(9000, dh.bookmarks.getAutoAdded("media\\intro.mp4", "field-guide").position);
		dh.close();
		assertFalse(played.exists());
	}

	@Test
	public void ecbMediaPlaysThroughTheLocalServerAndAudioShowsTheThumbnail() throws Exception {
		openBehindLicence("field-guide");
		Session.encryptionType = "ECB";
		ActivityController<ViewMedia> controller = Robolectric.buildActivity(ViewMedia.class, media("media\\tour.mp4", 2)).setup();
		ViewMedia viewer = controller.get();
		// each resume serves from a new local server; the one before is stopped
		WebServer first = ReflectionHelpers.getField(viewer, "server");
		// The server read before this pause must be stopped once it resumes.
		controller.pause().resume();
		assertFalse(first.isRunning);
		String uri = shadowOf(player(viewer)).getVideoURIString();
		// The backslash in the path appears percent-encoded as %5C in the served URI.
		assertTrue(uri, uri.matches("http://localhost:\\d+/media%5Ctour.mp4"));
		HttpURLConnection range = (HttpURLConnection) new URL(uri).openConnection();
		// A Range request from byte 20 must return the plain bytes from 20 to the end, so the
		// server decrypts starting at an offset.
		range.setRequestProperty("Range", "bytes=20-");
		byte[] tour = plain("contents/field-guide/media/tour.mp4");
		assertArrayEquals(Arrays.copyOfRange(tour, 20, tour.length), read(range.getInputStream()));
		// The notes item passes the current file's name as title.
		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.itemNotes));
		assertEquals("tour.mp4", nextStarted(viewer).getStringExtra("title"));

		Session.encryptionType = "CBC";
		ViewMedia audio = Robolectric.buildActivity(ViewMedia.class, media("media\\theme.mp3", 1)).setup().get();
		// An audio file gets a foreground image on the frame in place of video.
		assertNotNull(((FrameLayout) audio.findViewById(R.id.mediaFrameLayout)).getForeground());
	}

	@Test
	public void nextAndPreviousStayWithinTheMediaList() {
		openBehindLicence("field-guide");
		Session.encryptionType = "CBC";
		ViewMedia first = Robolectric.buildActivity(ViewMedia.class, media("media\\intro.mp4", 0)).setup().get();
		// goToPrevVideo is private, so it is called by reflection; from position 0 it starts
		// nothing. Completing playback moves on to position 1 with its path and finishes this
		// viewer.
		ReflectionHelpers.callInstanceMethod(first, "goToPrevVideo", ReflectionHelpers.ClassParameter.from(Context.class, first));
		assertNull(nextStarted(first));
		shadowOf(player(first)).getOnCompletionListener().onCompletion(null);
		Intent next = nextStarted(first);
		assertEquals("media\\theme.mp3", next.getStringExtra("path"));
		assertEquals(1, next.getIntExtra("contentPosition", -1));
		assertTrue(first.isFinishing());

		// From the last position, completion starts nothing, while previous goes back to position
		// 1.
		ViewMedia last = Robolectric.buildActivity(ViewMedia.class, media("media\\tour.mp4", 2)).setup().get();
		shadowOf(player(last)).getOnCompletionListener().onCompletion(null);
		assertNull(nextStarted(last));
		ReflectionHelpers.callInstanceMethod(last, "goToPrevVideo", ReflectionHelpers.ClassParameter.from(Context.class, last));
		assertEquals("media\\theme.mp3", nextStarted(last).getStringExtra("path"));
	}

	@Test
	public void pdfOpensAtItsPageWithTableOfContentsSearchAndBookmarks() {
		openBehindLicence("field-guide");
		Session.encryptionType = "CBC";
		ActivityController<ViewPdf> controller = Robolectric.buildActivity(ViewPdf.class,
				new Intent().putExtra("path", "docs\\guide.pdf").putExtra("contentPosition", 3)).setup();
		ViewPdf viewer = controller.get();
		PDFViewCtrl view = (PDFViewCtrl) viewer.findViewById(R.id.pdfviewctrl);
		// The document is set after setup returns; the extra 300 ms lets the view settle on
		// contentPosition 3 as its current page.
		waitFor("the document", () -> view.getDoc() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("guide.pdf", viewer.getTitle().toString());
		assertEquals(3, view.getCurrentPage());

		// back from another screen: the file is opened again, and the view keeps the document it shows
		PDFDoc shown = view.getDoc();
		controller.pause().resume();
		waitFor("the file again", () -> "guide.pdf".equals(viewer.getTitle().toString()));
		// Both the view and the viewer's doc field must still hold the first PDFDoc, not one
		// opened again on resume.
		assertSame(shown, view.getDoc());
		assertSame(shown, ReflectionHelpers.getField(viewer, "doc"));

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.itemTableOfContents));
		Dialog toc = ShadowDialog.getLatestDialog();
		ListView list = (ListView) toc.findViewById(R.id.lvTableOfContents);
		assertEquals(3, list.getAdapter().getCount()); // Chapter 1 is closed
		android.view.View chapter = list.getAdapter().getView(1, null, list);
		assertEquals("Chapter 1", ((TextView) chapter.findViewById(R.id.tvTOCBookmark)).getText().toString());
		assertEquals(" + ", ((TextView) chapter.findViewById(R.id.tvOpenFlag)).getText().toString());
		// Expanding Chapter 1 adds its two sections, taking the count from 3 to 5; a section row
		// is indented with two spaces.
		chapter.findViewById(R.id.llExpand).performClick();
		assertEquals(5, list.getAdapter().getCount());
		android.view.View section = list.getAdapter().getView(3, null, list);
		assertEquals("Section 1.2", ((TextView) section.findViewById(R.id.tvTOCBookmark)).getText().toString());
		assertEquals("  ", ((TextView) section.findViewById(R.id.tvLevelIndent)).getText().toString());
		// Tapping an entry jumps to its page (row 0 to page 1, row 3 to page 3), and the dialog is
		// gone after the choice.
		click(list, 0);
		assertEquals(1, view.getCurrentPage());
		click(list, 3);
		assertEquals(3, view.getCurrentPage());
		assertFalse(toc.isShowing());

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.itemPDFSearch));
		ToolManager tools = ReflectionHelpers.getField(viewer, "toolManager");
		// Search shows the search toolbar of the current Pan tool.
		assertTrue(((Pan) tools.getCurTool()).searchToolbarShown);

		viewer.onOptionsItemSelected(new RoboMenuItem(R.id.itemBookmarks));
		Intent bookmarks = nextStarted(viewer);
		// The bookmarks screen gets the same path and position as the viewer.
		assertEquals("docs\\guide.pdf", bookmarks.getStringExtra("path"));
		assertEquals(3, bookmarks.getIntExtra("contentPosition", 0));
	}

	@Test
	public void surveysComeBeforeOrAfterViewing() {
		openBehindLicence("safety-manual");
		Intent survey = launch();
		// safety-manual has a survey before viewing, so launch starts Survey rather than Landing.
		assertEquals(Survey.class.getName(), survey.getComponent().getClassName());
		Survey page = Robolectric.buildActivity(Survey.class, survey).setup().get();
		WebView web = (WebView) page.findViewById(R.id.wvSurvey);
		// The survey URL carries the content and reader IDs. Reaching its end path starts Landing
		// and finishes the survey.
		assertEquals(server.base + "public/pages/survey?contentID=safety-manual&userID=" + READER_ID, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageStarted(web, server.base + "public/pages/survey/end", null);
		assertEquals(Landing.class.getName(), nextStarted(page).getComponent().getClassName());
		assertTrue(page.isFinishing());

		// Back skips an optional survey
		Survey skipped = Robolectric.buildActivity(Survey.class, survey).setup().get();
		skipped.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Landing.class.getName(), nextStarted(skipped).getComponent().getClassName());

		// after viewing, when the survey does not come before
		Session.loadedContent.manifest.SurveyBeforeView = false;
		assertEquals(Landing.class.getName(), launch().getComponent().getClassName());
		// Running Landing through pause, stop and destroy starts the after-view survey as the
		// screen is left.
		ActivityController<Landing> landing = Robolectric.buildActivity(Landing.class).setup();
		landing.pause().stop().destroy();
		assertEquals(Survey.class.getName(), nextStarted(landing.get()).getComponent().getClassName());
	}

	@Test
	public void surveyRules() {
		openBehindLicence("safety-manual");
		assertTrue(Utils.hasBeforeViewSurvey(app));
		assertFalse(Utils.hasAfterViewSurvey(app));
		// Once completed, a one-time survey is not offered again. Clearing SurveyOneTime brings it
		// back, and with no network no survey is offered at all.
		Session.loadedContent.userCompletedSurvey = true;
		assertFalse(Utils.hasBeforeViewSurvey(app)); // one time only
		Session.loadedContent.manifest.SurveyOneTime = false;
		assertTrue(Utils.hasBeforeViewSurvey(app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Utils.hasBeforeViewSurvey(app));
	}

	@Test
	public void urlContentOpensItsExternalFile() {
		// loadStreaming gives null here, with no error message; a licence is then written and
		// loaded before launching.
		assertNull(Session.loadStreaming(server.base, "brochure"));
		putLicence("brochure");
		Session.loadLicense();
		Intent intent = launch();
		assertEquals(ViewPdf.class.getName(), intent.getComponent().getClassName());
		// A URL content goes straight to the viewer for its file type: a PDF opens in ViewPdf with
		// the external URL as its path, and an HTML page opens in ViewHtml.
		assertEquals(server.base + "public/external/brochure.pdf", intent.getStringExtra("path"));
		ViewPdf viewer = Robolectric.buildActivity(ViewPdf.class, intent).setup().get();
		PDFViewCtrl view = (PDFViewCtrl) viewer.findViewById(R.id.pdfviewctrl);
		waitFor("the document", () -> view.getDoc() != null);
		assertEquals(4, view.getDoc().getPageCount());
		// For this external file the title is "Done", not the file name.
		assertEquals("Done", viewer.getTitle().toString());

		assertNull(Session.loadStreaming(server.base, "bulletin-01"));
		putLicence("bulletin-01");
		Session.loadLicense();
		intent = launch();
		assertEquals(ViewHtml.class.getName(), intent.getComponent().getClassName());
		ViewHtml html = Robolectric.buildActivity(ViewHtml.class, intent).setup().get();
		WebView web = (WebView) html.findViewById(R.id.webBrowser);
		assertEquals(server.base + "public/external/bulletin.html", shadowOf(web).getLastLoadedUrl());
		// the content's credentials go to no other host
		Session.loadedContent.manifest.ExternalUrlUsername = "reader";
		Session.loadedContent.manifest.ExternalUrlPassword = "secret";
		ArrayList<String> given = new ArrayList<String>();
		// The auth request comes from another host, so the stored username and password must not
		// be passed to proceed.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new android.webkit.HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				given.add(username);
			}
		}, "elsewhere.example", "realm");
		assertTrue(given.isEmpty());
	}

	@Test
	public void streamingContentIsViewedFromTheServersStream() throws Exception {
		assertNull(Session.loadStreaming(server.base, "webinar"));
		putLicence("webinar");
		Session.loadLicense();
		// Streaming content opens on Landing.
		assertEquals(Landing.class.getName(), launch().getComponent().getClassName());

		ViewHtml html = Robolectric.buildActivity(ViewHtml.class, new Intent().putExtra("path", "notes.html")).setup().get();
		String url = shadowOf((WebView) html.findViewById(R.id.webBrowser)).getLastLoadedUrl();
		// The HTML path is relative. The web view loads it from a local URL, and requesting that
		// URL must return the plain notes.
		assertArrayEquals(plain("contents/webinar/notes.html"), read(localRequest(html, url).getInputStream()));

		Session.encryptionType = "CBC";
		ViewMedia viewer = Robolectric.buildActivity(ViewMedia.class, new Intent().putExtra("path", "media\\session.mp4")).setup().get();
		waitFor("the decrypted stream to play", () -> shadowOf(player(viewer)).getVideoPath() != null);
		// With CBC, streamed media is also decrypted to a file before it plays.
		assertArrayEquals(plain("contents/webinar/media/session.mp4"), Files.readAllBytes(new File(shadowOf(player(viewer)).getVideoPath()).toPath()));

		ViewMedia direct = Robolectric.buildActivity(ViewMedia.class, new Intent().putExtra("path", server.base + "public/external/clip.mp4")).setup().get();
		// An absolute http path is played as given, with no decryption.
		assertEquals(server.base + "public/external/clip.mp4", shadowOf(player(direct)).getVideoURIString());

		// a file the server does not have
		Robolectric.buildActivity(ViewPdf.class, new Intent().putExtra("path", "missing.pdf")).setup();
		waitFor("the failure shown", () -> "Failed to communicate with server!".equals(lastAlert()));
	}

	@Test
	public void cryptoManagerDecryptsCbcAndEcbFromAnOffset() throws Exception {
		// The content key is used both for CryptoManager and for a plain AES/ECB cipher, so the
		// test can build ECB blocks itself.
		byte[] key = server.data.contentKey("field-guide");
		byte[] data = new byte[100];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// A round trip: encrypt with the one-argument constructor, decrypt declaring CBC, and the
		// 100 bytes 0 to 99 must come back unchanged.
		new CryptoManager(key).encrypt(new ByteArrayInputStream(data), encrypted);
		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		new CryptoManager(key, "CBC").decrypt(new ByteArrayInputStream(encrypted.toByteArray()), decrypted);
		assertArrayEquals(data, decrypted.toByteArray());

		Cipher ecb = Cipher.getInstance("AES/ECB/PKCS5Padding");
		ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] blocks = ecb.doFinal(data);
		// a range from byte 37: read from the block at 32, drop 5
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		// AES blocks are 16 bytes, so byte 37 falls in the block that starts at 32 (37 = 2 × 16 +
		// 5); the stream begins at that block and 5 decrypted bytes are dropped.
		new CryptoManager(key, "ECB").decrypt(new ByteArrayInputStream(blocks, 32, blocks.length - 32), part, 5, 0);
		assertArrayEquals(Arrays.copyOfRange(data, 37, 100), part.toByteArray());

		// data that does not decrypt whole gives no text
		byte[] text = Base64.decode(CryptoManager.encryptString("a stored password"), Base64.DEFAULT);
		// Cutting the decoded ciphertext to 24 bytes, which is not a multiple of the 16-byte
		// block, makes decryptString return null.
		assertNull(CryptoManager.decryptString(Base64.encodeToString(Arrays.copyOf(text, 24), Base64.DEFAULT)));
	}
}
