/*
 * Holds the activation request values; Platform starts as "android" unless a caller overwrites it.
 */
package com.zalrora.araloc.objects;

public class ActivationRequest
{
	public String ContentID;
	public String Username;
	public String Password;
	public String Platform = "android";
	public int ApplicationID;
	public String Token;
	public String Version;
}
