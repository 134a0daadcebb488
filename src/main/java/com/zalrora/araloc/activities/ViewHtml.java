/*
 * Displays published HTML content in a WebView, serving local files through an embedded web server
 * that starts when the activity is created and stops when it is destroyed. onCreate sets up the
 * browser and its clients, which answer HTTP auth requests, send media links to ViewMedia and, on
 * pre-Honeycomb devices, move the page's video view into a separate frame. The intent's path is
 * loaded either directly as a URL or as the node's relative URL on the local server, and an
 * optional bookmarked scroll fraction and scale restore the view. The menu passes the current
 * path, scroll fraction and scale to Bookmarks, or the path and title to Notes.
 */
package com.zalrora.araloc.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.WebServer;
import com.zalrora.araloc.objects.PublishedNode;
import com.zalrora.araloc.support.Utils;

import java.lang.reflect.Method;

@SuppressLint("SetJavaScriptEnabled")
public class ViewHtml extends ViewActivity {
    private WebView webBrowser;
    private Thread serverThread;
    private WebServer server;
    /**
     * Set by page script through the JavaScript bridge and cleared on every touch down;
     * shouldOverrideUrlLoading strips it back to a published path to find the cipher mode of a
     * media link.
     */
    private String src;
    private String path;
    /**
     * Bookmarked scroll position as a fraction of content height; zero means nothing to restore,
     * and it is reset to zero after the first restore.
     */
    private double y;
    /**
     * Shown as the window title once progress reaches 100; it is the node name for local content
     * and "Done" for direct URLs.
     */
    private String title;
    /**
     * The video and frame fields are only filled on pre-Honeycomb devices, while a page video is
     * shown in videoFrame; a non-null video makes onKeyDown consume every key.
     */
    private VideoView video;
    private FrameLayout videoFrame;
    private FrameLayout oldFrame;
    private WebChromeClient chromeClient;
    private WebChromeClient.CustomViewCallback videoCallback;
    private JSInterface jsInterface = new JSInterface();
    private class JSInterface {
        @JavascriptInterface
        public void setSrc(String newSrc) {
            ViewHtml.this.src = newSrc;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full screen mode.  Must be set before super.onCreate()
        if (Session.appInfo.ClientPreferences.AndroidHTMLShowBars.equalsIgnoreCase("false")) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The progress feature is always requested, but onProgressChanged only updates it when the
        // bars are shown.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        // When Session.chainDown is true, no layout, browser or server is created, so onPause,
        // onDestroy and stopServer have to tolerate null fields.
        if (!Session.chainDown) {
            setContentView(R.layout.view_html);
            setTitle("Loading...");

            // startServer blocks until the server runs, so server.authority() is usable for
            // loadPath and the auth handler below.
            startServer();

            webBrowser = (WebView) findViewById(R.id.webBrowser);
            videoFrame = (FrameLayout) findViewById(R.id.flVideoFrame);

            webBrowser.getSettings().setJavaScriptEnabled(true);
            webBrowser.getSettings().setPluginState(WebSettings.PluginState.ON);
            webBrowser.getSettings().setBuiltInZoomControls(true);
            webBrowser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webBrowser.getSettings().setDomStorageEnabled(true);

            // Full screen mode.  Zoom to fit the saved window size (1024x768 by default).
            if (Session.appInfo.ClientPreferences.AndroidHTMLShowBars.equalsIgnoreCase("false")) {
                WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
                Display d = w.getDefaultDisplay();

                int dispHeight = d.getHeight();
                int dispWidth = d.getWidth();
                int savedHeight = Session.loadedContent.manifest.WindowHeight == 0 ? 768 : Session.loadedContent.manifest.WindowHeight;
                int savedWidth = Session.loadedContent.manifest.WindowWidth == 0 ? 1024 : Session.loadedContent.manifest.WindowWidth;

                // Example with an 800x480 display and the default 1024x768: scale = 480/768 =
                // 0.625, margin = (800 - 640)/2 = 80, and the initial scale becomes 62 because
                // intValue truncates 62.5.
                Double scale = (double)dispHeight / (double)savedHeight;
                int margin = (int)(dispWidth - (savedWidth * scale)) / 2;

                scale = scale * 100.0;

                webBrowser.getSettings().setSupportZoom(true);
                webBrowser.setInitialScale(scale.intValue());

                // A display narrower than the scaled page width gives a negative margin, and the
                // page is then left unshifted.
                if (margin > 0) {
                    ((RelativeLayout.LayoutParams)webBrowser.getLayoutParams()).setMargins(margin, 0, 0, 0);
                }
            }

            // The app targets SDK 10, so page script can reach the object's class through
            // reflection on any WebView older than 4.4's
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webBrowser.addJavascriptInterface(jsInterface, "jsInterface");
            }
            webBrowser.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest (WebView view, HttpAuthHandler handler, String host, String realm) {
                    // Requests from the local server get its generated credentials; external hosts
                    // get the manifest credentials only for a Url distribution whose host matches
                    // ExternalUrl.
                    if (host.indexOf("localhost") > -1) {
                        handler.proceed(server.userName, server.userPassword);
                    }
                    else if (Session.loadedContent.manifest.DistributionType_2.equals("Url") && Session.loadedContent.manifest.ExternalUrlUsername != null && Session.loadedContent.manifest.ExternalUrlPassword != null
                            && host.equalsIgnoreCase(Uri.parse(Session.loadedContent.manifest.ExternalUrl).getHost())) {
                        handler.proceed(Session.loadedContent.manifest.ExternalUrlUsername, Session.loadedContent.manifest.ExternalUrlPassword);
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Force showing video
                    if (Utils.isMediaFile(url)) {
                        // Turns the page URL back into a published path by removing the server
                        // authority and switching separators to backslashes, so the node's
                        // CipherMode is in Session before startVideo reads it.
                        PublishedNode node = Session.loadedContent.publish.PublishedNodes.getByFullPath(src.replace(server.authority(), "").replace(Utils.getPathSeparator(), "\\"));
                        Session.encryptionType = node.CipherMode;

                        startVideo(url);
                        // Returning true stops the WebView from loading rtsp links itself after
                        // the reload; other media URLs return false and are also loaded by the
                        // WebView.
                        if (url.toLowerCase().startsWith("rtsp://")) {
                            webBrowser.reload();

                            return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                }

                @Override
                public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });

            // At this point, we have to use the instance variable to avoid a
            // "Cannot refer none-final variable inside an inner class" error
            final ViewHtml html = this;
            chromeClient = new WebChromeClient() {
                @SuppressWarnings("deprecation")
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    if (!Session.appInfo.ClientPreferences.AndroidHTMLShowBars.equalsIgnoreCase("false")) {
                        html.setTitle("Loading...");
                        // Window progress runs from 0 to 10000, so the WebView's 0 to 100 is
                        // multiplied by 100.
                        html.setProgress(progress * 100);
                        if (progress == 100) {
                            html.setTitle(title);
                        }
                    }
                }

                @Override
                public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);

                    // On older devices the focused VideoView is moved out of the page's frame into
                    // videoFrame and played there with the browser hidden; other views are left to
                    // the superclass.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && view instanceof FrameLayout) {
                        oldFrame = (FrameLayout)view;
                        if (oldFrame.getFocusedChild() instanceof VideoView) {
                            video = (VideoView)oldFrame.getFocusedChild();
                            oldFrame.removeView(video);
                            videoCallback = callback;
                            videoFrame.addView(video);
                            video.seekTo(0);
                            webBrowser.setVisibility(View.GONE);
                            videoFrame.setVisibility(View.VISIBLE);

                            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    onHideCustomView();
                                }
                            });
                            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    try {
                                        onHideCustomView();
                                    } catch (Exception e) {
                                        Log.e("VideoView onHideCustomViewError:", "-1000");
                                    }

                                    Log.e(what + "", extra + "");

                                    // Returning true marks the error as handled, so the completion
                                    // listener is not called as well.
                                    return true;
                                }
                            });
                            video.start();
                        }
                    }
                }

                @Override
                public void onHideCustomView() {
                    // The video is removed from videoFrame before being added back to oldFrame,
                    // because a view can only have one parent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        if (video.isPlaying()) {
                            video.stopPlayback();
                        }
                        webBrowser.setVisibility(View.VISIBLE);
                        videoFrame.setVisibility(View.GONE);
                        videoFrame.removeView(video);
                        oldFrame.addView(video);
                        video = null;
                    }
                    super.onHideCustomView();

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // The callback is told the view is hidden only after the video is back in
                        // its original frame; the page is reloaded only when the
                        // AndroidHTMLVideoReload preference is "true".
                        if (videoCallback != null) {
                            videoCallback.onCustomViewHidden();
                        }

                        if (Session.appInfo.ClientPreferences.AndroidHTMLVideoReload.equalsIgnoreCase("true")) {
                            webBrowser.reload();
                        }
                    }
                }
            };
            webBrowser.setWebChromeClient(chromeClient);

            // Restore the bookmarked scroll position once the page is drawn
            webBrowser.setPictureListener(new WebView.PictureListener() {
                @Override
                public void onNewPicture(WebView view, Picture picture) {
                    // The restore waits for a drawn picture because scrollTo multiplies the
                    // fraction by the content height of the loaded page.
                    if (y != 0) {
                        scrollTo(String.valueOf(y));
                        // only the first drawing goes to the bookmark
                        y = 0;
                    }
                }
            });
            webBrowser.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Each new touch clears src, so a media link opened afterwards only
                            // sees a value that page script set after that touch.
                            src = null;
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }

                    // Returning false leaves the touch to the WebView's own handling; the listener
                    // only adds focus.
                    return false;
                }
            });

            // Check for bookmark in params
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            // The path extra is required; y and scale are optional and come from a bookmark.
            path = b.getString("path");

            if (b.containsKey("y")) {
                y = b.getDouble("y");
            }

            if (b.containsKey("scale")) {
                // The bookmarked scale is a factor, e.g. 1.5 becomes 150, and replaces any
                // full-screen scale set above.
                webBrowser.setInitialScale((int)Math.round(b.getDouble("scale") * 100));
            }

            webBrowser.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // Consuming every long click keeps the WebView's own long-press handling from
                    // running.
                    return true;
                }
            });

            loadPath(path);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume;

        // While a video is set, every key is consumed; a playing video is also stopped and handed
        // back to the page.
        if (video != null) {
            if (video.isPlaying()) {
                video.stopPlayback();
                chromeClient.onHideCustomView();
            }
            consume = true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && webBrowser.canGoBack()) {
            webBrowser.goBack();
            consume = true;
        } else {
            consume = super.onKeyDown(keyCode, event);
        }

        return consume;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // WebView.onPause is reached by reflection; callHiddenWebViewMethod ignores any failure.
        callHiddenWebViewMethod("onPause");

        // Clear the clipboard when leaving the content
        ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        // Setting empty text replaces whatever was copied from the content.
        clipboard.setText("");
    }

    @Override
    protected void onResume() {
        super.onResume();
 
        callHiddenWebViewMethod("onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The server is stopped before the WebView is destroyed.
        stopServer();

        callHiddenWebViewMethod("destroy");
    }

    private void loadPath(String loadPath) {
        String url;

        // URLs load directly; file paths are served through the local server
        if (loadPath.startsWith("http://") || loadPath.startsWith("https://")) {
            webBrowser.loadUrl(loadPath);

            title = "Done";
        }
        else {
            // Encrypted content handling
            PublishedNode node = Session.loadedContent.publish.PublishedNodes.getByFullPath(loadPath);

            // The node's cipher mode is stored in Session before the page is requested from the
            // local server.
            Session.encryptionType = node.CipherMode;

            url = node.getRelativeUrl();
            title = node.Name;
            webBrowser.loadUrl(server.authority() + url);
        }
    }

    private void scrollTo(String y) {
        // Converts a fraction back to pixels, e.g. 0.25 with a content height of 4000 scrolls to
        // 1000.
        int position = (int)Math.round(Double.parseDouble(y) * webBrowser.getContentHeight());

        webBrowser.scrollTo(0, position);
    }

    private void startServer() {
        try {
            server = new WebServer();
        }
        catch (Exception tr) {
            // TODO: Test for server connection errors
        }

        // If the constructor threw, server is still null here.
        serverThread = new Thread(server);
        serverThread.start();
        // Polls isRunning every 100 ms and returns only once it is true; interruptions are ignored
        // and there is no timeout.
        while (!server.isRunning) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {
                // OK to catch: Glorified sleep()
            }
        }
    }

    private void stopServer() {
        try {
            // server is null when the activity never started it, for example when
            // Session.chainDown was true.
            server.stop();
        }
        catch (NullPointerException ex) {
            // OK to catch: Controlled Shutdown
        }

        try {
            serverThread.interrupt();
        }
        catch (Exception ex) {
            // OK to catch: Controlled Shutdown
        }
    }

    private void startVideo(String path) {
        Intent intent = new Intent(this, ViewMedia.class);

        // Don't double prepend server.authority() for local server
        if (path.indexOf("://") > -1 && path.indexOf(server.authority()) == -1) {
            intent.putExtra("path", path);
        }
        else {
            if (Session.encryptionType.equalsIgnoreCase("CBC")) {
                intent.putExtra("path", path.replace(server.authority(), "").replace("/", "\\"));
            }
            else {
                intent.putExtra("path", path);
            }
        }

        // Pass the content ID along
        if (this.getIntent().getStringExtra("contentID") != null) {
            intent.putExtra("contentID", this.getIntent().getStringExtra("contentID"));
        }

        startActivity(intent);
    }

    private void callHiddenWebViewMethod(String name){
        if(webBrowser != null){
            try{
                // getMethod only finds public methods with no parameters, so name must be such a
                // method of WebView.
                Method method = WebView.class.getMethod(name);
                method.invoke(webBrowser);
            }
            catch(Exception tr){
                // OK to catch: Just no official public API for onPause() and onResume()
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itemBookmarks:
                // Stored as a fraction of content height, e.g. scrollY 500 over height 2000 gives
                // 0.25, which scrollTo multiplies back when the bookmark is opened.
                double y = (double)webBrowser.getScrollY() / (double)webBrowser.getContentHeight();
                Intent i = new Intent(this, Bookmarks.class);

                i.putExtra("path", path);
                i.putExtra("y", y);
                // getScale returns a factor, which onCreate multiplies by 100 for setInitialScale.
                i.putExtra("scale", (double)webBrowser.getScale());
                startActivity(i);
                break;
            case R.id.itemNotes:
                Intent intent = new Intent(this, Notes.class);

                // Don't set the manual title for URLs
                if (!Session.loadedContent.manifest.DistributionType_2.equals("Url")) {
                    intent.putExtra("title", title);
                }

                intent.putExtra("path", path);
                startActivity(intent);
                break;
        }

        // The superclass is called even for handled items, so its own menu handling still runs.
        return super.onOptionsItemSelected(item);
    }
}
