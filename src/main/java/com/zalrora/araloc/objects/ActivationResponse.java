/*
 * Pairs a License with error text; any non-null ErrorMessage counts as an error.
 */
package com.zalrora.araloc.objects;

public class ActivationResponse
{
	public License License;
	public String ErrorMessage;

	public boolean hasErrorOccured()
	{
		return ErrorMessage != null;
	}
}
