/*
 * Holds the returned Data text beside an optional ErrorMessage.
 */
package com.zalrora.araloc.objects;

public class DownloadTicketResponse
{
	public String Data;
	public String ErrorMessage;
}
