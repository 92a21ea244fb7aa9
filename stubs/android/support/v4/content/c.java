/*
 * Stand-in for the support library's LocalBroadcastManager under its shrunken name
 * (android.support.v4.content.c), written for this project. It is the same manager as
 * LocalBroadcastManager: a(Context) is getInstance and a(Intent) is sendBroadcast.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class c extends LocalBroadcastManager {

    c(Context context) {
        super(context);
    }

    public static c a(Context context) {
        return (c) getInstance(context);
    }

    public boolean a(Intent intent) {
        return sendBroadcast(intent);
    }
}
