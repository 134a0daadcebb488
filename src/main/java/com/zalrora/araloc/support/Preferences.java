/*
 * Wraps the app's default SharedPreferences for three settings: the highlighted name taken from
 * Session, a terms-of-use agreement flag, and a local storage allocation in megabytes. Each setter
 * commits synchronously, and each getter supplies a default when its key is absent.
 */
package com.zalrora.araloc.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalrora.araloc.components.Session;

public class Preferences {
	
	public static void saveHighlightInformation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        // Only a non-empty name is written, so clearing Session.highlightName leaves the
        // previously saved value in place.
        if(!Utils.isNullOrEmpty(Session.highlightName)) {
        	
        	editor.putString("highlightName", Session.highlightName);
        }
        editor.commit();
	}
	
	public static String getHighlightInformation(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when nothing was ever saved.
		return prefs.getString("highlightName", "");
	}
	
	public static boolean getHasAgreedTermsOfUse(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to false, so a fresh install reads as not agreed.
		return prefs.getBoolean("hasAgreedTermsOfUse", false);
	}
	
	public static void setHasAgreedTermsOfUse(Context context, boolean hasAgreedTermsOfUse) {
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("hasAgreedTermsOfUse", hasAgreedTermsOfUse);

        editor.commit();
	}
	
	public static int getLocalStorageAllocation(Context context) {
		// -1 marks an unset value, matching the getInt default below.
		int localStorageAlloc = -1;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Find out the total storage capacity.
        double mbSize = Utils.getTotalSizeInMegaBytes(Utils.getSDCardDirectory(context.getApplicationContext()));
        
        if(prefs.contains("localMemoryAllocation"))
        	localStorageAlloc = prefs.getInt("localMemoryAllocation", -1);
        
        //Default to the total capacity when unset, and never exceed it
        if(localStorageAlloc == -1 || localStorageAlloc > mbSize) {
        	
        	// Example: on a 30000.7 MB volume with 50000 stored, the result is 30000, because the
        	// cast drops the fraction.
        	localStorageAlloc = (int)mbSize;
        }
        
        return localStorageAlloc;
	}
	
	public static void setLocalStorageAllocation(Context context, int localStorageAlloc) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // No range check here; getLocalStorageAllocation clamps the value when it is read.
        editor.putInt("localMemoryAllocation", localStorageAlloc);

        //Commit the edits
        editor.commit();
	}
}
