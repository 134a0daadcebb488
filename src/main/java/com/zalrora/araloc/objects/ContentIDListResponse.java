/*
 * Holds a ContentIDItem list that stays null until it is assigned.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class ContentIDListResponse
{
	public ArrayList<ContentIDItem> Content = null;
}
