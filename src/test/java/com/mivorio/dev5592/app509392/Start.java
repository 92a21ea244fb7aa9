/*
 * Launches whatever activity the manifest marks as launcher, hosted by Robolectric, then prints
 * its title and each string Host.rows returns for it, indented two spaces.
 */
package com.mivorio.dev5592.app509392;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with Robolectric as the host, and prints what the launcher
 * screen shows. README: `mvn -B -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void launcher() throws Exception
    {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class comes from the launch intent's component, so a change of launcher activity
        // needs no change here.
        Activity screen = host.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class));
        System.out.println(screen.getTitle());
        for (String row : Host.rows(screen)) System.out.println("  " + row);
    }
}
