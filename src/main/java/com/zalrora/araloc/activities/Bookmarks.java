/*
 * Lists the saved bookmarks for the loaded content and, when opened from a viewer, lets the user
 * save a new one. The intent extras give the document path plus a scroll offset and zoom, a media
 * position, or a playlist index; these also prefill a suggested title. Saving and deleting go
 * through DatabaseHelper, and each change calls bindData to reload the list. Opening a bookmark
 * starts the viewer that fits its stored fields and then closes this screen.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.BookmarkRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class Bookmarks extends AralocActivity {
	private View viewAddBookmark;
	private EditText etTitle;
	private Button btnAdd;
	private TextView tvNoItems;
	private ListView lvBookmarkItems;
	
	private int contentNum;
	private int contentPosition;
	private ArrayList<String> contentPaths;
	private ArrayList<String> contentNames;
	private String path;
	/**
	 * -1 means no scroll offset; viewBookmark treats any y above -1 as an HTML bookmark.
	 */
	private double y = -1;
	private double scale = 1;
	/**
	 * Media position in milliseconds; -1 means none, which viewBookmark also uses to tell bookmark
	 * kinds apart.
	 */
	private long position = -1;
	
	/**
	 * Set once the title is prefilled, so the first focus on etTitle clears the suggested text a
	 * single time.
	 */
	private boolean clearEditText = false;
	// Enter fires on both key down and key up; submit only once per press
	private boolean hasSubmitted;
	
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			new AlertDialog.Builder(Bookmarks.this)
				.setTitle("Message")
				.setMessage(Utils.getString(msg))
				.setPositiveButton("OK", null)
				.show();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(!Session.chainDown) {
        	setContentView(R.layout.bookmarks);
        	
        	setTitle("Bookmarks");
        	
        	viewAddBookmark = findViewById(R.id.viewAddBookmark);
    		etTitle = (EditText)findViewById(R.id.etTitle);
    		btnAdd = (Button)findViewById(R.id.btnAdd);
    		tvNoItems = (TextView)findViewById(R.id.tvNoItems);
    		lvBookmarkItems = (ListView)findViewById(R.id.lvBookmarkItems);
    		
    		etTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			public void onFocusChange(View v, boolean hasFocus) {
    				if(hasFocus && clearEditText) {
    					etTitle.setText("");
    					clearEditText = false;
        			}
    			}
    		});
    		
    		etTitle.setOnKeyListener(new View.OnKeyListener() {
    			public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
    				boolean handled = false;
	        		if(keyCode == KeyEvent.KEYCODE_ENTER) {
	        			if(!hasSubmitted) {
        					addBookmark();
	        			}
	        			// Trace: key down with false calls addBookmark and sets true; key up sees
	        			// true, skips the call and resets to false.
	        			hasSubmitted = !hasSubmitted;
	        			handled = true;
        			}
	        		return handled;
    			}
    		});
    		
    		btnAdd.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				addBookmark();
    			}
    		});
    		// Puts the first focus on the button, so the prefill-clearing focus listener fires
    		// only when the user moves into etTitle.
    		btnAdd.requestFocus();
    		
    		lvBookmarkItems.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
    			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        			
        			BookmarkRow bookmark = (BookmarkRow)lvBookmarkItems.getItemAtPosition(info.position);
        			menu.setHeaderTitle(bookmark.title);
        			
        			// Each menu item id is the index of its enum constant, which
        			// onContextItemSelected turns back into the action.
        			for(int i = 0; i < MenuAction.values().length; i++) {
        	            menu.add(Menu.NONE, i, Menu.NONE, MenuAction.values()[i].toString());
        	        }
    			}
    		});
    		
    		lvBookmarkItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    				BookmarkRow bookmark = (BookmarkRow)lvBookmarkItems.getItemAtPosition(position);
    				viewBookmark(bookmark);
    			}
    		});
    		
    		String bookmarkTitle = "";
    		
    		Intent intent = getIntent();
        	Bundle extras = intent.getExtras();
        	// With no extras, path stays null, so the add form is hidden below and only the list
        	// is usable.
        	if(extras != null) {
        		if(extras.containsKey("contentNum")) {
	        		contentNum = extras.getInt("contentNum"); 
	        	} else {
	        		contentNum = 1;
	        	}
	        	
	        	if(extras.containsKey("contentPosition")) {
	        		contentPosition = extras.getInt("contentPosition"); 
	        	} else {
	        		contentPosition = 0;
	        	}
	        	
	        	if(extras.containsKey("contentNames")) {
	        		contentNames = extras.getStringArrayList("contentNames"); 
	        		// contentPosition must be a valid index into contentNames; it defaults to 0
	        		// when absent.
	        		bookmarkTitle = bookmarkTitle + contentNames.get(contentPosition) + " ";
	        	}
	        	
	        	if(extras.containsKey("contentPaths")) {
	        		contentPaths = extras.getStringArrayList("contentPaths"); 
	        	}
	        	
	        	if(extras.containsKey("path")) {
	        		path = extras.getString("path"); 
	        	}
	        	
	        	if(extras.containsKey("y")) {
	        		y = extras.getDouble("y");
	        	}
	        	
	        	if(extras.containsKey("scale")) {
	        		scale = extras.getDouble("scale");
	        	}
	        	
	        	if(extras.containsKey("position")) {
	        		position = extras.getLong("position");
	        		
	        		// Example: 125000 ms gives 125 s, so minutes is 2 and seconds is 5, and the
	        		// title part reads "2:05".
	        		long seconds = position / 1000;
	        		long minutes = seconds / 60;
	        		seconds = seconds % 60;
	        		
	        		if(seconds < 10) {
	        			bookmarkTitle = bookmarkTitle + minutes + ":0" + seconds;
	        		} else {
	        			bookmarkTitle = bookmarkTitle + minutes + ":" + seconds;
	        		}
	        	}
        	}
        	etTitle.setText(bookmarkTitle);
        	
			clearEditText = true;
        	
        	// The form is shown only with a path and at least one locator. Example: path set but y
        	// and position both -1 and contentPosition 0 hides it.
        	if(path == null || (y == -1 && position == -1 && contentPosition == 0)) {
        		viewAddBookmark.setVisibility(View.GONE);
        	}

			bindData();
        }
    }
	
	/**
	 * Opens the database just for the read and closes it at once; rows show each BookmarkRow's
	 * toString. An empty result swaps the list for the no-items label.
	 */
	private void bindData() {
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		List<BookmarkRow> bookmarks = dh.bookmarks.getAll(Session.loadedContent.manifest.ContentID);
		dh.close();
		
		ArrayAdapter<BookmarkRow> adapter = new ArrayAdapter<BookmarkRow>(this, R.layout.list_items, bookmarks);
		lvBookmarkItems.setAdapter(adapter);
		
		if(bookmarks.size() == 0) {
			lvBookmarkItems.setVisibility(View.GONE);
			tvNoItems.setVisibility(View.VISIBLE);
		} else {
			lvBookmarkItems.setVisibility(View.VISIBLE);
			tvNoItems.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Finds the bookmark from the adapter position the long-pressed row reported.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		final BookmarkRow bookmark = (BookmarkRow)lvBookmarkItems.getItemAtPosition(info.position);
		
		switch(MenuAction.values()[item.getItemId()]) {
			case View:
				viewBookmark(bookmark);
				break;
			case Delete:
				new AlertDialog.Builder(this)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle("Confirm Delete")
	            .setMessage("Delete " + bookmark.title + "?")
	            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Deletes the row, then rebinds so the list and the empty label match the
	                	// database.
	                	bookmark.delete(getApplicationContext());	
	    				bindData();
	                }
	            })
	            .setNegativeButton("No", null)
	            .show();
				break;
		}
		return true;
	}
	
	private void addBookmark() {
		// A title that is blank or only whitespace is refused with a message instead of a confirm
		// dialog.
		if(etTitle.getText().toString().trim().equals("")) {
			messageHandler.sendMessage(Utils.getMessage("Please enter a title before submitting."));
    	} else {
			new AlertDialog.Builder(this)
		    	.setTitle("Confirm")
		        .setMessage("Add this bookmark?")
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		        		// Saves the trimmed title with every locator captured in onCreate, so a
		        		// reopened bookmark can restore the same place.
		        		dh.bookmarks.insert(Session.loadedContent.manifest.ContentID, etTitle.getText().toString().trim(), path, y, scale, position, contentPaths, contentNames, contentNum, contentPosition);
						dh.close();
						
						etTitle.setText(null);
						
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
						
						bindData();
		        }}).setNegativeButton("No", null).show();
    	}
	}
	
	private void viewBookmark(BookmarkRow bookmark) {
		// The checks run in order: a path ending in pdf always opens the PDF viewer whatever else
		// is stored. Next, y decides HTML and position decides media. If none match, no viewer
		// starts, but finish still closes this screen.
		if(bookmark.path.toLowerCase().endsWith("pdf")) {
			Intent intent = new Intent(this, ViewPdf.class);
			intent.putExtra("path", bookmark.path);
			intent.putExtra("contentPosition", bookmark.contentPosition);
			// CLEAR_TOP reuses a viewer already in the back stack and removes the screens above
			// it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(bookmark.y > -1) {
			Intent intent = new Intent(this, ViewHtml.class);
			intent.putExtra("path", bookmark.path);
			intent.putExtra("y", bookmark.y);
			// A scale of 0 or less is not passed, so the HTML viewer falls back to its own
			// default.
			if(bookmark.scale > 0) {
				intent.putExtra("scale", bookmark.scale);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if(bookmark.position > -1) {
			Intent intent = new Intent(this, ViewMedia.class);
			intent.putExtra("path", bookmark.path);
			intent.putExtra("position", bookmark.position);
			// contentNum is only sent with a playlist, because it sizes the contentPaths list.
			if(bookmark.contentPaths != null) {
				intent.putExtra("contentNum", bookmark.contentNum);
				intent.putExtra("contentPaths", bookmark.contentPaths);
			}
			if(bookmark.contentNames != null) {
				intent.putExtra("contentNames", bookmark.contentNames);
			}
			intent.putExtra("contentPosition", bookmark.contentPosition);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * toString gives the context-menu label, and the ordinal doubles as the menu item id.
	 */
	private enum MenuAction {
		View { public String toString() { return "View Bookmark"; } }, 
		Delete { public String toString() { return "Delete Bookmark"; } };
	}

	/** Inflates the home menu */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.home_menu, menu);
		return true;
    }
    
    /**
     * Home opens Landing when the loaded manifest allows multi-document viewing, otherwise Tabs;
     * other items go to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	Intent intent;
    	
    	switch(item.getItemId()) {
    		case R.id.itemHome:
    			if(Session.loadedContent.manifest.EnableMultiDocumentViewing) {
    				intent = new Intent(this, Landing.class);
    			} else {
    				intent = new Intent(this, Tabs.class);
    			}
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
    			break;
    		default:
    			result = super.onOptionsItemSelected(item);
    			break;
    	}
        return result;
    }
}
