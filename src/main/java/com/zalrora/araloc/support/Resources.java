/*
 * Loads the user agreement text from a raw resource named by a string resource, using eula_araloc
 * when that string is empty. The text is read as UTF-8 line by line, with a newline added after
 * each line.
 */
package com.zalrora.araloc.support;

import android.content.Context;

import com.cisco.tklviewer.araloc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Resources {
	
	public static String getUserAgreementText(Context context)
	{
		InputStream inputStream = null;
		StringBuilder buf = new StringBuilder();
		
	    try 
	    {
	    	String rawResourceName = context.getString(R.string.user_agreement);
	    	if(rawResourceName == null || rawResourceName.equals(""))
	    		rawResourceName = "eula_araloc";
	    	
	    	// The name is looked up at run time; an unknown name gives 0, which makes
	    	// openRawResource throw.
	    	int resourceId = context.getResources().getIdentifier(
	                 context.getPackageName() + ":raw/" + rawResourceName, null, null);
	    	
	        inputStream = context.getResources().openRawResource(resourceId);
	         BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
	         String str;
	         while ((str = in.readLine()) != null) {
	             buf.append(str).append("\n");
	         }	        
	    } catch (Exception e) {
	      
	    } finally {
	         
	        if (inputStream != null) {
	            try {
	                inputStream.close();
	            } catch (Exception e) {
	            	
	            }
	        }
	    }
	    
	    // After a read failure this returns whatever lines were read, possibly an empty string.
	    return buf.toString();
	}
}
