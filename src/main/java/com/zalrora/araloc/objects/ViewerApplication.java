/*
 * Describes the viewer application as reported by the server and loads it network-first with a
 * cached fallback. When a connection exists, get asks the server and writes any non-null result to
 * appinfo.xml in the app's storage directory. If that gives nothing, it reads the last saved copy.
 * It returns null when there is neither a server result nor a saved file.
 */
package com.zalrora.araloc.objects;

import android.content.Context;

import com.cisco.tklviewer.araloc.R;
import com.zalrora.araloc.components.ServerProxy;
import com.zalrora.araloc.components.XmlSerializer;
import com.zalrora.araloc.support.Utils;

import java.io.File;

public class ViewerApplication {
	public int ApplicationID;
	public String Title;
	public String LatestVersion;
	public String DownloadUrl;
	public boolean IsGeneric;
	public String RequiredVersion;
	public String Platform;
	public ClientPreferences ClientPreferences;
	
	public static ViewerApplication get(Context context) {
		
		ViewerApplication vApp = null;
		
		String appInfoFilePath = Utils.getSDCardDirectory(context).getAbsolutePath() + Utils.getPathSeparator() + "appinfo.xml";
		File xmlInfo = new File(appInfoFilePath);
		
		//Get the app info...
		if(Utils.isInternetConnected(context)) {
			try {
				
				ServerProxy proxy = new ServerProxy(context.getString(R.string.server_url));
				vApp = proxy.getAppInfo(context.getString(R.string.client_id), xmlInfo.exists());
				
				if(vApp != null) {
					
					XmlSerializer.serialize(appInfoFilePath, vApp);
				}
			}
			catch(Exception e) { }
		}
		
		// Also reached when the server call or the write threw, since those exceptions are
		// swallowed above.
		if(vApp == null && xmlInfo.exists()) {
			vApp = XmlSerializer.deserialize(appInfoFilePath, ViewerApplication.class);
		}
		
		return vApp;
	}
}
