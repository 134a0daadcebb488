/*
 * Holds a CatalogFeed list that stays null until it is assigned.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class CatalogFeedsResponse
{
	public ArrayList<CatalogFeed> CatalogFeeds = null;
}
