package com.zalrora.araloc.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ViewerApplication;
import com.zalrora.araloc.support.Utils;

/**
 * This class displays the splash screen and starts an error handling process in 
 * the background.  If any error was generated the activity finishes, otherwise
 * the tabs activity is launched.
 */
public class Splash extends AralocActivity {
	
	Activity activity = this;
	private ImageView imageView;
	private boolean cancelled;
	private UpdateChecker updater;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		cancelled = false;
		// The handler below waits until appInfo or error is set, so a stale appInfo from an
		// earlier run must be cleared before the checker starts.
		Session.appInfo = null;
		
		// Check for updates.
		updater = new UpdateChecker(getApplicationContext());
		updater.execute();
		
		View view = findViewById(R.id.viewSplash);		
		imageView = (ImageView)findViewById(R.id.ivSplash);
		
		String strech = getResources().getString(R.string.strech_splash);
		
		if(strech.equalsIgnoreCase("true")){
			// Expand splash screen to fill device
			imageView.setAdjustViewBounds(false);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		
		int deviceOrientation = getWindowManager().getDefaultDisplay().getRotation();
        if(deviceOrientation == Surface.ROTATION_90 || deviceOrientation == Surface.ROTATION_270){
            imageView.setImageResource(R.string.splash_horizontal);
        }else{
            imageView.setImageResource(R.string.splash_vertical);
        }
		
		if(view != null){
			int color = getResources().getColor(R.color.splash_background);
			if(color != 0){
				view.setBackgroundColor(color);			
			}
		}

		// We must wait for the UpdateChecker to initialize the singleton
		// Normally we rely on the splash screen for that wait
		splashHandler.sendMessageDelayed(new Message(), 2000);
	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE){
            imageView.setImageResource(R.string.splash_horizontal);
		} else {
            imageView.setImageResource(R.string.splash_vertical);   	
        }
	}
	
	private Handler splashHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (waitForUpdate()) return;
			
			// cancelled is checked here and again before startActivity because the database query
			// in between can outlast a pause.
			if(!cancelled && Session.error == null){ // if no error occurred

				Intent filterIntent = getIntent();
				
				Intent tabsIntent = new Intent(activity, Tabs.class);
				Bundle extras = new Bundle();
				
				// Extras from the launching intent are forwarded as they are; only a launch
				// without extras gets the default tab choice.
				if(filterIntent.getExtras() != null)
					extras = filterIntent.getExtras();
				else{ // not opened from a filter link: open the second tab when there is no content
					DatabaseHelper dh = new DatabaseHelper(activity.getApplicationContext());
					boolean hasContent = dh.content.hasContent();
					if(!hasContent)
						extras.putInt("tabIndex", 1);
					
					dh.close();
				}

				if(!cancelled){
					tabsIntent.putExtras(extras);
					startActivity(tabsIntent);
				}
				
			}
			
			finish();
		}
	};
	
	@Override
	protected void onPause(){
		super.onPause();
		
		// Cancelling the checker and setting cancelled stops both the poll loop and the Tabs
		// launch after the user leaves the splash.
		updater.cancel(true);
		cancelled = true;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Waits, without blocking the main thread, until an error is set or the Session.appInfo is set:
	 * while neither is, the splash message comes again in 50 ms and this returns true. The wait
	 * ends early once onPause sets cancelled.
	 */
	public boolean waitForUpdate(){
		if(!cancelled && Session.appInfo == null && Session.error == null){
			splashHandler.sendMessageDelayed(new Message(), 50);
			return true;
		}
		return false;
	}
	
	/**
	 * This class checks the viewer's version against the server to see if
	 * the user is required to update to view content.
	 */
	private class UpdateChecker extends AsyncTask<String, Void, Void>{
		
		Context context;
		
		/**
		 * @param c A context to get the application information and the version name.
		 */
		public UpdateChecker(Context c){
			context = c;
		}
		
		@Override
		protected Void doInBackground(String... params) {
			ViewerApplication info = ViewerApplication.get(context);
			String errorMessage;
			
			if (info == null) {
				errorMessage = "Could not retrieve application version information.";
				errorHandler.sendMessage(Utils.getMessage(errorMessage));
				// error is set after the toast message is posted; either appInfo or error ends the
				// wait in waitForUpdate.
				Session.error = errorMessage;
			} else {
				try{
					String clientVersionStr = Utils.getVersionName(context);
					// Versions are compared as decimal numbers, so "1.10" reads as 1.1 and is
					// lower than "1.9"; a parse failure is ignored and lets the user through.
					double clientVersion = Double.parseDouble(clientVersionStr);
					double requiredClientVersion = Double.parseDouble(info.RequiredVersion);

					int compareResult = Double.compare(clientVersion, requiredClientVersion);
					if(compareResult < 0){
						errorMessage = "A newer version of this program is required to view content.";
						errorHandler.sendMessage(Utils.getMessage(errorMessage));
						Session.error = errorMessage;
					}
				}catch(Exception e){}
				// set last: a set appInfo ends the splash's wait, so a refusal must come first
				Session.appInfo = info;
			}			
			
			return null;			
		}
	}
	
	private Handler errorHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			Toast.makeText(Splash.this, Utils.getString(msg), Toast.LENGTH_LONG).show();
			finish();
		}
	};	
}
