/*
 * Base activity that the app's screens extend. On creation it uses the shared Session.chainDown
 * flag to unwind the back stack after state was restored: screens other than Content, Library, Rss
 * and Catalog finish, and subclasses return early from onCreate while the flag is set. Screens
 * other than ViewActivity get a tiled background and a title bar color. Each resume checks storage
 * and blocked processes and finishes on error, and the shared options menu opens Settings, Help or
 * the Tabs home.
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.support.Processes;
import com.zalrora.araloc.support.Utils;

public class AralocActivity extends Activity {
	/**
	 * Handles creation of the activity.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// make sure the session variables exist and continue down if applicable
		if (savedInstanceState != null) {
			((Session)getApplicationContext()).checkAppInfo();
			// A saved state means the activity is being recreated. Each recreated screen outside
			// these four sets the flag and finishes, while one of these four clears the flag and
			// stays.
			if (this instanceof Content || this instanceof Library || this instanceof Rss || this instanceof Catalog) {
				Session.chainDown = false;
			}
			else {
				Session.chainDown = true;
				finish();
			}
		}
		else if (Session.chainDown) {
			// Without saved state, a set flag still finishes any screen outside the four listed
			// and leaves the flag set for the next one.
			if (this instanceof Content || this instanceof Library || this instanceof Rss || this instanceof Catalog)
				Session.chainDown = false;
			else
				finish();
		}
		
		if (!(this instanceof ViewActivity)) {
			// set the application background
			View background = findViewById(android.R.id.content);
	        // The pattern bitmap repeats in both directions to fill the content area behind the
	        // layout.
	        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pattern); 
	        BitmapDrawable tiledPattern = new BitmapDrawable(bmp);
	        tiledPattern.setTileModeX(Shader.TileMode.REPEAT);
	        tiledPattern.setTileModeY(Shader.TileMode.REPEAT);
	        background.setBackgroundDrawable(tiledPattern);
	        
	        // set the title bar design
	        View titleView = getWindow().findViewById(android.R.id.title);
	        if (titleView != null) {
	            ViewParent parent = titleView.getParent();
	            if (!(parent == null) && (parent instanceof View)) {
	                View parentView = (View)parent;
	                int color = getResources().getColor(R.color.title_bar);
	                // A resolved color of 0 is skipped, leaving the default title bar background.
	                if (!(color == 0)) parentView.setBackgroundColor(color);
	            }
	        }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle bundle = new Bundle();
		bundle.putBoolean("restart", true);
	}
	
	/**
	 * Handles resuming of the activity.
	 */
	@Override
	protected void onResume() {
		// An error left by an earlier screen finishes this one without a toast, so each screen
		// finishes in turn as it is resumed.
		super.onResume();
		
		// if there is an error, finish the activity
		if (Session.error != null) finish();
		else {
			// if the SD card is not available
			if (Utils.getSDCardDirectory(getApplicationContext()) == null) {
				// A missing external storage directory is treated as fatal for the screen.
				Session.error = "Unable to find external storage location.";
			}
			
			// check for blocked processes
			else {
				// The blocked-process result becomes the session error; null lets the screen
				// continue.
				Session.error = Processes.detectBlockedProccesses(getApplicationContext());
			}
			
			if (Session.error != null) {
				// Only the screen that detects the error shows the toast; later screens finish
				// through the check at the top.
				Toast.makeText(this, Session.error, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	/**
	 * Creates the options menu.
	 */
	public boolean onCreateOptionsMenu(final Menu aMenu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, aMenu);
		return true;
	}	
	
	/**
	 * Handles the selection of an item on the options menu.
	 */
	public boolean onOptionsItemSelected(final MenuItem aMenuItem) {
		final Intent intent;
		
		// Settings and Help are not reopened from their own screens.
		switch (aMenuItem.getItemId()) {
		case R.id.itemSettings:
			// start the settings activity				
			if (!(this instanceof Settings)) {
				intent = new Intent(this, Settings.class);
				startActivity(intent);
			}
			break;
		case R.id.itemHelp:
			// start the help activity
			if (!(this instanceof Help)) {
				intent = new Intent(this, Help.class);
				startActivity(intent);
			}
			break;
		case R.id.itemHome:
			// return to the tab interface
			intent = new Intent(this, Tabs.class);
			// With CLEAR_TOP, screens stacked above an existing Tabs instance are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
		
		// Every selection is reported as handled, including IDs not listed here.
		return true;
	}

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
