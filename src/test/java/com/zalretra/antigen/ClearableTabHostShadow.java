package com.zalretra.antigen;

import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * For the host, not the app: Robolectric's TabActivity gives a detached TabHost with no TabWidget, so
 * TabHost.clearAllTabs (GameSettingsActivity calls it before adding its tabs) throws there. This shadow
 * clears the recorded tab specs instead, as the real TabHost clears its tabs.
 */
@Implements(TabHost.class)
public class ClearableTabHostShadow extends ShadowTabHost {
    @Implementation
    protected void clearAllTabs() throws Exception {
        Field specs = ShadowTabHost.class.getDeclaredField("tabSpecs");
        specs.setAccessible(true);
        ((List<?>) specs.get(this)).clear();
    }
}
