/*
 * One feed article; toString returns only its Title, null if unset.
 */
package com.zalrora.araloc.objects;

public class RssArticle {
	public String Title;
	public String Description;
	public String Url;
	
	@Override
	public String toString() {
		return this.Title;
	}
}
