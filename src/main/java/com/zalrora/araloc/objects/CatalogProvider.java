/*
 * Provider record of client id and title; its string form is the title.
 */
package com.zalrora.araloc.objects;

public class CatalogProvider
{
	public String ClientID;
	public String Title;

	@Override
	public String toString()
	{
		return this.Title;
	}
}
