/*
 * Sync payload naming content, application, user and activation, with views recorded offline.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class SyncRequest {

	public String Version;
	public String ContentID;
	public int ApplicationID;
	public String UserID = null;
	public String ActivationID = null;
	public ArrayList<View> OfflineViews = null;
}
