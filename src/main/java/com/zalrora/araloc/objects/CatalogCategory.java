/*
 * Category record whose string form is the title plus the count, for example "Maps (4)".
 */
package com.zalrora.araloc.objects;

public class CatalogCategory
{
	public String CatalogCategoryID;
	public String Title;
	public int ContentCount;

	@Override
	public String toString()
	{
		return this.Title + " (" + this.ContentCount + ")";
	}
}
