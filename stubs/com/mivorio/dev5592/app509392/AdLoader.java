/*
 * Stand-in for the ad service, written for this project. No ad is ever loaded or shown: a banner
 * leaves its layout empty, and an interstitial never shows, so the given launcher goes straight on.
 */
package com.mivorio.dev5592.app509392;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /** Shows nothing in the layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** No interstitial shows: the launcher runs at once. */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    /** There is no interstitial state to reset. */
    public static void reset() {
    }

    /** There is no ad to pause. */
    public static void onActivityStopped(Activity activity) {
    }
}
