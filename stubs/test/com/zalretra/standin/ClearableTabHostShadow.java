/*
 * Stand-in for a part of the host: Robolectric's TabActivity gives a detached TabHost with no TabWidget, so
 * TabHost.clearAllTabs (GameSettingsActivity and LeaderboardActivity call it before adding their tabs)
 * throws there. This shadow, registered in robolectric.properties, clears the recorded tab specs instead,
 * as the real TabHost clears its tabs.
 */
package com.zalretra.standin;

import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

@Implements(TabHost.class)
public class ClearableTabHostShadow extends ShadowTabHost {
    @Implementation
    protected void clearAllTabs() throws Exception {
        Field specs = ShadowTabHost.class.getDeclaredField("tabSpecs");
        specs.setAccessible(true);
        ((List<?>) specs.get(this)).clear();
    }
}
