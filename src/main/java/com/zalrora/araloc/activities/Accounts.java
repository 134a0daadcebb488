/*
 * Lets the user add accounts by username and password, and lists the accounts already saved in the
 * local database. Pressing Add, or Enter in the password field, runs AccountRetriever. It asks the
 * server for the user's accounts off the UI thread and stores the first one returned. It then
 * reports back through two handlers: messageHandler shows any error text, and bindDataHandler
 * either opens the library tab or clears the fields and reloads the list. A long press on a list
 * row offers deletion, after which bindData rebuilds the list.
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.async.ForgotPasswordAsync;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.UserAccount;
import com.zalrora.araloc.objects.UserAccountsResponse;
import com.zalrora.araloc.support.Utils;

import java.util.List;

public class Accounts extends AralocActivity {
	
	private EditText etUsername, etPassword;
	private Button btnAdd, btnAccountHelp, btnForgotPassword;
	private TextView tvAccountTitle, tvNoItems;
	private ListView lvAccountItems;
	private ProgressDialog loadingDialog;
	/**
	 * Context menu actions. Each constant's index in values() is used as the menu item ID and its
	 * toString as the label, so onContextItemSelected can map the ID back with values()[id].
	 */
	private enum MenuAction {
		Delete {
			public String toString() { return "Delete User Account"; }
		}
	}
	
	/**
	 * Kept so bindDataHandler can reach the activity's application context.
	 */
	Activity activity = this;
	
	/**
	 * Created on the thread that builds the activity, so it handles messages on the main looper.
	 * AccountRetriever posts to it from the background thread to show an error dialog with the
	 * message's text.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(Accounts.this)
				.setTitle("Message")
				.setMessage(Utils.getString(msg))
				.setPositiveButton("OK", null)
				.show();
		}
	};
	
	/**
	 * Receives every retrieval outcome, failures included; a null or empty text means the account
	 * was stored. Example: with EnableLibrary "true", a successful add jumps to the library tab,
	 * while an error, or a success with the library off, empties the fields and reloads the list.
	 */
	private Handler bindDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If a valid user account was added and library is enabled, go to the library
			if (Utils.isNullOrEmpty(Utils.getString(msg)) && Session.appInfo.ClientPreferences.EnableLibrary.equalsIgnoreCase("true")) {
				Intent intent = new Intent(activity.getApplicationContext(), Tabs.class);
				// With CLEAR_TOP, screens stacked above an existing Tabs instance are closed.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabIndex", 1);
                startActivity(intent);
			}
			else {
				// Clear the username and password fields and rebind the data
				etUsername.setText(null);
		    	etUsername.requestFocus();
		    	etPassword.setText(null);
				bindData();
			}
		}
	};
	
	/**
	 * Runs one server lookup per execute. It takes no parameters and reads the credentials
	 * straight from the text fields.
	 */
	private class AccountRetriever extends AsyncTask<String, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			// Hides the keyboard for both fields so it doesn't cover the spinner dialog.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
		    // A non-null loadingDialog marks a retrieval in progress. The password field's Enter
		    // handler checks it before starting another, and onPostExecute sets it back to null.
		    // The dialog can't be cancelled while the request runs.
		    loadingDialog = new ProgressDialog(Accounts.this);
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage("Retrieving User Accounts");
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.show();
		}
		
		/**
		 * strMessage stays null on success; any non-null value is an error for the user. Failures
		 * are checked in order: no connection; no response; a response with neither a single
		 * account nor a non-empty list, which uses the server's error text or, when that is empty,
		 * the configured invalid-credentials text; or a clash reported by insertAccount.
		 */
		protected Void doInBackground(String... params) {
			// Get information from the server
			String strMessage = null;
			ServerProxy proxy = new ServerProxy(getApplicationContext().getString(R.string.server_url));
			UserAccountsResponse accountsResponse;
			if (!Utils.isInternetConnected(getApplicationContext()))
				strMessage = "You must be connected to the internet to retrieve user accounts.";
			else {
				// Both values are trimmed, so surrounding spaces are neither sent nor stored.
				String password = etPassword.getText().toString().trim(),
						username = etUsername.getText().toString().trim();
				accountsResponse = proxy.getUserAccounts(getString(R.string.client_id), username, password);
				if (accountsResponse == null)
					strMessage = "Unspecified error retrieving user accounts.";
				else if ((accountsResponse.UserAccounts == null || accountsResponse.UserAccounts.size() == 0) && accountsResponse.UserAccount == null) {
					if (Utils.isNullOrEmpty(accountsResponse.errorMessage)) strMessage = Session.appInfo.ClientPreferences.InvalidCredentialsText;
					else strMessage = accountsResponse.errorMessage;
				}
				else {
					DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
					// A single UserAccount takes precedence over the list when both are present.
					if (accountsResponse.UserAccount != null) strMessage = insertAccount(dh, accountsResponse.UserAccount, username, password);
					else for (UserAccount account : accountsResponse.UserAccounts) {
						strMessage = insertAccount(dh, account, username, password); // Only the first account is inserted
						break;
					}
					dh.close();
				}
			}
		    // The error dialog is posted only for failures, but bindDataHandler is always posted
		    // so the screen updates either way. Both handlers run later on the main thread.
		    if (strMessage != null) messageHandler.sendMessage(Utils.getMessage(strMessage));
		    bindDataHandler.sendMessage(Utils.getMessage(strMessage));
			return null;
		}
		
		/**
		 * Returns an error text when this client already has a stored account for a different
		 * user. It returns null without writing when the same user is already stored, and
		 * otherwise inserts a new row. Example: a stored row for client A with user X, and a
		 * response for client A with user Y, yields the already-exists message.
		 */
		private String insertAccount(DatabaseHelper dh, UserAccount account, String username, String password) {
			AccountRow currentAccount = dh.accounts.getByClientID(account.ClientID);
			if (currentAccount != null) {
				if (!account.UserID.equals(currentAccount.userID))
					return "A user account already exists for " + account.ClientTitle;
			}
			else
				 dh.accounts.insert(account.UserID, account.ClientID, account.ClientTitle, username, password);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			// Runs on the main thread after doInBackground. Nulling the field lets the Enter key
			// start another retrieval.
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * Initializes the interface when the activity is created.
	 */ 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // validate session variable
        if (Session.chainDown) return;

        // set the interface
        setContentView(R.layout.accounts);
        
        setTitle(Session.appInfo.ClientPreferences.TabTitleAccounts);
        
        etUsername = (EditText)findViewById(R.id.etUsername);
        etPassword = (EditText)findViewById(R.id.etPassword);
        btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAccountHelp = (Button)findViewById(R.id.btnAccountHelp);
        btnForgotPassword = (Button)findViewById(R.id.btnForgotPassword);
        tvNoItems = (TextView)findViewById(R.id.tvNoItems);
        tvAccountTitle = (TextView)findViewById(R.id.tvAccountTitle);

        lvAccountItems = (ListView)findViewById(R.id.lvAccountItems);
        
        LinearLayout llogoPath = (LinearLayout)findViewById(R.id.llogoPath);
        Drawable logo_bg_color = getResources().getDrawable(R.string.logo_back);
        llogoPath.setBackgroundDrawable(logo_bg_color);
        
        tvAccountTitle.setText(Session.appInfo.ClientPreferences.ViewerAccountAddTitle);
        etUsername.setHint(Session.appInfo.ClientPreferences.ViewerUsernameLabel);
        // Enter on the username moves focus to the password. Returning true consumes both key down
        // and key up, so no newline reaches the field.
        etUsername.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	etPassword.requestFocus();
		        	return true;
		        }
		        return false;
			}
        });
        
        etPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_ENTER) {
		        	// Starts a retrieval only when none is running and both fields are non-empty.
		        	// Lengths are checked here without trimming, while the Add button trims before
		        	// checking.
		        	if (loadingDialog == null && etUsername.getText().toString().length() > 0 && etPassword.getText().toString().length() > 0)
		        		new AccountRetriever().execute();
		        	return true;
		        }
		        return false;
			}
        });
        
        btnAdd.setText(Session.appInfo.ClientPreferences.ViewerAccountAddButton);
        
        btnAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Blank or whitespace-only input shows a prompt through messageHandler instead of
				// contacting the server.
				if (etUsername.getText().toString().trim().equals("") || etPassword.getText().toString().trim().equals(""))
					messageHandler.sendMessage(Utils.getMessage("Please enter all information before submitting."));
				else
					new AccountRetriever().execute();
			}
        });
        
        btnAccountHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Accounts.this, Browse.class);
				intent.putExtra("url", Session.appInfo.ClientPreferences.WelcomeLinkAndroid);
				startActivity(intent);
			}
        });
        
        // Builds the long-press menu for a row, titled with that account's username, with one item
        // per MenuAction whose ID is its index in values().
        lvAccountItems.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        		AccountRow account = (AccountRow)lvAccountItems.getItemAtPosition(info.position);
        		menu.setHeaderTitle(account.username);
        		for (int i = 0; i < MenuAction.values().length; i++)
        			menu.add(Menu.NONE, i, Menu.NONE, MenuAction.values()[i].toString());
        	}
        });
        
        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new ForgotPasswordAsync().prompt(Accounts.this);
			}
        });
        
        // Made visible here, then hidden again by bindData when password reset is disabled.
        btnForgotPassword.setVisibility(View.VISIBLE);
        
        // bind the data
        bindData();
        
        Intent intent = getIntent();
		final Bundle data = intent.getExtras();
		
		// A chainHelp extra opens the help page right after the list is bound, on top of this
		// screen.
		if ((data != null) && (data.containsKey("chainHelp"))) {
			// start the help screen
			Intent helpIntent = new Intent(this, Browse.class);
			helpIntent.putExtra("url", Session.appInfo.ClientPreferences.WelcomeLinkAndroid);
			startActivity(helpIntent);
		}
    }
    
    /**
     * Binds the ListView
     */
    private void bindData () {
    	// The helper is closed as soon as the rows are read; the adapter works from the returned
    	// list.
    	DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
    	List<AccountRow> accounts = dh.accounts.getAll();
    	dh.close();
    	AccountAdapter accountAdapter = new AccountAdapter(this, R.layout.account_items, accounts);
    	lvAccountItems.setAdapter(accountAdapter);
    	
    	// show the empty message when there are no accounts
		if (accounts.size() < 1) tvNoItems.setVisibility(View.VISIBLE); else tvNoItems.setVisibility(View.GONE);
    	
    	// check for no accounts
		if (accounts.size() == 0) {
			lvAccountItems.setVisibility(View.GONE);
			tvNoItems.setVisibility(View.VISIBLE);
		}
		else {
			lvAccountItems.setVisibility(View.VISIBLE);
			tvNoItems.setVisibility(View.GONE);
		}
		
		// detect if the help link should be disabled
		if (Utils.isNullOrEmpty(Session.appInfo.ClientPreferences.WelcomeLinkAndroid)) {
			// bindData only ever hides the help and forgot-password buttons and never shows them,
			// so repeated calls after adds or deletes leave them hidden.
			btnAccountHelp.setVisibility(View.GONE);
		}
		
        // detect if the user can reset passwords
        if (!Session.appInfo.ClientPreferences.ResetPasswordEnabled.equalsIgnoreCase("true")) {
        	btnForgotPassword.setVisibility(View.GONE);
        }

    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The menu info gives the long-pressed row's position. The item ID is mapped back to a
    	// MenuAction by index, matching how onCreateContextMenu assigned the IDs.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	final AccountRow account = (AccountRow)lvAccountItems.getItemAtPosition(info.position);
    	boolean selected = true;
    	
    	switch (MenuAction.values()[item.getItemId()]) {
    		case Delete:
    			new AlertDialog.Builder(this)
    				.setIcon(android.R.drawable.ic_dialog_alert)
    				.setTitle("Confirm Delete")
    				.setMessage("Delete " + account.username + "?")
    				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    					// Runs only after the user confirms. The row is removed, then the list is
    					// rebuilt from the database so it matches.
    					public void onClick(DialogInterface dialog, int which) {

    						account.delete(getApplicationContext());
    				        
    						bindData();
    					}
    				})
    				.setNegativeButton("No", null)
    				.show();
    			break;
    	}

        // Always reports the item as handled.
        return selected;
    }
    
    /**
     * Binds each AccountRow to the account_items layout, showing the username and, as the client
     * title, the row's toString.
     */
    private class AccountAdapter extends ArrayAdapter<AccountRow> {
    	private int resource;
    	
    	public AccountAdapter(Context context, int resource, List<AccountRow> items) {
    		super(context, resource, items);
    		this.resource = resource;
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		AccountRow account = getItem(position);
    		
    		LinearLayout view;
    		
    		// A new row wraps the inflated layout inside a fresh LinearLayout. Recycled views come
    		// back as those LinearLayouts, which is what the cast below expects.
    		if (convertView == null) {
    			view = new LinearLayout(getContext());
    			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			vi.inflate(resource, view, true);
    		}
    		else
    			view = (LinearLayout)convertView;
    		
    		TextView tvUsername = (TextView)view.findViewById(R.id.tvUsername);
    		TextView tvClientTitle = (TextView)view.findViewById(R.id.tvClientTitle);
    		
    		tvUsername.setText(account.username);
    		tvClientTitle.setText(account.toString());
    		
    		return view;
    	}
    }
}
