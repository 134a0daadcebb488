/*
 * Shows the notes stored for the loaded content, either all of them or only those matching a path
 * passed in the launching intent, and lets the user open, add or delete them. The intent extras
 * set path and title, and bindData queries the database with them and swaps the list for an
 * empty-state label when nothing comes back. Tapping a row or choosing View in its context menu
 * opens NoteDetail by note id. The add button opens NoteDetail with the title and path instead.
 * The list is rebound on resume and after each confirmed delete.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.data.NoteRow;

import java.util.List;

public class Notes extends AralocActivity {
	private Button btnAdd;
	private ListView lvNoteItems;
	private TextView tvNoItems;
	
	/**
	 * Both come from the launching intent; a null path makes bindData load every note of the
	 * loaded content instead of filtering by path.
	 */
	private String path;
	private String title;
	
	/**
	 * Each constant's ordinal doubles as its context-menu item id, and toString supplies the label
	 * shown in the menu.
	 */
	private enum MenuAction {
		View { public String toString() { return "View Note"; } },
		Delete { public String toString() { return "Delete Note"; } }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When Session.chainDown is set no layout is inflated and no listener is installed, so the
		// views stay unset.
		if (!Session.chainDown) {
			setContentView(R.layout.notes);
			setTitle("Notes");
			btnAdd = (Button)findViewById(R.id.btnAdd);
			tvNoItems = (TextView)findViewById(R.id.tvNoItems);
			lvNoteItems = (ListView)findViewById(R.id.lvNoteItems);
			
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), NoteDetail.class);
					// The title is forwarded only when one was received, while path is always
					// forwarded, even when it is null.
					if (title != null) {
						intent.putExtra("title", title);
					}
					intent.putExtra("path",  path);
					startActivity(intent);					
				}			
			});
			
			
			lvNoteItems.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					NoteRow note = (NoteRow) lvNoteItems.getItemAtPosition(info.position);
				    menu.setHeaderTitle(note.title);
				    // Item ids are the enum ordinals, 0 for View and 1 for Delete, so
				    // onContextItemSelected can turn the id back into an action with values()[id].
				    for (int i = 0; i < MenuAction.values().length; i++) {
				    	menu.add(Menu.NONE, i, Menu.NONE, MenuAction.values()[i].toString());
				    }
				}
			});
			
			lvNoteItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					NoteRow note = (NoteRow) lvNoteItems.getItemAtPosition(position);
					viewNote(note);
				}
			});
			
			// Extras are read before bindData because the path chosen here decides which query
			// bindData runs.
			Intent intent = getIntent();
			Bundle data = intent.getExtras();
			if (data != null) {
				if (data.containsKey("title")) {
					title = data.getString("title");
					setTitle("Notes for " + title);
				}
				if (data.containsKey("path")) {
					path = data.getString("path");
				}
			}
			bindData();
		}        
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinding on every resume makes the list match the database each time the activity
		// returns to the front.
		bindData();
	}
	
	/**
	 * Loads notes for the current content id, filtered by path when one is set, and shows either
	 * the list or the empty-state label.
	 */
	private void bindData() {
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());		
		List<NoteRow> notes;
		if (path != null) {
			notes = dh.notes.getByPath(Session.loadedContent.manifest.ContentID, path);
		}
		else {
			notes = dh.notes.getAll(Session.loadedContent.manifest.ContentID);
		}
		// The helper is closed as soon as the list is fetched; the adapter only needs the returned
		// list.
		dh.close();		

		ArrayAdapter<NoteRow> adapter = new ArrayAdapter<NoteRow>(this, R.layout.list_items, notes);
		lvNoteItems.setAdapter(adapter);
		
		if (notes.size() == 0) {
			lvNoteItems.setVisibility(View.GONE);
			tvNoItems.setVisibility(View.VISIBLE);
		}
		else {
			lvNoteItems.setVisibility(View.VISIBLE);
			tvNoItems.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final NoteRow note = (NoteRow) lvNoteItems.getItemAtPosition(info.position);		
		// The menu item id is used as an index into MenuAction, which relies on the ids assigned
		// when the context menu was built.
		switch (MenuAction.values()[item.getItemId()]) {
			case View:
				viewNote(note);
				break;
			case Delete:
				// Deletion waits for the Yes button, and the list is then rebound so the removed
				// note disappears; No only closes the dialog.
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirm Delete")
				.setMessage("Delete " + note.title + "?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						note.delete(getApplicationContext());
						bindData();
	                }
	
				})
				.setNegativeButton("No", null).show();
		}
		return true;
	}
	
	private void viewNote(NoteRow note) {
		Intent intent = new Intent(this, NoteDetail.class);
		// The note id is sent as a string extra rather than a number.
		intent.putExtra("id", String.valueOf(note._id));
		startActivity(intent);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.layout.home_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;		
        switch (item.getItemId()) { 
        	// Home opens Landing when the manifest enables multi-document viewing and Tabs
        	// otherwise, and CLEAR_TOP drops any activities stacked above an existing instance of
        	// the target.
        	case R.id.itemHome:
        		Intent intent;
        		if (Session.loadedContent.manifest.EnableMultiDocumentViewing) {
        			intent = new Intent(this, Landing.class);
        		}
        		else {
        			intent = new Intent(this, Tabs.class);
        		}    		
        		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(intent);
        		handled = true;
        		break;
        	default:
        		handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
	
}
