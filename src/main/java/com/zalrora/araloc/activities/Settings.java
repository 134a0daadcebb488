/*
 * Shows a settings menu where tapping the storage row starts the Configuration activity and
 * tapping the accounts row starts the Accounts activity. The accounts label and whether that row
 * shows come from Session.appInfo client preferences, so that session data must already be set
 * when this screen opens.
 */
package com.zalrora.araloc.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;

/**
 * This class allows the user to navigate to other settings classes.
 */
public class Settings extends AralocActivity{
	
	private View storage;
	private View separator;
	private View accounts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Session.chainDown is set, the screen stops after the base setup, with no layout set
		// and no listeners attached.
		if(Session.chainDown)
			return;
		
		// Set the content view.
		setContentView(R.layout.settings);
		
		// Set the title.
		setTitle("Settings");
		
		// Get the layout controls.
		storage = findViewById(R.id.storage);
		separator = findViewById(R.id.separator);
		accounts = findViewById(R.id.accounts);
		
		LinearLayout llogoPath = (LinearLayout) findViewById(R.id.llogoPath);
		Drawable logo_bg_color = getResources().getDrawable(
				R.string.logo_back);
		llogoPath.setBackgroundDrawable(logo_bg_color);
		TextView usertext =(TextView) findViewById(R.id.accountstext);
		usertext.setText(Session.appInfo.ClientPreferences.TabTitleAccounts);
		
		// Kept in a final local so the anonymous listeners below can pass this screen as the
		// Intent's context.
		final Activity settings = this;
		
		// Listen for clicks.
		storage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				Intent intent = new Intent(settings, Configuration.class);
				startActivity(intent);
			}
			
		});
		
		accounts.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v){
				Intent intent = new Intent(settings, Accounts.class);
				startActivity(intent);
			}
			
		});		
		
		// Each view gets its own list selector drawable.
		storage.setBackgroundDrawable(new ListView(this).getSelector());
		accounts.setBackgroundDrawable(new ListView(this).getSelector());
		
		// Any value other than "true" in any letter case, such as "false" or "yes", hides both the
		// accounts row and its separator. The row's click listener stays attached, but the user
		// cannot reach it.
		if (!Session.appInfo.ClientPreferences.EnableAccounts.equalsIgnoreCase("true")) {
			separator.setVisibility(View.GONE);
			accounts.setVisibility(View.GONE);
		}
	}
}
