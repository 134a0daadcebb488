package com.zalrora.araloc.shadows;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 35: ActivityThread.performLaunchActivity (used by LocalActivityManager.startActivity via
 * startActivityNow) asks SdkSandboxActivityAuthority, which needs the system context's
 * IPackageManager.getSdkSandboxPackageName() - not supported by Robolectric 4.18.1.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
