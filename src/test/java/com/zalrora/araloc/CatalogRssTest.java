/*
 * Tests the catalog and feed screens against the server's data. A category list in the tab host
 * leads to a catalog, its search, and item detail with its buy, preview and already-held states. A
 * two-provider purchase asks which provider to use, and the feed list leads to articles and an
 * article page. Two tests call the XmlSerializer round trip and Session.parseContentAttributes
 * directly. Expected titles, counts and prices are those of the server's data, and the app info is
 * loaded before each test.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Articles;
import com.zalrora.araloc.activities.Browse;
import com.zalrora.araloc.activities.Catalog;
import com.zalrora.araloc.activities.Categories;
import com.zalrora.araloc.activities.Detail;
import com.zalrora.araloc.activities.Rss;
import com.zalrora.araloc.activities.Tabs;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.XmlSerializer;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.CatalogItem;
import com.zalrora.araloc.objects.ContentAttribute;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class CatalogRssTest extends AppTestBase {
	@Before
	public void appInfo() {
		loadAppInfo();
	}

	/**
	 * Builds a fresh row view for the position and reads one text view from it, so it checks what
	 * the adapter would show rather than a row on screen.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Taps the row, requires the started intent to name Detail, then builds Detail from that same
	 * intent.
	 */
	private static Detail detail(Catalog catalog, int position) {
		click(list(catalog, R.id.lvCatalogItems), position);
		Intent intent = nextStarted(catalog);
		assertEquals(Detail.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Detail.class, intent).setup().get();
	}

	@Test
	public void catalogProvidersCategoriesItemsSearchAndDetail() {
		Tabs tabs = Robolectric.buildActivity(Tabs.class, new Intent().putExtra("tabIndex", 2)).setup().get();
		nextStarted(tabs); // Accounts, opened on a first start
		// The tab host's current activity is the one started for the selected tab, here index 2.
		Categories categories = (Categories) tabs.getCurrentActivity();
		ListView list = list(categories, R.id.lvCategoryItems);
		waitFor("the categories", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, categories.findViewById(R.id.viewProviders).getVisibility()); // two providers
		assertEquals("Guides", text(list, 0, R.id.tvCategoryTitle));
		assertEquals("2 Items", text(list, 0, R.id.tvCategoryDetails));
		assertEquals("0 Items", text(list, 2, R.id.tvCategoryDetails));
		click(list, 2);
		// The third category reports 0 items, and tapping it starts nothing.
		assertNull(nextStarted(categories)); // an empty category does not open

		click(list, 0);
		Catalog catalog = Robolectric.buildActivity(Catalog.class, nextStarted(categories)).setup().get();
		assertEquals("Guides", catalog.getTitle().toString());
		ListView items = list(catalog, R.id.lvCatalogItems);
		waitFor("the items", () -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
		assertEquals("Field Guide", text(items, 0, R.id.tvCatalogItemTitle));
		assertEquals("FREE", text(items, 0, R.id.tvPrice));
		// the votes of the data, and those received
		long received = server.ratings.stream().filter(r -> "field-guide".equals(r.get("ContentID")) && "true".equals(r.get("VotedUp"))).count();
		assertEquals(String.valueOf(12 + received), text(items, 0, R.id.tvThumbsUp));
		assertEquals("$9.99", text(items, 1, R.id.tvPrice));
		// a row is drawn at once; its thumbnail, not yet loaded, comes from the background
		CatalogItem second = (CatalogItem) items.getAdapter().getItem(1);
		String shownUrl = second.ThumbnailUrl;
		// With a changed URL, this getView asks for a thumbnail it has not loaded yet. The
		// drawable therefore starts empty, and the check below can see the background load arrive.
		second.ThumbnailUrl += "?first-time";
		ImageView thumbnail = (ImageView) items.getAdapter().getView(1, null, items).findViewById(R.id.ivThumbnail);
		// the list's own row keeps its URL, so a redraw of it starts no second load of this one
		second.ThumbnailUrl = shownUrl;
		// The row's image is a BitmapDrawable without a bitmap until the load ends.
		assertNull(((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		waitFor("the thumbnail", () -> ((android.graphics.drawable.BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

		((EditText) catalog.findViewById(R.id.etSearch)).setText("first");
		catalog.findViewById(R.id.btnSearch).performClick();
		// The search "first" leaves one item, the first edition, whose detail shows a disabled
		// Discontinued button.
		waitFor("the search", () -> items.getAdapter().getCount() == 1);
		assertEquals("Field Guide (first edition)", text(items, 0, R.id.tvCatalogItemTitle));
		Detail discontinued = detail(catalog, 0);
		Button buy = (Button) discontinued.findViewById(R.id.btnBuyNow);
		assertEquals("Discontinued", buy.getText().toString());
		assertFalse(buy.isEnabled());

		((EditText) catalog.findViewById(R.id.etSearch)).setText("");
		catalog.findViewById(R.id.btnSearch).performClick();
		// An empty search brings back both items of the category.
		waitFor("all items", () -> items.getAdapter().getCount() == 2);
		Detail free = detail(catalog, 0);
		ListView attributes = list(free, R.id.lvCatalogDetails);
		assertEquals("Field Guide", text(attributes, 0, R.id.tvDetailValue));
		// Row 0 holds the title and the activation status; row 1 joins an attribute's key and
		// value with a newline.
		assertEquals("Not Downloaded", text(attributes, 0, R.id.tvActivationStatus));
		assertEquals("Author\nJ. Rivera", text(attributes, 1, R.id.tvDetailValue));
		buy = (Button) free.findViewById(R.id.btnBuyNow);
		assertEquals("Get Now", buy.getText().toString());
		buy.performClick();
		Intent get = nextStarted(free);
		assertEquals(Browse.class.getName(), get.getComponent().getClassName());
		assertEquals("Get Now", get.getStringExtra("title"));
		// Get Now opens Browse titled after the button, at the shop page built from the server
		// base and the item's code FG-2.
		assertEquals(server.base + "public/pages/shop/FG-2", get.getStringExtra("url"));
		free.findViewById(R.id.btnPreview).performClick();
		assertEquals(server.base + "public/pages/preview/FG-2", nextStarted(free).getStringExtra("url"));

		// content already held
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// A content row for field-guide makes a newly built Detail show Already Have, disabled.
		dh.content.insert("field-guide", "Field Guide", "demo-client", server.base, null, 0, 0, "", null, null, null);
		dh.close();
		Button held = (Button) detail(catalog, 0).findViewById(R.id.btnBuyNow);
		assertEquals("Already Have", held.getText().toString());
		assertFalse(held.isEnabled());
	}

	@Test
	public void twoPaymentProvidersAskWhichOne() {
		// Catalog is built straight from the client and category extras, without the tab host.
		Catalog catalog = Robolectric.buildActivity(Catalog.class, new Intent().putExtra("clientID", "demo-client")
				.putExtra("catalogCategoryID", "cat-media").putExtra("catalogCategoryTitle", "Media")).setup().get();
		ListView items = list(catalog, R.id.lvCatalogItems);
		waitFor("the items", () -> items.getAdapter() != null && items.getAdapter().getCount() == 2);
		Detail paid = detail(catalog, 0); // the webinar
		Button buy = (Button) paid.findViewById(R.id.btnBuyNow);
		assertEquals("Buy Now", buy.getText().toString());
		buy.performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		// With two payment providers, the buy button opens a dialog with one button per provider.
		// Choosing Card adds provider=card to the shop URL.
		Button card = findButton(choice.getWindow().getDecorView(), "Card");
		assertNotNull(findButton(choice.getWindow().getDecorView(), "Invoice"));
		card.performClick();
		Intent intent = nextStarted(paid);
		assertEquals("Buy Now", intent.getStringExtra("title"));
		assertEquals(server.base + "public/pages/shop/WB-1?provider=card", intent.getStringExtra("url"));
	}

	/**
	 * Depth-first search for a Button whose text equals the given text; returns null if the tree
	 * has none.
	 */
	private static Button findButton(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void rssFeedsArticlesAndTheArticlePage() {
		Tabs tabs = Robolectric.buildActivity(Tabs.class, new Intent().putExtra("tabIndex", 3)).setup().get();
		nextStarted(tabs); // Accounts, opened on a first start
		Rss rss = (Rss) tabs.getCurrentActivity();
		ListView feeds = list(rss, R.id.lvFeedItems);
		// Two feeds, each row showing a title and the feed's URL on the server.
		waitFor("the feeds", () -> feeds.getAdapter() != null && feeds.getAdapter().getCount() == 2);
		assertEquals("Publisher News", text(feeds, 0, R.id.tvCatalogFeedTitle));
		assertEquals(server.base + "public/feeds/news.xml", text(feeds, 0, R.id.tvCatalogFeedUrl));

		click(feeds, 0);
		Intent intent = nextStarted(rss);
		assertEquals(Articles.class.getName(), intent.getComponent().getClassName());
		Articles articles = Robolectric.buildActivity(Articles.class, intent).setup().get();
		assertEquals("Publisher News", articles.getTitle().toString());
		ListView list = list(articles, R.id.lvArticleItems);
		waitFor("the articles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Field Guide second edition", text(list, 0, R.id.tvArticleTitle));
		// The row's tvArticleUrl view holds the article's description, as these checks show.
		assertEquals("The second edition of the Field Guide is out.", text(list, 0, R.id.tvArticleUrl));
		assertEquals("A new bulletin appears on the first of each month.", text(list, 2, R.id.tvArticleUrl));

		click(list, 1);
		Intent page = nextStarted(articles);
		// recreated, the screens close without having built their views
		Robolectric.buildActivity(Articles.class, intent).create(new Bundle()).destroy();
		Robolectric.buildActivity(Categories.class).create(new Bundle()).destroy();
		// The static is set back to false so that later tests do not start with a value these
		// screens may leave behind.
		Session.chainDown = false;
		// The second article opens Browse with its title and page URL.
		assertEquals(Browse.class.getName(), page.getComponent().getClassName());
		assertEquals("Webinar recording available", page.getStringExtra("title"));
		assertEquals(server.base + "public/pages/articles/webinar-recording.html", page.getStringExtra("url"));
	}

	@Test
	public void catalogItemsKeepTheirTagsAndPublicFieldsThroughTheSerializer() {
		CatalogItem item = new CatalogItem();
		item.Title = "Field Guide";
		item.Tags = new ArrayList<String>(java.util.Arrays.asList("guide", "field"));
		// The Tags list and the Title survive a toXml and fromXml round trip.
		CatalogItem read = XmlSerializer.fromXml(XmlSerializer.toXml(item), CatalogItem.class);
		assertEquals(item.Tags, read.Tags);
		assertEquals("Field Guide", read.Title);

		Rated rated = new Rated();
		rated.Title = "Field Guide";
		// Rated's private field comes first, and Title must still be read back.
		assertEquals("Field Guide", XmlSerializer.fromXml(XmlSerializer.toXml(rated), Rated.class).Title);
	}

	/** A field the reader cannot fill comes before the public ones. */
	public static class Rated {
		private int votes = 3;
		public String Title;
	}

	@Test
	public void contentAttributesAreShownAllNoneOrRenamed() {
		ArrayList<ContentAttribute> attributes = new ArrayList<ContentAttribute>();
		for (String[] kv : new String[][] { { "Author", "J. Rivera" }, { "Edition", "2" } }) {
			ContentAttribute a = new ContentAttribute();
			a.Key = kv[0];
			a.Value = kv[1];
			attributes.add(a);
		}
		// "*" keeps both attributes, and the text "null" keeps none.
		assertEquals(2, Session.parseContentAttributes("*", attributes, null).size());
		assertTrue(Session.parseContentAttributes("null", attributes, null).isEmpty());
		// Each comma-separated entry names a key, optionally followed by ":label". "edition"
		// matches the key Edition and is shown as Edition No., Missing matches nothing and is
		// dropped, and Author keeps its name. The result follows the entry order, giving 2 pairs
		// with Edition No. first.
		List<Pair<String, String>> renamed = Session.parseContentAttributes("edition:Edition No.,Missing,Author", attributes, null);
		assertEquals(2, renamed.size());
		assertEquals("Edition No.", renamed.get(0).first);
		assertEquals("2", renamed.get(0).second);
		assertEquals("Author", renamed.get(1).first);
	}
}
