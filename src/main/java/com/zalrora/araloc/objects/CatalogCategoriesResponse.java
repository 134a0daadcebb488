/*
 * Holds a CatalogCategory list that stays null until it is assigned.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class CatalogCategoriesResponse
{
	public ArrayList<CatalogCategory> CatalogCategories = null;
}
