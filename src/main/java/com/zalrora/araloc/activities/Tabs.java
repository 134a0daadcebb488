package com.zalrora.araloc.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.data.AccountRow;
import com.zalrora.araloc.data.DatabaseHelper;
import com.zalrora.araloc.objects.ClientPreferences;
import com.zalrora.araloc.support.Utils;
import com.zalrora.araloc.tabs.ScrollableTabActivity;

import java.util.List;

/**
 * This class is the parent activity that contains the other activities as tabs.
 * The constructing of the tabs is done dynamically using the values from the
 * client preferences. 
 */
public class Tabs extends ScrollableTabActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Change the color of the title bar to the one specified in resources.
		View title = getWindow().findViewById(android.R.id.title);
		if(title != null){
			ViewParent parent = title.getParent();
			if(parent != null && (parent instanceof View)){
				View parentView = (View)parent;
				int color = getResources().getColor(R.color.title_bar);
				if(color != 0)
					parentView.setBackgroundColor(color);
			}
		}
		
		// Get the passed in parameters, if any.  These will be passed on to
		// the content activity.
		Intent intent = getIntent();
		Bundle parameters = intent.getExtras();
		
		// Get the client preferences that configure the various components
		// of the application.
		ClientPreferences cp = Session.appInfo.ClientPreferences;
		Intent iContent = new Intent(this, Content.class);
		// Launch extras go only to the content tab, and only when chainDown is not set.
		if(parameters != null){
			if(!Session.chainDown){
				iContent.putExtras(parameters);
			}
		}
		
		// Tab images are looked up as drawable resources by name, so any file extension in the
		// preference is dropped first.
		int imageID = getResources().getIdentifier(stripImgExt(cp.TabImageMyContent), "drawable", getPackageName());
		addTab(cp.TabTitleMyContent, imageID, 0, 3, iContent);
		
		// Show the library only if it is enabled in the client preferences.
		if(Session.appInfo.ClientPreferences.EnableLibrary.equalsIgnoreCase("true")){
			Intent iLibrary = new Intent(this, Library.class);
			imageID = getResources().getIdentifier(stripImgExt(cp.TabImageLibrary), "drawable", getPackageName());
			addTab(cp.TabTitleLibrary, imageID, 0, 3, iLibrary);
		}
		
		if(Session.appInfo.ClientPreferences.EnableCatalog.equalsIgnoreCase("true")){
			Intent iCatalog = new Intent(this, Categories.class);
			imageID = getResources().getIdentifier(stripImgExt(cp.TabImageCatalog), "drawable", getPackageName());
			addTab(cp.TabTitleCatalog, imageID, 0, 3, iCatalog);
		}
		
		if(Session.appInfo.ClientPreferences.EnableRSS.equalsIgnoreCase("true")){
			Intent iRss = new Intent(this, Rss.class);
			addTab(cp.TabTitleRSS, R.drawable.tab_rss, 0, 3, iRss);
		}

		// The tab chosen by Splash, or 0 when no tabIndex was passed.
		commit(getIntent().getIntExtra("tabIndex", 0));

		// if we have no content and no accounts, launch the accounts page so the user can log in
		if(Session.appInfo.ClientPreferences.EnableLibrary.equalsIgnoreCase("true") &&
				((parameters == null) || (!parameters.containsKey("filter") && !parameters.containsKey("authToken")  && !parameters.containsKey("downloadPackage")))){
			DatabaseHelper dh = new DatabaseHelper(this.getApplicationContext());
			List<AccountRow> accounts = dh.accounts.getAll();
			boolean hasContent = dh.content.hasContent();
			
			dh.close();
			
			if(accounts.isEmpty() && !hasContent){
				Intent accountsIntent = new Intent(getApplicationContext(), Accounts.class);
				if(!Utils.isNullOrEmpty(Session.appInfo.ClientPreferences.WelcomeLinkAndroid)){
					// chainHelp is passed as the string "true" only when a welcome link is set.
					accountsIntent.putExtra("chainHelp", "true");
				}
				startActivity(accountsIntent);
			}
		}
	}
	
	private String stripImgExt(String tabImage)
	{
		// Only the last extension is removed, so "a.b.png" becomes "a.b".
		String imageWithoutExt = tabImage;
		if(tabImage.contains(".")){
			imageWithoutExt = tabImage.substring(0, tabImage.lastIndexOf('.'));
		}
		return imageWithoutExt;
	}
	 
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.tab_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu selections and key presses are forwarded to the activity in the current tab.
		return getLocalActivityManager().getCurrentActivity().onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  { 
	    return getCurrentActivity().onKeyDown(keyCode, event);
	}
}
