/*
 * Client id and email for a password reset request.
 */
package com.zalrora.araloc.objects;

public class ForgotPasswordRequest
{
	public String ClientID;
	public String Email;
}
