/*
 * Content listing entry with text fields, an attribute list and raw thumbnail bytes beside
 * ThumbnailUrl. DistributionType is a String here, not an Enums constant.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class ContentAccessItem
{
	public String ContentID;
	public String Title;
	public String DistributionType;
	public boolean ActivationAllowed;
	public String ThumbnailUrl;
	public String DirectDownloadUrl;
	public ArrayList<ContentAttribute> ContentAttributes;
	public byte[] ThumbnailBytes;	
}
