/*
 * Wraps a single content id string.
 */
package com.zalrora.araloc.objects;

public class ContentIDItem
{
	public String ContentID;
}
