/*
 * Chooses the first screen to show for the loaded content and starts it. launchContent walks an
 * ordered chain: activation (OAuth or plain) when the session is not activated, then a before-view
 * survey while surveyCompleted is false, then direct viewing of an external URL, then direct
 * viewing of the startup file when skipLandingCheck allows it, and otherwise the landing screen.
 * Viewers are picked by a media check or a pdf extension, with HTML as the fallback, and receive
 * the location in the "path" extra. Every decision reads shared state in Session, and the
 * startup-file branch also writes Session.encryptionType.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.objects.PublishedNode;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.Utils;

import java.util.ArrayList;

public class LaunchActivity extends AralocActivity {
	/**
	 * While false, an activated session that has a before-view survey is sent to the Survey screen
	 * instead of to the content.
	 */
	protected boolean surveyCompleted = false;
	
	/**
	 * True only when multi-document viewing is off and the client either always skips content
	 * detail, or skips it when exactly one node is published. Both preferences are string flags
	 * compared case-insensitively to "true", so "TRUE" counts but "yes" does not.
	 */
	private boolean skipLandingCheck() {
		return !Session.loadedContent.manifest.EnableMultiDocumentViewing && 
			   (
			     Session.appInfo.ClientPreferences.SkipContentDetail.equalsIgnoreCase("true") || 
			     (Session.appInfo.ClientPreferences.SkipContentDetailWithSingleFile.equalsIgnoreCase("true") && Session.loadedContent.publish.PublishedNodes.size() == 1)
		   	  );
	}
	
	/**
	 * The finish argument asks for this activity to close once the next screen has started. When
	 * the PDF viewer is blocked, the close waits for the dialog's Ok button instead.
	 */
	public void launchContent(boolean finish) {
		boolean launchIntent = true;
		
		if (!Session.isActivated()) {
			if (Session.appInfo.ClientPreferences.OAuthIsEnabled.equalsIgnoreCase("true")) {
				Intent intent = new Intent(this, OAuthActivation.class);
				startActivity(intent);
			}
			else {
				Intent intent = new Intent(this, Activation.class);
				startActivity(intent);
			}
		}
		else if (!surveyCompleted && Utils.hasBeforeViewSurvey(getApplicationContext())) {
			Intent intent = new Intent(this, Survey.class);
			startActivityForResult(intent, 0);
		}
	    else if (Session.loadedContent.manifest.DistributionType_2.equals("Url")) {
	    	Intent intent;
	    	if (Utils.isMediaFile(Session.loadedContent.manifest.ExternalUrl)) {
	    		intent = new Intent(this, ViewMedia.class);
	    	}
	    	else if( FileSystem.getFileExtension(Session.loadedContent.manifest.ExternalUrl).equalsIgnoreCase("pdf") ){
	    		intent = new Intent(this, ViewPdf.class);
	    	}
	    	else {
	    		intent = new Intent(this, ViewHtml.class);
	    	}
	    	
	    	intent.putExtra("path", Session.loadedContent.manifest.ExternalUrl);
			startActivity(intent);
	    }
		else if (skipLandingCheck()) {
			// skip the landing page and view the startup file directly
			PublishedNode startupFile = Session.loadedContent.publish.PublishedNodes.getByFullPath(Session.loadedContent.publish.StartupFile);
			
			// A startup file with no cipher mode is treated as CBC, so Session.encryptionType is
			// set before the viewer opens.
			if (startupFile.CipherMode == null) {
				Session.encryptionType = "CBC";
			}
			else {
				Session.encryptionType = startupFile.CipherMode;
			}
			
			Intent intent = null;
			if (Utils.isMediaFile(startupFile)) {
				intent = new Intent(this, ViewMedia.class);
				// The media viewer receives a one-item list that holds only the startup file,
				// starting at index 0.
				ArrayList<String> contentNames = new ArrayList<String>();
				contentNames.add(startupFile.Name);
				
				intent.putExtra("contentPosition", 0);
				intent.putExtra("contentNames", contentNames);
				intent.putExtra("autoBookmarks", true);
			}
			else if( FileSystem.getFileExtension(Session.loadedContent.publish.StartupFile).equalsIgnoreCase("pdf") ){
				if (Session.appInfo.ClientPreferences.AndroidAllowPDF.equalsIgnoreCase("true")) {
					intent = new Intent(this, ViewPdf.class);
				}
				else {
		   			AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		   			alt_bld.setMessage("Viewing PDFs is currently unavailable!")
		   					  .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		   					    public void onClick(DialogInterface dialog, int id) {
		   					         if (finish) {
		   					        	 LaunchActivity.this.finish();
		   					         }
		   					    }
		   					  });
		   			
		   			AlertDialog alert = alt_bld.create();
		   			alert.setTitle("");
		   			alert.show();
		   			
		   			// intent stays null on this path, so this flag skips both the extra/start
		   			// block and the immediate finish below.
		   			launchIntent = false;
				}
			}
			else {
				intent = new Intent(this, ViewHtml.class);
			}
			
			if (launchIntent) {
				intent.putExtra("path", startupFile.getFullPath());
				startActivity(intent);
			}
		}
		else {
			Intent intent = new Intent(this, Landing.class);
			startActivity(intent);
		}
		
		if (finish && launchIntent) {
			finish();
		}
	}
}
