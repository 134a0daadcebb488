/*
 * Plain account record pairing user and client identity with login credentials.
 */
package com.zalrora.araloc.objects;

public class UserAccount {

	public String UserID;
	public String ClientID;
	public String ClientTitle;
	public String Username;
	public String Password;
}
