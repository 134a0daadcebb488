/*
 * Unlike the list-holding response classes, its list starts empty rather than null.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class OfflineViewsWrapper
{
	public ArrayList<View> OfflineViewList = new ArrayList<View>();
}
