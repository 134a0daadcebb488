/*
 * Walks the settings and help screens. From the Tabs menu it goes to Settings, then to
 * Configuration with its storage seek bar, and to Accounts; from Help it goes to the FAQ web page
 * and the feedback form. It also covers how the in-app browser treats app links, Back and the end
 * page. open asserts that an intent names the expected activity before building it, so a wrong
 * turn fails at that step. A separate test checks that the stored allocation is clamped to the
 * storage capacity.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Accounts;
import com.zalrora.araloc.activities.Browse;
import com.zalrora.araloc.activities.Configuration;
import com.zalrora.araloc.activities.FAQ;
import com.zalrora.araloc.activities.Feedback;
import com.zalrora.araloc.activities.Help;
import com.zalrora.araloc.activities.Settings;
import com.zalrora.araloc.activities.Tabs;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class SettingsHelpTest extends AppTestBase {
	@Before
	public void appInfo() {
		loadAppInfo();
	}

	/**
	 * Generic in the returned type so callers can assign the result without a cast; the unchecked
	 * cast holds because the class that is built is the same one just asserted.
	 */
	private static <T> T open(Class<? extends android.app.Activity> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		T activity = (T) Robolectric.buildActivity(expected, intent).setup().get();
		return activity;
	}

	@Test
	public void settingsFromTheMenuLeadToConfigurationAndAccounts() {
		Tabs tabs = Robolectric.buildActivity(Tabs.class).setup().get();
		// The first-start intent is taken off first, so the next read returns the one from the
		// Settings menu item.
		nextStarted(tabs); // Accounts, opened on a first start
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.itemSettings));
		Settings settings = open(Settings.class, nextStarted(tabs));
		assertEquals("Accounts", ((TextView) settings.findViewById(R.id.accountstext)).getText().toString());
		assertNotNull(settings.findViewById(R.id.llogoPath).getBackground());

		settings.findViewById(R.id.storage).performClick();
		Configuration configuration = open(Configuration.class, nextStarted(settings));
		SeekBar bar = (SeekBar) configuration.findViewById(R.id.sbStorage);
		assertTrue(bar.getMax() > 0);
		// The value is stored only when tracking stops, so the listener is called by hand after
		// setProgress; the label then shows the stored megabytes.
		bar.setProgress(1);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(1, Preferences.getLocalStorageAllocation(configuration));
		assertEquals("1", ((TextView) configuration.findViewById(R.id.tvStorage)).getText().toString());
		assertEquals("Araloc Viewer (v1.0)", ((TextView) configuration.findViewById(R.id.tvVersion)).getText().toString());
		assertEquals("from 0 Providers", ((TextView) configuration.findViewById(R.id.tvProviders)).getText().toString());
		assertTrue(((TextView) configuration.findViewById(R.id.tvCopyright)).getText().toString().endsWith(" Zalrora"));

		settings.findViewById(R.id.accounts).performClick();
		assertEquals(Accounts.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void storageAllocationIsClampedToTheCapacity() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Capacity of the storage directory in whole megabytes, truncated by the int cast.
		int capacity = (int) Utils.getTotalSizeInMegaBytes(Utils.getSDCardDirectory(context));
		// Asking for 1000 MB more than the capacity must read back as exactly the capacity.
		Preferences.setLocalStorageAllocation(context, capacity + 1000);
		assertEquals(capacity, Preferences.getLocalStorageAllocation(context));
	}

	@Test
	public void helpLeadsToFaqAndFeedback() {
		Help help = Robolectric.buildActivity(Help.class).setup().get();
		help.findViewById(R.id.faq).performClick();
		FAQ faq = open(FAQ.class, nextStarted(help));
		WebView web = (WebView) faq.findViewById(R.id.wvBrowser);
		assertEquals(server.base + "public/pages/help.html", shadowOf(web).getLastLoadedUrl());

		help.findViewById(R.id.feedback).performClick();
		Feedback feedback = open(Feedback.class, nextStarted(help));
		assertEquals("Tell us what you think of the viewer.", ((TextView) feedback.findViewById(R.id.tvFeedbackMsg)).getText().toString());
		((EditText) feedback.findViewById(R.id.etFeedback)).setText("Works well.");
		feedback.findViewById(R.id.btnSend).performClick();
		waitFor("the refusal", () -> "Please enter all fields before submitting.".equals(lastAlert()));

		((EditText) feedback.findViewById(R.id.etEmail)).setText("reader@example.com");
		// With both fields filled, sending first asks for confirmation. Only after confirm does
		// the server receive Subject "Comment" with the email and message, followed by a success
		// alert.
		feedback.findViewById(R.id.btnSend).performClick();
		assertEquals("Send this feedback?", lastAlert());
		int before = server.feedback.size();
		confirm();
		waitFor("the feedback to arrive", () -> server.feedback.size() == before + 1);
		assertEquals("Comment", server.feedback.get(before).get("Subject"));
		assertEquals("reader@example.com", server.feedback.get(before).get("Email"));
		assertEquals("Works well.", server.feedback.get(before).get("Message"));
		waitFor("the confirmation", () -> "Feedback sent successfully.".equals(lastAlert()));
	}

	@Test
	public void browserLoadsPagesHandsOnAppLinksAndClosesOnEnd() {
		// Browse takes its first page from the url extra.
		Intent intent = new Intent().putExtra("url", server.base + "public/pages/welcome.html");
		Browse browse = Robolectric.buildActivity(Browse.class, intent).setup().get();
		WebView web = (WebView) browse.findViewById(R.id.wvBrowser);
		assertEquals(server.base + "public/pages/welcome.html", shadowOf(web).getLastLoadedUrl());

		String link = "araloc://http//localhost:18080/public/files/field-guide.araloc";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		Intent view = nextStarted(browse);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(link), view.getData());
		assertFalse(browse.isFinishing());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base + "public/pages/help.html"));

		// an app link as the first URL is handed on and the browser closes
		Browse first = Robolectric.buildActivity(Browse.class, new Intent().putExtra("url", server.base + "public/files/field-guide.araloc")).setup().get();
		// Here the first URL is a .araloc file over http, so an ACTION_VIEW is started and this
		// second browser finishes.
		assertEquals(Intent.ACTION_VIEW, nextStarted(first).getAction());
		assertTrue(first.isFinishing());

		// Back walks the page history first
		shadowOf(web).setCanGoBack(true);
		// With history available, Back calls goBack once and does not finish the screen.
		browse.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(browse.isFinishing());

		// A page whose URL ends in the survey end path closes the browser.
		shadowOf(web).getWebViewClient().onPageStarted(web, server.base + "public/pages/survey/end", null);
		assertTrue(browse.isFinishing());
	}
}
