/*
 * Groups a provider name, a SKU and a URL.
 */
package com.zalrora.araloc.objects;

public class PaymentProvider {
	
	public String ProviderName;
	public String SKU;
	public String Url;
}
