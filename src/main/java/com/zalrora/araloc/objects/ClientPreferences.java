/*
 * Holds client settings as a flat set of public String fields with no logic and no initial values,
 * so any setting that was never assigned reads as null. Fields whose names speak of flags, counts,
 * sizes or times still hold text. Callers convert them and must cope with null or malformed
 * values, because nothing here checks them.
 */
package com.zalrora.araloc.objects;

public class ClientPreferences
{
	public String AdminEmailLabel;
	public String AdminLockoutTime;
	public String AdminMaxLoginAttempts;
	public String AndroidHTMLShowBars;
	public String AndroidHTMLVideoReload;
	public String AndroidAllowPDF;
	/**
	 * Stored as text. A caller that parses it with Integer.parseInt gets NumberFormatException for
	 * null and for anything that is not a whole number.
	 */
	public String AudioRecordingSampleRate;
	public String AuthenticationTokenPasswordRequired;
	public String BraintreeIsLive;
	public String BraintreeMerchantID;
	public String BraintreePublicKey;
	public String BraintreePrivateKey;
	public String ButtonActivate;
	public String ButtonDeactivate;
	public String ButtonDownload;
	public String ButtonExpire;
	public String CatalogDetailAttributes;
	public String CatalogListAttributes;
	/**
	 * The unit named in the field is not enforced here; the value is whatever text was assigned.
	 */
	public String CellularMaxDownloadMB;
	public String CellularMaxDownloadText;
	public String CSSFile;
	public String CSSHeaderFile;
	public String ContactUsUrl;
	public String ContentDetailAttributes;
	public String ContentDetailsInstructionHtml;
	public String ContentGridViewColumns;
	public String ContentHeaderText;
	public String ContentInstructionHtml;
	public String DeleteExpiredContentOnLibrarySync;
	public String DeleteLicenseWithContent;
	public String DetectJailbreak;
	public String DisplayClientLogo;
	public String DisplayContentSyncButton;
	public String DisplayFileMenuInPCViewer;
	public String DisplayGroupFullPath;
	public String DisplayHelpLink;
	public String DistributeConcurrentActivations;
	public String DownloadErrorText;
	public String DownloadingText;
	public String EnableAccounts;
	public String EnableAdminEmailAddressChangeEmail;
	public String EnableAdminEmails;
	public String EnableAdminNewAccountCreationEmail;
	public String EnableAdminPasswordResetEmail;
	public String EnableCatalog;
	public String EnableContentDeactivation;
	public String EnableContentEmails;
	public String EnableGroupImages;
	public String EnableLibrary;
	public String EnablePdfAnnotations;
	public String EnableRatings;
	public String EnableRSS;
	public String EnableTelestrations;
	public String EnableUserContentLinkEmail;
	public String EnableUserPortraits;
	public String EnableUserEmailAddressChangeEmail;
	public String EnableUserEmails;
	public String EnableUserGroupsChangeEmail;
	public String EnableUserNewAccountCreationEmail;
	public String EnableUserPasswordResetEmail;
	public String EnableWebCatalog;
	public String EncryptLocalContentWithPassword;
	public String EraseAllContentAfterPasswordFailures;
	public String EraseExpiredContentOnSync;
	public String ErrorActivationLimit;
	public String ErrorAfterEndDate;
	public String ErrorBeforeStartDate;
	public String ErrorConcurrentActivationLimitBeforeDownload;
	public String ErrorConcurrentActivationsContent;
	public String ErrorConcurrentActivationsUser;
	public String ErrorContentIsExpired;
	public String ErrorContentMissing;
	public String ErrorDaysAfterView;
	public String ErrorDaysAllowedOffline;
	public String ErrorInvalidCredentials;
	public String ErrorInvalidToken;
	public String ErrorLicenseIsExpired;
	public String ErrorNotAuthorized;
	public String ErrorTotalUserLimit;
	public String ErrorUserDoesNotExist;
	public String ErrorViewLimit;
	public String EcbEncryptionEnabled;
	public String FAQUrl;
	public String FeedbackCollectEmail;
	public String FeedbackEmailAddresses;
	public String FeedbackText;
	public String FeedbackTypes;
	public String GetContentQueryFields;
	/**
	 * Width and height are separate strings, so each must be converted on its own before use.
	 */
	public String GroupImageBigThumbnailHeight;
	public String GroupImageBigThumbnailWidth;
	public String GroupImageThumbnailHeight;
	public String GroupImageThumbnailWidth;
	public String GroupsInstructionHtml;
	public String HelpLinkAndroid;
	public String HelpLinkiPhone;
	public String HelpUrl;
	/**
	 * These dimension pairs follow the same rule as the group image sizes: text that is converted
	 * by the caller.
	 */
	public String HorizontalBigThumbnailHeight;
	public String HorizontalBigThumbnailWidth;
	public String HorizontalThumbnailHeight;
	public String HorizontalThumbnailWidth;
	public String InvalidCredentialsText;
	public String LabelActivated;
	public String LabelExpired;
	public String LabelNotActivated;
	public String LibraryDetailAttributes;
	public String LibraryListAttributes;
	public String LogoutUrl;
	public String ManagementConsoleGridThumbnailWidth;
	public String ManagementConsolePageSize;
	public String MyContentListAttributes;
	public String NameOfManagementConsole;
	public String NewAccountHostingID;
	public String NewAccountIsCatalogProvider;
	public String NewAccountIsReseller;
	public String NewAccountProductID;
	public String NewAccountRoleID;
	public String OAuthAuthorizationUrl;
	public String OAuthIsEnabled;
	public String OAuthTokenCreationClientID;
	public String OAuthTokenCreationClientSecret;
	public String OAuthTokenUrl;
	public String OAuthTokenValidationClientID;
	public String OAuthTokenValidationClientSecret;
	/**
	 * A duration kept as text; parsing it and choosing a fallback for null are left to the reader.
	 */
	public String PasswordCacheTimeout;
	public String PasswordPolicy;
	public String PasswordRequiredOnAppOpen;
	public String PasswordRequiredOnAppResume;
	public String PasswordRequiredOnContentView;
	public String PublicFooterHtml;
	public String PublicLoginText;
	public String RemoveSubGroups;
	public String RequireFlashOnPCMac;
	public String ResetPasswordEnabled;
	public String SearchQueryFields;
	public String ServerProxyUrl;
	public String SettingsInstructionHtml;
	public String SkipContentDetail;
	public String SkipContentDetailWithSingleFile;
	public String SMSSiteID;
	public String SMSIsLive;
	public String StorePasswordInMobileApps;
	/**
	 * Same handling as the other durations: text with no default and no range check.
	 */
	public String TokenDurationInMinutes;
	public String TabImageCatalog;
	public String TabImageInfo;
	public String TabImageLibrary;
	public String TabImageMyContent;
	public String TabTitleAccounts;
	public String TabTitleCatalog;
	public String TabTitleInfo;
	public String TabTitleLibrary;
	public String TabTitleMyContent;
	public String TabTitleRSS;
	public String UsersInstructionHtml;
	public String UserAuthenticatorClass;
	public String UserGridViewColumns;
	public String UserImportInstructionHtml;
	public String UserLockoutTime;
	public String UserMaxLoginAttempts;
	public String UserPortraitBigThumbnailHeight;
	public String UserPortraitBigThumbnailWidth;
	public String UserPortraitThumbnailHeight;
	public String UserPortraitThumbnailWidth;
	public String ValidatingLicenseText;
	public String VerticalBigThumbnailHeight;
	public String VerticalBigThumbnailWidth;
	public String VerticalThumbnailHeight;
	public String VerticalThumbnailWidth;
	public String ViewerAccountAddButton;
	public String ViewerAccountAddTitle;
	public String ViewerErrorAccountLockedText;
	public String ViewerSearchQuery;
	public String ViewerUsernameLabel;
	public String WelcomeLinkAndroid;
	public String WelcomeLinkiPhone;
	public String iTunesSharedSecret;
}
