/*
 * Feedback fields: client id, subject, message and email.
 */
package com.zalrora.araloc.objects;

public class FeedbackRequest
{
	public String ClientID;
	public String Subject;
	public String Message;
	public String Email;
}
