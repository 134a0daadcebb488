/*
 * Base screen for content viewers. It applies the manifest's orientation lock and, when
 * multi-document viewing is off, records a view with ViewTracker from create to destroy, then may
 * open an after-view survey. It saves highlight information on every pause. It also builds a
 * shared options menu that keeps the table-of-contents and PDF search items only for ViewPdf.
 */
package com.zalrora.araloc.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.ViewTracker;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Utils;

public class ViewActivity extends AralocActivity {
	private ViewTracker viewTracker;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(Session.chainDown)
			return;
		
		// Only the exact strings "Portrait" and "Landscape" lock the orientation; any other value
		// leaves the default.
		if(Session.loadedContent.manifest.MobileOrientation.equals("Portrait"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(Session.loadedContent.manifest.MobileOrientation.equals("Landscape"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The tracker is created only in single-document mode, and onDestroy checks the same flag
		// before using it.
		if (!Session.loadedContent.manifest.EnableMultiDocumentViewing){
			viewTracker = new ViewTracker(Session.loadedContent.manifest.ServerUrl, Session.loadedContent.viewsFilePath);
			viewTracker.startView(getApplicationContext(), Session.loadedContent.manifest.ContentID, Session.loadedContent.license.UserID, Session.loadedContent.license.ActivationID);
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		Preferences.saveHighlightInformation(this.getApplicationContext());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A NullPointerException is swallowed here, and the view end and survey are then skipped.
		// This happens, for example, when onCreate returned early on chainDown and left
		// viewTracker unset.
		try {
		if (!Session.loadedContent.manifest.EnableMultiDocumentViewing){
			viewTracker.endView(getApplicationContext());
			
			if (Utils.hasAfterViewSurvey(this)){
				Intent iSurvey = new Intent(this, Survey.class);
				startActivity(iSurvey);
			}
		}
		}catch(NullPointerException ex){
			
		}
	}
	
	/**
	 * Tells the user that the file could not be loaded; callable from any thread.
	 */
	protected void showLoadError(final String message) {
		// runOnUiThread runs the popup at once when called on the main thread, and posts it there
		// when called from another thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.popUpMessage(ViewActivity.this, message);
			}
		});
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.view_menu, menu);
		
		if(!Session.loadedContent.manifest.EnableBookmarks)
			menu.removeItem(R.id.itemBookmarks);
		
		// ViewPdf and its subclasses keep both PDF-only items, while every other viewer drops
		// them.
		if(!(this instanceof ViewPdf)){
			menu.removeItem(R.id.itemTableOfContents);
		}
		
		if(!(this instanceof ViewPdf)){
			menu.removeItem(R.id.itemPDFSearch);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.itemHome:
        	Intent intent;
        	// Home goes to Landing in multi-document mode and to Tabs otherwise.
        	// FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing instance of that
        	// screen instead of stacking a new copy.
        	if(Session.loadedContent.manifest.EnableMultiDocumentViewing)
				intent = new Intent(this, Landing.class);
			else
				intent = new Intent(this, Tabs.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		    startActivity(intent);    	
            return true;
      }
      // Any other item goes to the superclass handling.
      return super.onOptionsItemSelected(item);
	}
}
