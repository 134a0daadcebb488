/*
 * Holds a CatalogItem list that stays null until it is assigned.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class CatalogItemsResponse
{
	public ArrayList<CatalogItem> CatalogItems = null;
}
