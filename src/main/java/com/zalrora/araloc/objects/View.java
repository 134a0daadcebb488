/*
 * Records one viewing session of content, with a session UUID and start and end dates.
 */
package com.zalrora.araloc.objects;

import java.util.Date;
import java.util.UUID;

public class View {
	public String Version;
	public String ContentID;
	public String UserID;
	public String ActivationID;
	public int ApplicationID;
	public UUID SessionID;
	public Date StartDate;
	public Date EndDate;
}
