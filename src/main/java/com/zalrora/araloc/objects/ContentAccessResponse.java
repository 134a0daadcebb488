/*
 * Bundles groups, content items and a total count; both lists start null.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class ContentAccessResponse
{
	public ArrayList<Group> Groups = null;
	public ArrayList<ContentAccessItem> Content = null;
	public int ContentTotalCount;
}
