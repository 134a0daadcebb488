package com.zalrora.araloc.objects;

import java.util.Date;

/**
 * License state for one content activation.
 */
public class License
{
	public String ActivationID;
	public String ContentID;
	public String ParentContentID;
	public String UserID;
	public boolean IsAuthorized; // the user is authorized to view this content
	public boolean IsExpired; // the license effective dates have been passed
	public int Views; // the number of times the license has been viewed
	public Date FirstViewDate; // the date the license was first viewed
	public Date EndDate; // the end date of the license
	public byte[] EncryptionKey; // the encryption key of the license
}
