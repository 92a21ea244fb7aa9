/*
 * Stand-in for the analytics service, written for this project. Nothing is recorded or sent.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;

public class Analytics {

    public static void logEvent(String category, String action, String label) {
    }

    public static void trackScreenView(Context context, String screenName) {
    }
}
