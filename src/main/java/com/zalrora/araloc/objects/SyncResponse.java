/*
 * Sync reply carrying manifest, license and status flags; any non-null ErrorMessage, even an empty
 * one, counts as an error.
 */
package com.zalrora.araloc.objects;

@SuppressWarnings("serial")
public class SyncResponse {
	
	public Manifest Manifest;
	public License License;
	public String ErrorMessage;
	public boolean UserExists;
	public boolean ContentExists;
	public boolean UserRatedContent;
	public boolean UserCompletedSurvey;
	
	public boolean hasErrorOccured() {
		
		return this.ErrorMessage != null;
	}
}
