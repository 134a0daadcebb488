/*
 * Plays one audio or video item of the loaded content, from a URL, from a package entry, or from a
 * streamed file. onCreate reads the intent extras and any auto-added bookmark. onResume picks the
 * source: a direct URI for http, https and rtsp paths; a local WebServer for non-CBC packages and
 * ECB streams; otherwise the stream is handed through decryptHandler to ContentDecryptor, which
 * writes a private file and plays it. onPause saves an auto bookmark and the position, then tears
 * down playback, the decryption task, the dialogs and the server, so each onResume builds the
 * source again. The fields path, position, zipEntry, contentLength and fileName carry state
 * between these steps.
 */
package com.zalrora.araloc.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.CryptoManager;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.components.WebServer;
import com.zalrora.araloc.data.BookmarkRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ZipEntryWrapper;
import com.zalrora.araloc.support.FileSystem;
import com.zalrora.araloc.support.TempFiles;
import com.zalrora.araloc.support.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ViewMedia extends ViewActivity {
	
	/**
	 * Playback offset in milliseconds, passed to seekTo on each start; it is cast to int there,
	 * and onPause refreshes it from the player.
	 */
	private long position;
	/**
	 * fileName is set by ContentDecryptor on its background thread and read in onPostExecute to
	 * build the path of the decrypted file.
	 */
	private String path, fileName;
	/**
	 * Holds the stream being decrypted; the streaming branch of onResume replaces it, and
	 * ContentDecryptor closes it when it finishes.
	 */
	private ZipEntryWrapper zipEntry = new ZipEntryWrapper();
	/**
	 * Original length read from the stream before decryption; it becomes the maximum of the
	 * progress dialog.
	 */
	private int contentLength;
	private ContentDecryptor contentDecryptor;
	private ProgressDialog loadDialog;
	private OpenDialog openDialog;
	private WebServer server;
	private Thread serverThread;
	private VideoView playerView;
	
	/**
	 * errorOccurred is set by the error listener so that onCompletion finishes instead of
	 * advancing; audioFile controls orientation, controller behaviour and the cover image.
	 */
	boolean errorOccurred = false,
			audioFile = false;
	
	FrameLayout fl = null;
	MediaController mediaController = null;
	Bitmap savedImage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		path = data.getString("path");
		
		// An explicit position extra takes precedence. An auto bookmark is read only on a fresh
		// start and is deleted once read; onPause inserts a new one.
		if (data.containsKey("position")) {
			position = data.getLong("position");
		}
		else if (data.getBoolean("autoBookmarks", false) && savedInstanceState == null) {
			DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
			BookmarkRow bookmark = dh.bookmarks.getAutoAdded(path, Session.loadedContent.manifest.ContentID);
			if (bookmark != null)
				position = bookmark.position;
			dh.bookmarks.deleteAutoAdded(path, Session.loadedContent.manifest.ContentID);
			dh.close();
		}
		
		audioFile = isAudioFile(path);
		
		if (savedInstanceState == null) {
			Session.highlightName = Session.loadedContent.manifest.ContentID + path;
		}
		
		// Video is locked to landscape, while audio follows the device, which is why
		// onConfigurationChanged redraws the image.
		if (!audioFile) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
		// The title is the name at contentPosition in contentNames; without both extras the title
		// bar is removed. requestWindowFeature must run before any content view is set, so it
		// comes before super.onCreate and setContentView.
		if (data.containsKey("contentNames") && data.containsKey("contentPosition")) {
			ArrayList<String> fileNames = data.getStringArrayList("contentNames");
			setTitle(fileNames.get(data.getInt("contentPosition")));
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		super.onCreate(savedInstanceState);
	    
	    // The layout, views, listeners and controller are set up only when Session.chainDown is
	    // false.
	    if (!Session.chainDown) {
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    setContentView(R.layout.view_media);
		    playerView = (VideoView) findViewById(R.id.playerView);
		    fl = (FrameLayout) findViewById(R.id.mediaFrameLayout);
		    initVideoViewListeners();
		    initMediaController(data);
		    if (audioFile)
		    	drawAudioImage();
	    }
	}
	
	// Redraws the audio image when the screen configuration changes
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After rotation the image is scaled again for the new display size. The audio controller,
		// which never times out, is hidden while the decryption dialog exists but is not showing.
		if (audioFile) {
			drawAudioImage();
			fl.getRootView().postInvalidate();
			if (openDialog != null && !openDialog.isShowing())
				mediaController.hide();
		}
	}
	
	private void initVideoViewListeners() {
		// Dismiss the loading dialog and start playback once the media is prepared
	    playerView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (loadDialog != null)
					loadDialog.dismiss();
				mp.start();
			}
		});
	    
	    // Called when the file finishes.
	    // If a video fails, this will still get triggered.
	    // Go to the next file if the current one succeeded,
	    // in all other cases just go back
	    playerView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (errorOccurred) {
					finish();
				} else {
					goToNextVideo(ViewMedia.this);
				}
			}
		});
	    
	    // Remember the error to decide whether to go to the next video or exit on completion
	    playerView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false leaves the error unhandled, so the player still reports
				// completion; the flag is what onCompletion checks.
				errorOccurred = true;
				return false;
			}
		});
	}
	
	private void initMediaController(Bundle data) {
		
		if (audioFile) {
			// Show the controller indefinitely for audio files
			mediaController = new MediaController(this) {
				@Override
				public void show() {
					// A timeout of 0 keeps the controller visible until hide() is called.
					show(0);
				}
			};
		} else {
			mediaController = new MediaController(this);
		}
	    
	    // Previous and next buttons are wired only when a playlist was passed; the first listener
	    // is the next handler and the second the previous one.
	    if (data.containsKey("contentPaths")) {
	    	mediaController.setPrevNextListeners(new View.OnClickListener() {
	    		@Override 
	    		public void onClick(View v) {
	    			goToNextVideo(v.getContext());
	    		}
	    	}, new View.OnClickListener() {
	    		@Override 
	    		public void onClick(View v) {
	    			goToPrevVideo(v.getContext());
	    		}
	    	});
	    }
	    
	    mediaController.setAnchorView(playerView);
	    playerView.setMediaController(mediaController);
	}
	
	/**
	 * Starts a new ViewMedia on the following playlist entry, copying the playlist extras, and
	 * finishes this one. The local position shadows the playback field. At the last index nothing
	 * happens: with contentNum 3 and contentPosition 2, no new activity is started.
	 */
	private void goToNextVideo(Context c) {
		Bundle data = getIntent().getExtras();
        
        if (data.containsKey("contentPaths")) {
        
	        ArrayList<String> paths = data.getStringArrayList("contentPaths");		
			int contentNum = data.getInt("contentNum");
			int position = data.getInt("contentPosition");

	        Intent intent = new Intent(c, ViewMedia.class);
	        
			if (position != contentNum-1) {
				path = paths.get(position+1);
				intent.putExtra("contentPosition", position+1);
				intent.putExtra("contentNum", contentNum);
				intent.putExtra("contentPaths", paths);
				intent.putExtra("contentNames", data.getStringArrayList("contentNames"));
				// Playback is paused before the next activity starts so that the two items do not
				// overlap.
				playerView.pause();
				intent.putExtra("path", path);
				startActivity(intent);
				finish();
			}
        
        }
	}
	
	/**
	 * Mirror of goToNextVideo for the previous entry; at index 0 nothing happens.
	 */
	private void goToPrevVideo(Context c) {
		Bundle data = getIntent().getExtras();
        
        if (data.containsKey("contentPaths")) {
        
	        ArrayList<String> paths = data.getStringArrayList("contentPaths");		
			int contentNum = data.getInt("contentNum");
			int position = data.getInt("contentPosition");

	        Intent intent = new Intent(c, ViewMedia.class);
	        
			if (position != 0) {
				path = paths.get(position-1);
				intent.putExtra("contentPosition", position-1);
				intent.putExtra("contentNum", contentNum);
				intent.putExtra("contentPaths", paths);
				intent.putExtra("contentNames", data.getStringArrayList("contentNames"));
				playerView.pause();
				intent.putExtra("path", path);
				startActivity(intent);
				finish();
			}
        
        }
	}
	
	/**
	 * Loads thumbnail_big.png from the content's folder on external storage, keeps it in
	 * savedImage, scales it to fit the display above the controller while keeping its aspect
	 * ratio, and centres it.
	 */
	private void drawAudioImage() {
		
		if (audioFile) {
			
			fl = (FrameLayout) findViewById(R.id.mediaFrameLayout);
			
			Display display = getWindowManager().getDefaultDisplay();
			int d_height = display.getHeight();
			int d_width = display.getWidth();
			
			int media_height;
			
			// Space is reserved for the controller: a quarter of the height in landscape and an
			// eighth in portrait. Example: 800x480 gives media_height 120.
			if (d_width > d_height) {
				media_height = d_height/4;
			} else {
				media_height = d_height/8;
			}
			
			Bitmap resizedBitmap;
			try {
				if (savedImage == null) {
					String sdCardDirectory = "";
					File sdCard = Utils.getSDCardDirectory(getApplicationContext());
					if (sdCard != null)
						sdCardDirectory = sdCard.getAbsolutePath();
					File thumbnail = new File (sdCardDirectory + Utils.getPathSeparator() + Session.loadedContent.manifest.ContentID + Utils.getPathSeparator() + "thumbnail_big.png");
					if (thumbnail.exists()) {
						Uri imageUri = Uri.parse("file://" + thumbnail.getAbsolutePath());
					    try {
					        savedImage = Images.Media.getBitmap(getContentResolver(), imageUri);
					    } catch (Exception e) {
					        e.printStackTrace();
					    }
					}
				}
				// If no thumbnail was loaded, bitmap is null, getWidth throws, and the catch
				// returns without drawing anything.
				Bitmap bitmap = savedImage;

		        int bmp_width = bitmap.getWidth(),
		                bmp_height = bitmap.getHeight();

		        // Example for 800x480: the box is 780 by 480-130=350, so destRatio is about 2.23.
		        int maxPixelWidth = d_width-20, maxPixelHeight = d_height-(media_height+10);
		        float destRatio = (float)maxPixelWidth / maxPixelHeight;
		        float srcRatio = bmp_width / (float) bmp_height;
		        int width = maxPixelWidth;
		        int height = maxPixelHeight;
		        // Whichever dimension binds is filled. Example: a 400x400 bitmap has srcRatio 1,
		        // which is below 2.23, so width becomes 350/400*400=350 and the image is 350x350.
		        if (srcRatio > destRatio) {
		                height = (int)((float)maxPixelWidth / bmp_width * bmp_height);
		        } else if (srcRatio < destRatio) {
		                width = (int)((float)maxPixelHeight / bmp_height * bmp_width);
		        }
		        resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			} catch (Exception ex) {
				return;
			}
		        
		    Drawable[] layers = new Drawable[2];
		    layers[0] = getResources().getDrawable(R.layout.bg_transparent);
		    layers[1] = new BitmapDrawable(resizedBitmap);

		    LayerDrawable layerDrawable = new LayerDrawable(layers);
		    // Horizontal insets centre the image. The top inset is at least 10 and the bottom at
		    // least media_height, so the image clears the controller. Example: 350x350 on 800x480
		    // gives left and right 225, top max(65,10)=65 and bottom max(65,120)=120.
		    layerDrawable.setLayerInset(1,
		    		(d_width - resizedBitmap.getWidth())/2, Math.max((d_height - resizedBitmap.getHeight())/2, 10),
		        (d_width - resizedBitmap.getWidth())/2, Math.max((d_height - resizedBitmap.getHeight())/2, media_height));

		    // The same layered drawable is applied both as the root background and as the frame
		    // foreground.
		    fl.getRootView().setBackgroundDrawable(layerDrawable);
		    fl.setForeground(layerDrawable);
		}
	}
	
	private boolean isAudioFile(String fileName) {
		boolean isAudio = false;
		String extension = FileSystem.getFileExtension(fileName);
		// Java enum constant names cannot start with a digit, so an extension that begins with one
		// gets a leading underscore before the lookup.
		if (extension.length() > 0 && Character.isDigit(extension.charAt(0)))
			extension = "_" + extension;
		// Only these five types count as audio; every other type falls through as video.
		switch (WebServer.FileType.caseType(extension)) {
			case wav:
			case mid:
			case wma:
			case mp3:
			case m4a: isAudio = true;
						break;
		}
		return isAudio;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
		// Decrypted copies left behind by an earlier run are removed before a new source is
		// opened.
		TempFiles.deleteSynch(getApplicationContext());
		// Network URLs go straight to the VideoView, and a spinner stays up until onPrepared
		// dismisses it. Cancelling the dialog closes the activity.
		if (path.toLowerCase().startsWith("http://") || path.toLowerCase().startsWith("https://") || path.toLowerCase().startsWith("rtsp://")) { // If path is a URL
			loadDialog = new ProgressDialog(this);
			loadDialog.setMessage("Loading...");
			loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			loadDialog.show();
			playerView.setVisibility(View.VISIBLE);
			playerView.setVideoURI(Uri.parse(path));
			playerView.start();
		}
		else { // Otherwise, path is relative to the loaded content
			
			if (Session.loadedContent.manifest.DistributionType_2.equals("Package")) {
				// For CBC packages the entry is opened and its original length read, then the path
				// is posted to decryptHandler, which starts ContentDecryptor.
				if (Session.encryptionType.equalsIgnoreCase("CBC")) {
					zipEntry.inputStream = Utils.openContentNode(getApplicationContext(), path.replace("\\", Utils.getPathSeparator()));
					contentLength = Utils.getOriginalContentLength(zipEntry.inputStream);
					decryptHandler.sendMessage(Utils.getMessage(path));
				} else {
					// startServer blocks until the server reports that it is running, so the URI
					// below points at a live server.
					startServer();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								loadDialog = new ProgressDialog(ViewMedia.this);
								loadDialog.setMessage("Loading package file...");
								loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								loadDialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
								loadDialog.show();
								playerView.setVisibility(View.VISIBLE);
								// URLEncoder produces form encoding, which turns spaces into '+';
								// these are replaced with %20 so the path segment is valid in a
								// URL.
								playerView.setVideoURI(Uri.parse(server.authority() + URLEncoder.encode(path, "UTF-8").replace("+", "%20")));
								playerView.seekTo((int)position);
								playerView.start();
							} catch (Exception e) {
								Utils.logException(e);
							}
						}
					});
				}
			} else if (Session.loadedContent.manifest.DistributionType_2.equals("Streaming")) {
				// ECB streams are also played through the local server, with the manifest's
				// HttpContentPath inserted between the server authority and the encoded path.
				if (Session.encryptionType.equalsIgnoreCase("ECB")) {
					startServer();
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								loadDialog = new ProgressDialog(ViewMedia.this);
								loadDialog.setMessage("Loading stream...");
								loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								loadDialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
								loadDialog.show();
								playerView.setVisibility(View.VISIBLE);
								playerView.setVideoURI(Uri.parse(server.authority() + Session.loadedContent.manifest.HttpContentPath + URLEncoder.encode(path, "UTF-8")));
								playerView.seekTo((int)position);
								playerView.start();
							} catch (Exception e) { 
								// Failed to play
							}
						}
					});
				} else {
					// Other streams are downloaded and decrypted. The HTTP connection opens on a
					// worker thread because Android rejects network access on the main thread, and
					// the result goes back through decryptHandler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								URL contentUrl = new URL(Session.loadedContent.manifest.HttpContentPath + URLEncoder.encode(path, "UTF-8").replace("+", "%20"));
								HttpURLConnection urlConnect = (HttpURLConnection)contentUrl.openConnection();
								urlConnect.setDoInput(true);
								zipEntry = new ZipEntryWrapper(null, urlConnect.getInputStream());
					        	
								contentLength = Utils.getOriginalContentLength(zipEntry.inputStream);
								// decryptHandler was created on the main thread, so
								// ContentDecryptor is created and executed there, as AsyncTask
								// requires.
								decryptHandler.sendMessage(Utils.getMessage(path));
							} catch (Exception ex) {
								showLoadError("Failed to communicate with server!");
							}
						}
					}).start();
				}
			}
		}
		} catch (Exception ex) {
			// Any failure while choosing or opening the source reports an error through
			// showLoadError.
			showLoadError("Failed to open file!");
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		DatabaseHelper dh = new DatabaseHelper(getApplicationContext());
		// The current position is stored as an auto-added bookmark, which onCreate restores when
		// autoBookmarks is set.
		dh.bookmarks.insertAutoAdded(Session.loadedContent.manifest.ContentID, path, playerView.getCurrentPosition());
		dh.close();
		// The position is read before stopPlayback so the next onResume can seek back to it.
		position = playerView.getCurrentPosition();
		playerView.stopPlayback();
		playerView.setVisibility(View.GONE);
		if (contentDecryptor != null) {
			// Cancelling the task means onPostExecute will not run, so a half-written file is
			// never played.
			contentDecryptor.cancel(true);
		}
		if (openDialog != null) {
			openDialog.dismiss();
		}
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
		// onResume starts a new local server
		stopServer();
		// Removes any decrypted copy once playback has stopped.
		TempFiles.deleteSynch(getApplicationContext());
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Bookmarks screen gets the current offset and the playlist extras so it can
            // reopen this item at the same point. contentPosition is always sent and reads as 0
            // when it is absent.
            case R.id.itemBookmarks: long videoPosition = playerView.getCurrentPosition();
										Intent intent = new Intent(ViewMedia.this, Bookmarks.class);
										intent.putExtra("path", path);
										intent.putExtra("position", videoPosition);

								        Bundle data = getIntent().getExtras();
								        if (data.containsKey("contentPaths")) {
								        	intent.putExtra("contentNum", data.getInt("contentNum"));
								    		intent.putExtra("contentPaths", data.getStringArrayList("contentPaths"));
								        }
								        if (data.containsKey("contentNames"))
								        	intent.putExtra("contentNames", data.getStringArrayList("contentNames"));
								        intent.putExtra("contentPosition", data.getInt("contentPosition"));
								        
										startActivity(intent);
										break;
            case R.id.itemNotes: Intent intent2 = new Intent(ViewMedia.this, Notes.class);
            						// A file-name title is added only when the distribution type
            						// is not Url.
            						if (!Session.loadedContent.manifest.DistributionType_2.equals("Url"))
            							intent2.putExtra("title", FileSystem.getFileName(path));
            						intent2.putExtra("path", path);
            						startActivity(intent2);
            						break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Class to decrypt encrypted Files
	private class ContentDecryptor extends AsyncTask<String, Void, Void> {
		
		/**
		 * The cancel listener needs the task itself, but inside the anonymous listener this refers
		 * to the listener, so the reference is kept here.
		 */
		ContentDecryptor task = this;
		boolean hasDecrypted = false;
		
		@Override
		protected void onPreExecute() {
			// The screen stays on during a long decryption. The dialog's maximum is contentLength,
			// so progress values are in the same units, and cancelling both stops the task and
			// closes the activity.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			openDialog = new OpenDialog(ViewMedia.this, false);
			openDialog.setMessage("Loading File...");
			openDialog.setMax(contentLength);
			openDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
					finish();
				}
			});
			openDialog.setCancelButton();
			openDialog.show();
		}
		
		@Override
		protected Void doInBackground(String... params) {

			String relativePath = params[0];
			FileOutputStream output = null;

			// The output is named after the last path segment and written to app-private storage,
			// where onPostExecute looks for it.
			fileName = FileSystem.getFileName(relativePath);
			
			try {
				output = openFileOutput(fileName, Context.MODE_PRIVATE);
				CryptoManager cryptoManager = new CryptoManager(Session.loadedContent.license.EncryptionKey, Session.encryptionType);
		    	// The decryption is counted as a success only if decrypt returns true and the task
		    	// was not cancelled in the meantime. Any exception leaves hasDecrypted false, and
		    	// the finally block still closes both streams.
		    	if (cryptoManager.decrypt(zipEntry.inputStream, output, progressHandler, this) && !isCancelled())
					hasDecrypted = true;
			} catch (Exception e) {
			} finally {
				zipEntry.close();
				if (output != null) {
					try { // Close the OutputStream if it was opened
						output.close();
					} catch (Exception e) { }
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void d) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			openDialog.dismiss();
			// On success the decrypted file is played from the saved position; otherwise the load
			// error is shown.
			if (hasDecrypted) {
				try {
					playerView.setVisibility(View.VISIBLE);
					playerView.setVideoPath(getFilesDir() + Utils.getPathSeparator() + fileName);
					playerView.seekTo((int)position);
					playerView.start();
	    		} catch (Exception ex) { }
			} else {
				showLoadError("Failed to open file!");
			}
		}
	}
	
	// Handler for progress messages
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			openDialog.setProgress(msg.arg1);
		}
	};
	
	// Handler for starting Decryption
	private Handler decryptHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			contentDecryptor = new ContentDecryptor();
			contentDecryptor.execute(Utils.getString(msg));
		}
	};
	
	/**
	 * Runs the WebServer on its own thread and polls isRunning every 100 ms, blocking the caller
	 * until the server is up.
	 */
	private void startServer() {
		try {
			server = new WebServer();
		} catch (Exception e) { }
		serverThread = new Thread(server);
		serverThread.start();
		while (!server.isRunning) {
			try {
				// Wait for server to start
				Thread.sleep(100);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * A NullPointerException is swallowed when no server has been created yet, so this can be
	 * called from onPause and onDestroy whether or not a server was started.
	 */
	private void stopServer() {
		try {
			server.stop();
		} catch (NullPointerException npe) { }
		try {
			serverThread.interrupt();
		} catch (Exception e) { }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// stopServer is called again when the activity is destroyed; onPause has normally stopped
		// the server already.
		stopServer();
	}
}
