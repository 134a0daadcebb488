/*
 * Success flag with message text; Successful is false until it is set.
 */
package com.zalrora.araloc.objects;

public class ForgotPasswordResponse
{
	public boolean Successful;
	public String Message;
}
