/*
 * Shows the page at the url extra in a WebView, with load progress in the title bar. Links that
 * match the app's own URL prefix or end in .impx or .araloc are handed to another activity through
 * an ACTION_VIEW intent, not loaded here. A page whose URL ends in /end closes the screen, and
 * Back walks the WebView history before leaving.
 */
package com.zalrora.araloc.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;

public class BrowseActivity extends AralocActivity {
	private String urlPrefix;
	private WebView wvBrowser;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view is set, so this comes first.
		requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        if(!Session.chainDown) {
        	setContentView(R.layout.browse);
		
			setTitle("Loading...");
			wvBrowser = (WebView)findViewById(R.id.wvBrowser);
			
			wvBrowser.getSettings().setJavaScriptEnabled(true);
			wvBrowser.getSettings().setBuiltInZoomControls(true);
			
			urlPrefix = getString(R.string.url_prefix);
			
			Intent intent = getIntent();
	    	final Bundle data = intent.getExtras();
	    	
	    	final BrowseActivity activity = this;
	
	    	wvBrowser.setWebChromeClient(new WebChromeClient() {
	    		public void onProgressChanged(WebView view, int progress) {   
	    			activity.setTitle("Loading...");
	    			// The window progress range is 0 to 10000, so a WebView value of 50 becomes
	    			// 5000.
	    			activity.setProgress(progress * 100);
	    			
	    			if(progress == 100) {
	    				// When the title extra is null or empty, the page's own title is shown
	    				// instead.
	    				String title = data.getString("title");
	    				
	    				if(title == null || title.isEmpty()) {
	    					activity.setTitle(view.getTitle());
	    				} else {
	    					activity.setTitle(data.getString("title"));
	    				}
	    			}
	    		}
	    	});
	    	
	    	wvBrowser.setWebViewClient( new WebViewClient() {
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			// Returning true stops the WebView loading a URL that was handed off; false
	    			// lets it load here.
	    			return processUrlForIntent(view, url, false);
	    		}
	    		
	    		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    			handler.cancel(); // Refuse pages whose certificate fails validation
	    		}
	    		
	    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    			if(url.endsWith("/end")) {
	    				finish();
	    			}
	    		}
	    	});
	    	
	    	String url = data.getString("url");
	    	// A handed-off startup URL has already finished this activity, so it is loaded only
	    	// when it was not handed off.
	    	if(!processUrlForIntent(wvBrowser, url, true)) {
	    		wvBrowser.loadUrl(url); 
	    	}
        }
    } 
    
    private boolean processUrlForIntent(WebView view, String url, boolean isStartupUrl) {
    	boolean isAraloc = false;
    	
    	if(url.startsWith(urlPrefix) || url.endsWith(".impx") || url.endsWith(".araloc")) {
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		view.getContext().startActivity(intent);
    		isAraloc = true;
    		if(isStartupUrl) {
    			finish();
    		}
    	}
    	return isAraloc;
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
        // Acts only on the first Back event, not on auto-repeats while the key is held.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
        	if(wvBrowser.canGoBack()) {
        		wvBrowser.goBack();
        		result = true;
        	} else {
        		result = super.onKeyDown(keyCode, event);
        	}
        } else {
        	result = super.onKeyDown(keyCode, event); 
        }      
        return result;
    }
}
