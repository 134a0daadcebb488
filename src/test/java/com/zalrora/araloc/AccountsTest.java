/*
 * Drives the account screen under Robolectric. Each test types a username and password, presses
 * add, and then checks the alerts, the started activities and the rows read back from the
 * database. Adding runs in the background, so the checks wait on visible outcomes with waitFor.
 * The app info is put in the session before every test, and each test builds its own Accounts
 * activity.
 */
package com.zalrora.araloc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.activities.Accounts;
import com.zalrora.araloc.activities.Browse;
import com.zalrora.araloc.activities.Tabs;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class AccountsTest extends AppTestBase {
	private Accounts accounts;

	@Before
	public void open() {
		loadAppInfo();
		accounts = Robolectric.buildActivity(Accounts.class).setup().get();
	}

	/**
	 * Only fills the two fields and presses add. It does not wait, so callers follow it with
	 * waitFor on the alert, the stored rows or the started activity.
	 */
	private void add(String username, String password) {
		((EditText) accounts.findViewById(R.id.etUsername)).setText(username);
		((EditText) accounts.findViewById(R.id.etPassword)).setText(password);
		accounts.findViewById(R.id.btnAdd).performClick();
	}

	/**
	 * Opens and closes its own helper on each call, so each call reads the rows as they are at
	 * that moment. The accounts wrapper hands the password back in plain text, as the first test
	 * checks.
	 */
	private List<AccountRow> stored() {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		List<AccountRow> rows = dh.accounts.getAll();
		dh.close();
		return rows;
	}

	@Test
	public void addListAndDeleteAnAccount() {
		add("reader", "secret");
		waitFor("the library tab", () -> shadowOf(accounts).peekNextStartedActivity() != null);
		Intent tabs = nextStarted(accounts);
		assertEquals(Tabs.class.getName(), tabs.getComponent().getClassName());
		// The extra defaults to 0 here, so this fails if Accounts starts Tabs without a tabIndex
		// of 1.
		assertEquals(1, tabs.getIntExtra("tabIndex", 0));

		// stored encrypted, read back in plain text
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The raw query goes past the accounts wrapper, so it sees the columns as they were
		// written, and neither column matches the typed text.
		Cursor raw = dh.db.rawQuery("select username, password from accounts", null);
		assertTrue(raw.moveToFirst());
		assertNotEquals("reader", raw.getString(0));
		assertNotEquals("secret", raw.getString(1));
		raw.close();
		dh.close();
		assertEquals("secret", stored().get(0).password);

		Accounts again = Robolectric.buildActivity(Accounts.class).setup().get();
		ListView list = (ListView) again.findViewById(R.id.lvAccountItems);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("reader", ((TextView) row.findViewById(R.id.tvUsername)).getText().toString());
		assertEquals("Demo Publisher", ((TextView) row.findViewById(R.id.tvClientTitle)).getText().toString());

		// Item id 0 on row 0 is the delete action, which asks to delete the user by name before
		// anything is removed.
		again.onContextItemSelected(contextItem(0, 0));
		assertEquals("Delete reader?", lastAlert());
		confirm();
		assertTrue(stored().isEmpty());
		assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.tvNoItems).getVisibility());
	}

	@Test
	public void emptyFieldsAndUnknownCredentialsAreRefused() {
		// A password of a single space gets the fill-in message, so a blank value counts as empty.
		add("reader", " ");
		waitFor("the message", () -> lastAlert() != null);
		assertEquals("Please enter all information before submitting.", lastAlert());
		add("reader", "wrong");
		waitFor("the refusal", () -> "The username or password is not valid.".equals(lastAlert()));
		assertTrue(stored().isEmpty());
	}

	@Test
	public void anAccountAnotherUserHoldsForTheClientIsRefused() {
		add("reader", "secret");
		// Also waits for the latest dialog to close, so the second add starts only after the first
		// one has finished on screen.
		waitFor("the first account", () -> stored().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		add("editor", "secret2");
		waitFor("the refusal", () -> "A user account already exists for Demo Publisher".equals(lastAlert()));
		assertEquals(1, stored().size());
	}

	@Test
	public void forgotPasswordAndHelp() {
		accounts.findViewById(R.id.btnForgotPassword).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.etForgotPassword)).setText("reader@example.com");
		prompt.findViewById(R.id.btnForgotPasswordSubmit).performClick();
		waitFor("the server's answer", () -> "Password reset instructions were sent to reader@example.com.".equals(lastAlert()));

		accounts.findViewById(R.id.btnAccountHelp).performClick();
		Intent browse = nextStarted(accounts);
		assertEquals(Browse.class.getName(), browse.getComponent().getClassName());
		assertEquals(server.base + "public/pages/welcome.html", browse.getStringExtra("url"));
	}
}
