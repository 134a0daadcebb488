/*
 * Entry activity that forwards the incoming intent to the Splash screen and then closes.
 * processIntent copies the extras and adds a flag according to the intent action. The open-package
 * action marks authToken, the download-package action marks downloadPackage, and a VIEW action
 * passes the data string as "filter". Splash is started only if Session.error is still null once
 * the intent is built, and this activity finishes in either case.
 */
package com.zalrora.araloc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.Session;
import com.zalrora.araloc.support.Preferences;
import com.zalrora.araloc.support.Resources;

import java.io.File;

public class Main extends AralocActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Reset here so a leftover error from an earlier launch does not stop processIntent from
    	// starting Splash.
    	Session.error = null;
     
    	boolean displayTOS = false;
    	if (displayTOS && !Preferences.getHasAgreedTermsOfUse(getApplicationContext())) {
    		new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Terms of Use")
            .setMessage(Resources.getUserAgreementText(getApplicationContext()))
            .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Preferences.setHasAgreedTermsOfUse(Main.this.getApplicationContext(), true);
                	processIntent();
                }
            })
            .setNegativeButton("Do Not Agree", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	Main.this.finish();
                }
            }).show();
    	}
    	else {
    		processIntent();
    	}
    }
    
    private void processIntent() {
    	Intent intent = new Intent(this, Splash.class);
    	Intent filter = getIntent();
    	
        // The two custom actions are matched case-insensitively against string resources. Any
        // other action, apart from VIEW, sends Splash an intent with no extras.
        if (filter.getAction().equalsIgnoreCase(getResources().getString(R.string.open_package_intent))) {
    		intent.putExtras(filter.getExtras());
    		intent.putExtra("authToken", true);
    	}
    	else if (filter.getAction().equalsIgnoreCase(getResources().getString(R.string.download_package_intent))) {
    		intent.putExtras(filter.getExtras());
    		intent.putExtra("downloadPackage", true);
    	}
    	else if (filter.getAction().equals(Intent.ACTION_VIEW)) {
    		intent.putExtra("filter", filter.getDataString());
    	}
        
        if (Session.error == null) {
        	startActivity(intent);
        }
        
    	// Finishing here, whether or not Splash started, keeps this routing screen out of the back
    	// stack.
    	finish();
    }
    
	/**
	 * Builds one line per present key, each ending in a newline. A stream extra that is not a File
	 * makes the cast throw, and the catch leaves that line out.
	 */
	private String getCustomIntentDebugString(Bundle data) {
		String ret = "";
		
		if (data.containsKey("contentUrl")) {
			ret += "contentUrl: " + data.getString("contentUrl") + "\n";
		}
		
		if (data.containsKey("token")) {
			ret += "token: " + data.getString("token") + "\n";
		}
		
		if (data.containsKey("contentSize")) {
			ret += "Content size: " + data.getString("contentSize") + "\n";
		}
		
		try {
			File f = (File) data.get(Intent.EXTRA_STREAM);
			if (f != null) {
				ret += "File path: " + f.getAbsolutePath() + "\n";
			}
		}
		catch (Exception ex) {
		}
		
		return ret;		
    }    
}
