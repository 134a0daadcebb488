/*
 * Groups several enums. Manifest turns its text fields into these constants with Enum.valueOf, so
 * each constant name must match the stored string exactly, case included.
 */
package com.zalrora.araloc.objects;

public class Enums {
	
	public enum SystemType
	{
		Imperium,
		ARALOC,
	}
	
	public static enum ActivationType
	{
		Public,
		Private,
	}
	
	public static enum DistributionType
	{
		Disk,
		Streaming,
		Package,
		Url,
	}
	
	public enum OrderStatus
	{
		Unavailable,
		Trial,
		Active,
		Frozen,
		Cancelled,
		PendingCancel,
		NotPaid,
	}
	
	public enum ConnectionStatus
	{
		NotConnected,
		WiFi,
		Mobile,
	}

}
