/*
 * Exercises the Library tab, which stacks levels of content as ListViews in a ViewFlipper. The top
 * level holds the groups and the first page of titles; opening a group or running a search pushes
 * a deeper level, and Back pops it. openTheTab seeds an account, opens Tabs on index 1 and waits
 * for the first level. top, rows and text always read the most recently pushed level, and loaded
 * waits until the expected depth has rows and the loading dialog is hidden. Private fields such as
 * maxPageNum, pageNum and groupID are read by reflection to check paging and navigation state.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Library;
import com.zalrora.araloc.activities.LibraryDetails;
import com.zalrora.araloc.activities.Tabs;
import com.zalrora.araloc.data.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class LibraryTest extends AppTestBase {
	private Library library;
	private ViewFlipper flipper;

	@Before
	public void openTheTab() {
		loadAppInfo();
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// Seeds one account for READER_ID before the tab opens.
		dh.accounts.insert(READER_ID, "demo-client", "Demo Publisher", "reader", "secret");
		dh.close();
		Tabs tabs = Robolectric.buildActivity(Tabs.class, new Intent().putExtra("tabIndex", 1)).setup().get();
		library = (Library) tabs.getCurrentActivity();
		flipper = (ViewFlipper) library.findViewById(R.id.flipper);
		// The first level fills in after setup returns, so every test starts only once it is
		// loaded.
		loaded(1);
	}

	private void loaded(int levels) {
		// Waits for the depth, the rows and the hidden dialog together, so no test reads a level
		// that is still loading.
		waitFor(levels + " levels", () -> flipper.getChildCount() == levels && rows() > 0
				&& !((ProgressDialog) ReflectionHelpers.getField(library, "dlgLoading")).isShowing());
	}

	private ListView top() {
		// The level in view is the last child added to the flipper.
		return (ListView) flipper.getChildAt(flipper.getChildCount() - 1);
	}

	private int rows() {
		return top().getAdapter().getCount();
	}

	private String text(int position, int id) {
		View row = top().getAdapter().getView(position, null, top());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void back() {
		// Back goes through onKeyDown, as a hardware key would, and pops one level.
		library.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void groupsPagingSearchAndDetails() {
		// two groups, then the first page of the bulletins
		assertEquals(32, rows());
		assertEquals("Guides", text(0, R.id.tvTitle));
		assertEquals("1 Item", text(0, R.id.tvDetails));
		assertEquals("Media", text(1, R.id.tvTitle));
		assertEquals("2 Items", text(1, R.id.tvDetails));
		assertEquals("Bulletin No. 1", text(2, R.id.tvTitle));
		assertEquals("Author Newsroom", text(2, R.id.tvAttributes));
		assertEquals("Not Downloaded", text(2, R.id.tvLabel));
		assertEquals(View.GONE, library.findViewById(R.id.viewProviders).getVisibility());
		assertEquals(2, (int) ReflectionHelpers.getField(library, "maxPageNum")); // 32 of 30 a page

		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(top(), "mOnScrollListener");
		// Reports rows 27 to 31 of 32 as visible, the end of the list, which loads page two and
		// adds two more rows, for 34.
		scroll.onScroll(top(), 27, 5, 32);
		waitFor("the second page", () -> rows() == 34);
		assertEquals("Bulletin No. 9", text(33, R.id.tvTitle));

		click(top(), 1);
		loaded(2);
		assertEquals(2, rows());
		// Opening a group pushes a level and records its ID. Back clears groupID but keeps pageNum
		// at 2, and the browse level keeps its 34 rows.
		assertEquals("media", ReflectionHelpers.getField(library, "groupID"));
		assertEquals("Product Brochure", text(0, R.id.tvTitle));
		back();
		assertEquals(1, flipper.getChildCount());
		assertNull(ReflectionHelpers.getField(library, "groupID"));
		assertEquals(2, (int) ReflectionHelpers.getField(library, "pageNum"));

		((EditText) library.findViewById(R.id.etSearch)).setText("  ");
		library.findViewById(R.id.btnSearch).performClick();
		assertEquals(1, flipper.getChildCount());
		((EditText) library.findViewById(R.id.etSearch)).setText("bulletin no. 3");
		library.findViewById(R.id.btnSearch).performClick();
		loaded(2);
		assertEquals(4, rows()); // No. 3, 30, 31, 32
		back();
		assertEquals(34, rows());
		// Enter, its key down and key up, searches once: Back returns to the browse level
		EditText field = (EditText) library.findViewById(R.id.etSearch);
		field.setText("bulletin no. 3");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		loaded(2);
		back();
		assertEquals(34, rows());

		// Row 0 is the Guides group; its single item, row 0 again, opens LibraryDetails for
		// field-guide.
		click(top(), 0);
		loaded(2);
		click(top(), 0);
		Intent details = nextStarted(library);
		assertEquals(LibraryDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("field-guide", details.getStringExtra("contentID"));
		LibraryDetails screen = Robolectric.buildActivity(LibraryDetails.class, details).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.lvLibraryDetails);
		// The details list has four rows; row 1 joins its label and value with a newline.
		assertEquals(4, list.getAdapter().getCount());
		View author = list.getAdapter().getView(1, null, list);
		assertEquals("Written by\nJ. Rivera", ((TextView) author.findViewById(R.id.tvDetailValue)).getText().toString());
		// The redirect button hands the package URL back to Tabs as packageUrl.
		screen.findViewById(R.id.butRedirect).performClick();
		Intent download = nextStarted(screen);
		assertEquals(Tabs.class.getName(), download.getComponent().getClassName());
		assertEquals(server.base + "public/files/field-guide.araloc", download.getStringExtra("packageUrl"));
	}

	@Test
	public void theSortDialogReloadsInPlaceAndKeepsItsSelection() {
		library.findViewById(R.id.btnSort).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spSortItems)).setSelection(1); // date
		((Spinner) dialog.findViewById(R.id.spDirectionItems)).setSelection(1);
		dialog.findViewById(R.id.btnDialogSave).performClick();
		// Sorting rebuilds the top level in place rather than pushing a new one, so the depth
		// stays 1 and the newest bulletin comes first after the two groups.
		waitFor("the sorted level", () -> flipper.getChildCount() == 1 && "Bulletin No. 32".equals(text(2, R.id.tvTitle)));

		// Reopening the dialog must show the saved choices, not the defaults.
		library.findViewById(R.id.btnSort).performClick();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("date", ((Spinner) dialog.findViewById(R.id.spSortItems)).getSelectedItem());
		assertEquals("Descending", ((Spinner) dialog.findViewById(R.id.spDirectionItems)).getSelectedItem());
	}
}
