/*
 * Holds manifest settings as public fields with initial values, plus accessors that derive values
 * from them. The window size falls back to a default when it is -1, the content attributes flatten
 * into one delimited string, and four text fields convert to Enums constants. The accessors read
 * the fields on every call, so a later assignment shows up on the next call.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Manifest
{
	public String ContentID;
	public String ClientID;
	public String ClientTitle;
	public String ClientTitleIdentifier;
	public String ClientOrderStatus;
	public String ContentTitle;
	public String ContentTitleIdentifier;
	/**
	 * Booleans initialized here keep these values when nothing is assigned; the booleans with no
	 * initializer start false.
	 */
	public boolean EnableFileUpdates = true;
	public boolean EnablePrinting = false;
	public boolean EnableMultiDocumentViewing = true;
	public String SystemType_2;
	public String ViewerName;
	public int ActivationsPerUser;
	public int ViewsPerUser;
	public Date StartDate;
	public Date EndDate;
	public int DaysAfterFirstView;
	public boolean HideFileExtensions = false;
	public String DistributionType_2;
	public String DirectDownloadUrl;
	public String UsernameLabel;
	public byte[] LogoBytes;
	public byte[] IconBytes;
	public byte[] ThumbnailBytes;
	public String FtpServerID;
	public String ExternalUrlUsername;
	public String ExternalUrlPassword;
	public String ExternalUrl;
	public String HttpContentPath;
	public long ByteSize;
	public String ActivationType_2;
	public boolean PasswordRequired = true;
	public boolean EnableBookmarks = true;
	/**
	 * Starts at -1 when no value is assigned.
	 */
	public int ClientDaysAllowedOffline = -1;
	public boolean ClientEnableAutoActivation = false;
	public String ServerUrl;
	public Date ServerTime;
	public String MobileOrientation;
	public int WindowWidth;
	public int WindowHeight;
	public boolean EnableScreenCapture = false;
	public boolean ContentIsExpired = false;
	public boolean EnableSurvey = false;
	public boolean SurveyRequired = false;
	public boolean SurveyBeforeView = false;
	public boolean SurveyOneTime = false;
	public String SurveyUrl;
	public boolean AllowWebExSharing = false;
	public ArrayList<Platform> Platforms = null;
	public ArrayList<ContentAttribute> ContentAttributes;
	public Date LatestPublishDate;
	public String ServerVersion;
	public String LargeThumbnailUrl;
	public boolean NetworkConnectionRequired = false;
	
	/**
	 * WindowWidth -1 gives 800; any other value, 0 included, is returned unchanged.
	 */
	public int getWindowWidth()
	{
		return WindowWidth == -1 ? 800 : WindowWidth;
	}

	/**
	 * WindowHeight -1 gives 600; other values pass through unchanged.
	 */
	public int getWindowHeight()
	{
		return WindowHeight == -1 ? 600 : WindowHeight;
	}
	
	/**
	 * Each pair adds Key + "|#" + Value + "#|", and the last two characters are then cut off.
	 * Example: pairs (a,1) and (b,2) build "a|#1#|b|#2#|", which is returned as "a|#1#|b|#2". An
	 * empty list gives "". A null key or value appears as the text "null".
	 */
	public String getContentAttributes()
	{
		String conAttr = "";
		for(Iterator<ContentAttribute> i = ContentAttributes.iterator(); i.hasNext(); )
		{
			ContentAttribute item = i.next();
			conAttr += item.Key + "|#" + item.Value + "#|";
		}
		//strip the trailing separator
		if(conAttr.length() < 2)
			return conAttr;
		return conAttr.substring(0, conAttr.length()-2);
	}
	
	/**
	 * Enum.valueOf throws IllegalArgumentException when the text matches no constant name exactly,
	 * and NullPointerException when the field is null. The same holds for the three getters below.
	 */
	public Enums.SystemType getSystemType()
	{
		return Enums.SystemType.valueOf(this.SystemType_2);
	}
	public Enums.ActivationType getActivationType()
	{
		return Enums.ActivationType.valueOf(this.ActivationType_2);
	}
	public Enums.DistributionType getDistributionType()
	{
		return Enums.DistributionType.valueOf(this.DistributionType_2);
	}
	public Enums.OrderStatus getClientOrderStatus()
	{
		return Enums.OrderStatus.valueOf(this.ClientOrderStatus);
	}
}
