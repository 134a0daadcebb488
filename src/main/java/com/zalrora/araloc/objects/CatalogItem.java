/*
 * Catalog entry with price, date, text fields, a Rating and nested lists. Each list field starts
 * null, so readers must check it before iterating. Price is held as a double.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;
import java.util.Date;

public class CatalogItem {
	
	public String ContentID;
	public String SKU;
	public String Title;
	public String Description;
	public String ThumbnailUrl;
	public double Price;
	public boolean Discontinued;
	public Date DateCreated;
	public String PreviewUrl;
	public String EcommerceUrl;
	public ArrayList<String> Tags = null;
	public Rating Rating;
	
	public ArrayList<ContentAttribute> ContentAttributes = null;
	public ArrayList<PaymentProvider> PaymentProviders = null;
	public ArrayList<Platform> Platforms = null;
	
}
