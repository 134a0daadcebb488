/*
 * Group record with an id, a title and two int counts that are zero until set.
 */
package com.zalrora.araloc.objects;

public class Group
{
	public String GroupID;
	public String Title;
	public int GroupCount;
	public int ContentCount;
}
