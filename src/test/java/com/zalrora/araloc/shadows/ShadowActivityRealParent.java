package com.zalrora.araloc.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowActivity.getParent() returns a shadow field (only set by shadowOf(a).setParent(..)), so an
 * activity started by LocalActivityManager sees getParent()==null. Fall back to the real mParent.
 */
@Implements(Activity.class)
public class ShadowActivityRealParent extends ShadowActivity {
    @RealObject private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity p = super.getParent();
        return p != null ? p : ReflectionHelpers.<Activity>getField(realActivity, "mParent");
    }
}
