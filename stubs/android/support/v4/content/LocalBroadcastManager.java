/*
 * Stand-in for the support library's LocalBroadcastManager, written for this project.
 * Broadcasts stay inside the process: each one is matched against the registered filters with
 * IntentFilter.match and handed to the matching receivers on the main thread, through a Handler on
 * the main Looper.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private static final class Record {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean removed;

        Record(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private final Context appContext;
    private final Handler mainHandler;
    private final HashMap<BroadcastReceiver, List<Record>> receivers = new HashMap<>();

    LocalBroadcastManager(Context context) {
        appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            // One manager per application: a new application (as each Robolectric test makes)
            // starts with no receivers.
            Context app = context.getApplicationContext();
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            List<Record> records = receivers.get(receiver);
            if (records == null) {
                records = new ArrayList<>(1);
                receivers.put(receiver, records);
            }
            records.add(new Record(filter, receiver));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            List<Record> records = receivers.remove(receiver);
            if (records != null) {
                // A broadcast already queued for this receiver is no longer delivered.
                for (Record record : records) {
                    record.removed = true;
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver whose filter matches it. Returns true when at least
     * one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<Record> matches = new ArrayList<>();
        synchronized (receivers) {
            String action = intent.getAction();
            String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
            Uri data = intent.getData();
            String scheme = intent.getScheme();
            Set<String> categories = intent.getCategories();
            // HashMap order means matching receivers are called in no set order, where the support
            // class follows their registration order.
            for (List<Record> records : receivers.values()) {
                for (Record record : records) {
                    if (record.filter.match(action, type, scheme, data, categories,
                            "LocalBroadcastManager") >= 0) {
                        matches.add(record);
                    }
                }
            }
        }
        if (matches.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Record record : matches) {
                    boolean removed;
                    synchronized (receivers) {
                        removed = record.removed;
                    }
                    if (!removed) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
