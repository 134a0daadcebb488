/*
 * Runs an OAuth sign-in in an embedded WebView and hands the resulting token to
 * TokenActivationAsyncTask. The browser starts at the server's authorize page with the manifest's
 * client id. Every page start is checked for the server's end URL, where either a tokenid or an
 * error is read from the query string. Errors are shown in a popup whose OK acts like the back
 * key, so the user returns through the browser history or leaves the activity.
 */
package com.zalrora.araloc.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.async.TokenActivationAsyncTask;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.support.Utils;

import java.net.URLDecoder;

public class OAuthActivation extends LaunchActivity {
	private WebView browser;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		final OAuthActivation activation = this;
		super.onCreate(savedInstanceState);

		if (!Session.chainDown) {
			setContentView(R.layout.oauth_activation);
			
			browser = (WebView) findViewById(R.id.wvBrowser);
			browser.getSettings().setJavaScriptEnabled(true);
			browser.getSettings().setBuiltInZoomControls(true);
			browser.getSettings().setDomStorageEnabled(true);
	
			CookieManager cookieManager = CookieManager.getInstance();
			// Clearing all cookies means the sign-in page starts without any earlier session.
			cookieManager.removeAllCookie();
	
			browser.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					activation.setTitle("Loading...");
					// WebView progress runs from 0 to 100, while the window progress bar uses 0 to
					// 10000, hence the factor of 100; at 100 the title switches back from Loading.
					activation.setProgress(progress * 100);
					if (progress == 100) {
						activation.setTitle("OAuth Activation");
					}
				}
			});
			
			final String oauthAuthorizeUrl = Session.loadedContent.manifest.ServerUrl + "public/oauth/authorize";
			final String oauthEndUrl = Session.loadedContent.manifest.ServerUrl + "public/oauth/end";
			
			browser.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)	{
					if (url.contains(oauthEndUrl)) {
						if (url.contains("?tokenid")) {
							// Adding 9 skips the nine characters of "?tokenid=", so
							// ".../end?tokenid=abc" gives the token "abc".
							String token = url.substring(url.indexOf("?tokenid") + 9);
							TokenActivationAsyncTask tat = new TokenActivationAsyncTask(OAuthActivation.this, token, null);
							tat.execute();
						}
						else {
							DialogInterface.OnClickListener popup = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Pressing OK replays a back key press through onKeyDown,
									// which steps back in the browser or falls through to the
									// default back handling.
									onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
								}
							};	
							if (url.contains("?error")) {
								// Adding 7 skips "?error=", and the text is URL-decoded; if
								// decoding throws, the raw text is shown.
								String errorMessage = url.substring(url.indexOf("?error") + 7);
								try {
									errorMessage = URLDecoder.decode(errorMessage, "UTF-8");
								}
								catch (Exception ex) {}
								
								Utils.popUpMessage(OAuthActivation.this, errorMessage, popup);
							}
							else {
								Utils.popUpMessage(OAuthActivation.this, "Unspecified error.", popup);
							}
						}
					}
				}
	
				public void onReceivedSslError(WebView view,	SslErrorHandler handler, SslError error) {
					// On any SSL certificate error the load is cancelled, so the page is not
					// shown.
					handler.cancel();
				}
			});
			
			String startPageUrl = oauthAuthorizeUrl;
			startPageUrl += "?clientid=" + Session.loadedContent.manifest.ClientID;
			browser.loadUrl(startPageUrl);	
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) {
			browser.goBack();
			handled = true;
		}
		else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
