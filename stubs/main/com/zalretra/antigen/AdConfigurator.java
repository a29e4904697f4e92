/*
 * Stand-in for the ad service: instead of fetching an ad it puts a plain placeholder banner, a
 * TextView saying "Ad", into the screen's ad frame.
 */
package com.zalretra.antigen;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdConfigurator {

    private AdConfigurator() {
    }

    public static void configureAd(Activity activity, FrameLayout adLayout) {
        TextView ad = new TextView(activity);
        ad.setId(R.id.ad);
        ad.setText("Ad");
        adLayout.addView(ad);
    }
}
