// Stand-in for the ad service: this build has no ad network, so it loads no ad and leaves the ad
// layout empty.
package com.valvotia.ryeowookbestsongs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdsHelper {

    private AdsHelper() {}

    /**
     * Would load an ad into layout (which may be null); loads none.
     */
    public static void loadAd(Activity activity, LinearLayout layout) {}

    /**
     * Would refresh ads when a screen restarts; there are none.
     */
    public static void onActivityRestart() {}
}
