/*
 * Follows a cold start. Main finishes at once and starts Splash; Splash obtains the app info and
 * starts Tabs; Tabs builds its bottom bar from the enabled tabs. launch and splash each return the
 * next started intent, so a test chains them to step through the screens. Other tests cover a
 * required version above this build, and an offline start from the cached appinfo.xml.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Accounts;
import com.zalrora.araloc.activities.Library;
import com.zalrora.araloc.activities.Main;
import com.zalrora.araloc.activities.Splash;
import com.zalrora.araloc.activities.Tabs;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.support.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class StartTest extends AppTestBase {
	private Intent launch() {
		// The action and category the launcher sends.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// Main only forwards: it must already be finishing after setup.
		assertTrue(main.isFinishing());
		return nextStarted(main);
	}

	/** Runs Splash as Main started it; returns what Splash started, or null. */
	private Intent splash(Intent fromMain) {
		Splash splash = Robolectric.buildActivity(Splash.class, fromMain).setup().get();
		// Two seconds of main-looper time pass first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// then it looks for the app info every 50 ms, with the main thread free
		waitFor("the splash to end", splash::isFinishing);
		return nextStarted(splash);
	}

	@Test
	public void launcherIntentOnMainStartsSplash() {
		assertEquals(Splash.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void startReachesTabsWithTheEnabledTabsAndOpensAccounts() {
		Intent toTabs = splash(launch());
		assertEquals(Tabs.class.getName(), toTabs.getComponent().getClassName());
		// Splash leaves the app info on storage, which the offline test relies on.
		assertTrue(new File(Utils.getSDCardDirectory(RuntimeEnvironment.getApplication()), "appinfo.xml").exists());
		// no content yet: Splash asks for the second tab
		assertEquals(1, toTabs.getIntExtra("tabIndex", 0));

		Tabs tabs = Robolectric.buildActivity(Tabs.class, toTabs).setup().get();
		LinearLayout bar = (LinearLayout) tabs.findViewById(R.id.bottomMenu);
		String[] titles = { "My Content", "Library", "Catalog", "News" };
		// One button per tab, each with its title and a top drawable (index 1 of
		// getCompoundDrawables is the top one).
		assertEquals(titles.length, bar.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			Button tab = (Button) bar.getChildAt(i);
			assertEquals(titles[i], tab.getText().toString());
			assertNotNull(tab.getCompoundDrawables()[1]);
		}
		assertTrue(tabs.getCurrentActivity() instanceof Library);
		// The Tabs current activity must be the same object its local activity manager reports.
		assertSame(tabs.getCurrentActivity(), tabs.getLocalActivityManager().getCurrentActivity());

		// no account and no content: Accounts opens, with the welcome link chained
		Intent accounts = nextStarted(tabs);
		assertEquals(Accounts.class.getName(), accounts.getComponent().getClassName());
		// chainHelp travels as the string "true", not as a boolean.
		assertEquals("true", accounts.getStringExtra("chainHelp"));

		// Clicking the first button switches the tab to Content.
		bar.getChildAt(0).performClick();
		assertEquals("com.zalrora.araloc.activities.Content", tabs.getCurrentActivity().getClass().getName());
	}

	@Test
	public void tooOldVersionIsRefused() {
		// A required version of 2.0 makes Splash stop with a toast and start nothing; the finally
		// block restores the shared server data for the other tests.
		server.data.application.put("RequiredVersion", "2.0");
		try {
			Intent next = splash(launch());
			assertNull(next);
			assertEquals("A newer version of this program is required to view content.", ShadowToast.getTextOfLatestToast());
		} finally {
			server.data.application.put("RequiredVersion", "1.0");
		}
	}

	@Test
	public void offlineStartUsesTheCachedAppInfo() {
		// A first online start writes appinfo.xml. The network is then removed and the session
		// copy cleared, so the second start can only use the cached file.
		assertNotNull(splash(launch()));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Session.appInfo = null;
		Intent next = splash(launch());
		assertEquals(Tabs.class.getName(), next.getComponent().getClassName());
		assertEquals("Library", Session.appInfo.ClientPreferences.TabTitleLibrary);
	}
}
