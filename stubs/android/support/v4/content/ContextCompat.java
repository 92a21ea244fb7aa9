/*
 * Stand-in for the support library's ContextCompat, written for this project. Each member hands
 * on to the framework Context.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // Support uses startService below API 26; this never does.
        return context.startForegroundService(intent);
    }
}
