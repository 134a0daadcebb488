/*
 * Holds a CatalogProvider list that stays null until it is assigned.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class CatalogProvidersResponse
{
	public ArrayList<CatalogProvider> CatalogProviders = null;
}
