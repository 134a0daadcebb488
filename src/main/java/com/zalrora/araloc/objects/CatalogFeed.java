/*
 * Feed record of URL and title; its string form is the title.
 */
package com.zalrora.araloc.objects;

public class CatalogFeed
{
	public String Url;
	public String Title;

	@Override
	public String toString()
	{
		return this.Title;
	}
}
