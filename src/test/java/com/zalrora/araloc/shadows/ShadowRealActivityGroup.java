package com.zalrora.araloc.shadows;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Robolectric's ShadowActivityGroup.getCurrentActivity() returns a field only set via
 * shadowOf(group).setCurrentActivity(..). Let the real LocalActivityManager answer instead.
 * Extends ShadowActivityGroup so Shadows.shadowOf(activityGroup) still casts fine.
 */
@Implements(ActivityGroup.class)
public class ShadowRealActivityGroup extends ShadowActivityGroup {
    @RealObject private ActivityGroup realGroup;

    @Implementation
    @Override
    protected Activity getCurrentActivity() {
        return realGroup.getLocalActivityManager().getCurrentActivity();
    }
}
