/*
 * Shows the survey page in a web view, with the window title and progress bar tracking page
 * loading. The URL is the manifest's SurveyUrl with the license's user ID appended as a userID
 * parameter, so Session.loadedContent must be set first. If Utils.hasBeforeViewSurvey holds,
 * reaching a URL ending in "/end", or pressing back at the first page of an optional survey, sets
 * the inherited surveyCompleted flag and calls launchContent(true).
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.support.Utils;

/**
 * This class displays the survey url using a web view. 
 */
public class Survey extends LaunchActivity{
	
	private WebView wvSurvey;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		if(Session.chainDown)
			return;
		
		// Set the content view.
		setContentView(R.layout.survey);
		
		// Set the title.
		setTitle("Loading...");
		
		// Get a reference to the web view.
		wvSurvey = (WebView)findViewById(R.id.wvSurvey);
		
		// Enable Javascript.
		wvSurvey.getSettings().setJavaScriptEnabled(true);
		wvSurvey.getSettings().setBuiltInZoomControls(true);
		
		final Activity survey = this;
		
		// Show page loading.
		wvSurvey.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress){
				survey.setTitle("Loading...");
				// WebView progress runs from 0 to 100, while the window progress bar runs from 0
				// to 10000, so 50 percent becomes 5000.
				survey.setProgress(progress*100);
				if(progress == 100)
					survey.setTitle("Survey");
			}
		});
		
		wvSurvey.setWebViewClient(new WebViewClient(){
			public void onPageStarted(WebView view, String url, Bitmap favicon){
				// Checked when a page starts loading, so the screen reacts as soon as the end page
				// is requested. A URL such as .../survey/end matches. The activity finishes
				// whether or not a before-view survey was pending.
				if(url.endsWith("/end")){
					if(Utils.hasBeforeViewSurvey(survey.getApplicationContext())){
						surveyCompleted = true;
						launchContent(true);
					}
					finish();
				}
			}
		});
		
		// Load the URL provided by the server. 
		wvSurvey.loadUrl(Session.loadedContent.manifest.SurveyUrl + "&userID=" + Session.loadedContent.license.UserID);
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)  { 
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	if (wvSurvey.canGoBack()){
	    		wvSurvey.goBack();
	    		return true;
	    	}
	    	else{
	    		// At the first page, an optional survey with a pending before-view survey counts
	    		// as done. A required survey is not marked done here, but the key still goes to
	    		// the superclass below.
	    		if (!Session.loadedContent.manifest.SurveyRequired && Utils.hasBeforeViewSurvey(getApplicationContext())){
	    			surveyCompleted = true;
	    			launchContent(true);
	    		}
	    	}
	    }
	    // Non-back keys, and back with no page history, reach the superclass handling.
	    return super.onKeyDown(keyCode, event);
	}
	
}
