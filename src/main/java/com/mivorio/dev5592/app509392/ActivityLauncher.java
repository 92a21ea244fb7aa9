/*
 * Defers one startActivity call behind the Runnable interface: the activity and intent captured at
 * construction are used unchanged on every run, so running it twice starts the screen twice.
 */
package com.mivorio.dev5592.app509392;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity when run. A screen hands it to AdLoader.showInterstitial, which runs it
 * once the interstitial step is over.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
