/*
 * Platform title with an availability flag that is false until set.
 */
package com.zalrora.araloc.objects;

public class Platform {
	
	public String Title;
	public boolean IsAvailable;
}
