/*
 * Adds, edits or deletes one note tied to the loaded content. onCreate builds the screen only when
 * Session.chainDown is false, then reads the optional "title", "path" and "id" extras. An id loads
 * an existing NoteRow and switches the screen to edit mode. Saving validates both fields, asks for
 * confirmation, then either inserts a new note under the content's ID or updates the loaded one,
 * closing the screen afterwards. Validation messages go through a Handler that shows them in a
 * dialog. The Home menu item returns to Landing or Tabs depending on multi-document viewing.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.data.NoteRow;
import com.zalrora.araloc.support.Utils;

public class NoteDetail extends AralocActivity {
	private String title;
	private String path;
	/**
	 * Null in add mode and set only when an id extra is supplied. addOrEditNote uses it to choose
	 * between insert and update.
	 */
	private NoteRow note;
	private EditText etNote;
	private EditText etTitle;
	private Button btnSave;
	private Button btnDelete;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When chainDown is set, the layout is never inflated and the view fields stay null.
		if (!Session.chainDown) {
    		setContentView(R.layout.note_detail);
    		setTitle("Add Note");

    		etTitle = (EditText)this.findViewById(R.id.etTitle);
    		etNote = (EditText)this.findViewById(R.id.etNote);
    		btnSave = (Button)this.findViewById(R.id.btnSave);
    		btnDelete = (Button)this.findViewById(R.id.btnDelete);

    		btnSave.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				addOrEditNote();
    			}
    		});

    		btnDelete.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				deleteCurrentNote();
    			}
    		});

    		Intent intent = getIntent();
    		Bundle data = intent.getExtras();

    		if (data != null) {
    			if (data.containsKey("title")) {
    				title = data.getString("title");
    				setTitle("Add Note for " + title);
    			}
    			if (data.containsKey("path")) {
    				path = data.getString("path");
    			}
    			if (data.containsKey("id")) {
    				DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
    				// The id arrives as a string extra and is parsed to a long, so a non-numeric
    				// value throws NumberFormatException.
    				note = dh.notes.get(Long.parseLong(data.getString("id")));
    				dh.close();
    						
    				// Runs after the title extra has been read, so the edit-mode heading can
    				// include it.
    				bindData();
    			}
    		}
		}
	}
	
	private void bindData(){
		if (title != null) {
			setTitle("Edit Note for " + title);
		}
		else {
			setTitle("Edit Note");
		}
		etTitle.setText(note.title);
		etNote.setText(note.body);
		// Delete becomes visible here, in edit mode. deleteCurrentNote reads note, so it relies on
		// a loaded note.
		btnDelete.setVisibility(View.VISIBLE);
	}
	
	private void addOrEditNote() {
		// Both fields are trimmed before the check, so whitespace-only input such as "  " counts
		// as empty. The title is checked before the body.
		if (etTitle.getText().toString().trim().equals("")) {
			 messageHandler.sendMessage(Utils.getMessage("Please enter a title before submitting."));
		}
		else if (etNote.getText().toString().trim().equals("")) {
			messageHandler.sendMessage(Utils.getMessage("Please enter a note before submitting."));
		}
		else if (note == null) {
			new AlertDialog.Builder(this)
            .setTitle("Confirm")
            .setMessage("Add this note?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                	// The note is stored against the content ID from Session and the path extra,
                	// which stays null if no path was passed.
                	dh.notes.insert(Session.loadedContent.manifest.ContentID, etTitle.getText().toString().trim(), path, etNote.getText().toString().trim());
                	dh.close();

                	NoteDetail.this.finish();
                }

            })
            .setNegativeButton("No", null
            ).show();
		}
		else {
			new AlertDialog.Builder(this)
            .setTitle("Confirm")
            .setMessage("Save this note?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
                	// Only the id, title and body are passed to update; the path is not.
                	dh.notes.update(note._id, etTitle.getText().toString().trim(), etNote.getText().toString().trim());
                	dh.close();
                	                	
                	NoteDetail.this.finish();
                }

            })
            .setNegativeButton("No", null
            ).show();
		}
	}
	
	private void deleteCurrentNote() { 
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Confirm Delete")
        .setMessage("Delete " + note.title + "?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) { 
            	// The row deletes itself through the application context, and finish then closes
            	// the editor.
            	note.delete(NoteDetail.this.getApplicationContext());
            	
            	finish();
            }   			                
        })
        .setNegativeButton("No", null)
        .show();          
	}
	
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
    		new AlertDialog.Builder(NoteDetail.this)
	           .setTitle("Message")
	           .setMessage(Utils.getString(msg))
	           .setPositiveButton("OK", null).show();
         }
     };
     
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
	    inflater.inflate(R.layout.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    
        // Home goes to Landing when multi-document viewing is on and to Tabs otherwise. CLEAR_TOP
        // returns to an existing instance instead of stacking another, and any other item is
        // passed to the superclass.
        switch (item.getItemId()) { 
	    case R.id.itemHome:
	    	Intent intent;
	    	
	    	if (Session.loadedContent.manifest.EnableMultiDocumentViewing) {
	    		intent = new Intent(NoteDetail.this, Landing.class);
	        }
	    	else {
	    		intent = new Intent(NoteDetail.this, Tabs.class);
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
