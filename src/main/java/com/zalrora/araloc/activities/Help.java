/*
 * Help screen with two rows: the FAQ row opens FAQ with a title and the HelpLinkAndroid URL as
 * extras, and the feedback row opens Feedback. Both rows get list selector backgrounds, and
 * nothing is set up when Session.chainDown is true.
 */
package com.zalrora.araloc.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;

public class Help extends AralocActivity {
	private View faq;
	private View feedback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!Session.chainDown){
			setContentView(R.layout.help);
			setTitle("Help");
			
			faq = findViewById(R.id.faq);
			feedback = findViewById(R.id.feedback);
			 LinearLayout llogoPath = (LinearLayout)findViewById(R.id.llogoPath);
			 Drawable logo_bg_color = getResources().getDrawable(R.string.logo_back);
			llogoPath.setBackgroundDrawable(logo_bg_color);
			
			// Kept as the Context for the intents built inside the click listeners, where this
			// refers to the listener.
			final Help help = this;
			
			faq.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(help, FAQ.class);
					
					intent.putExtra("title", "Frequenty Asked Questions");
					// The FAQ page URL comes from the Android help link in the client preferences.
					intent.putExtra("url", Session.appInfo.ClientPreferences.HelpLinkAndroid);
					
					startActivity(intent);
				}
			});
			
			feedback.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(help, Feedback.class);
					
					startActivity(intent);
				}
			});
			
			// each row gets its own list selector drawable
			faq.setBackgroundDrawable(new ListView(this).getSelector());
			feedback.setBackgroundDrawable(new ListView(this).getSelector());
		}
	}
}
