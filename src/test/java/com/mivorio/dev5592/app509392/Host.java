package com.mivorio.dev5592.app509392;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: the app's services are the real ones, created once, handed
 * to bindService as the system would, and every intent the app starts a service with is delivered
 * to that service's onStartCommand. IntentServices and tasks run on their own threads, so waiting
 * means running the main looper until a condition holds.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host()
    {
        // Any media source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        bindable(AudioService.class, "com.mivorio.dev5592.app509392.audio.action.START");
        bindable(AudioCacheService.class, "com.mivorio.dev5592.app509392.AudioCache.action.START");
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** The screens bind with the service's START action, other services with none. */
    private void bindable(Class<? extends Service> type, String startAction)
    {
        ComponentName name = new ComponentName(app, type);
        IBinder binder = service(type).onBind(new Intent().setComponent(name));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(startAction, null, app, type), name, binder);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
    }

    /** Delivers the started services' intents and runs the main looper until neither has work. */
    void pump()
    {
        for (int i = 0; i < 100; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) return;
            // Robolectric lists bindService's intents among the started ones too; the app starts
            // its services with an action, and binds them with none or with START.
            if (intent.getAction() == null) continue;
            try
            {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /** The launcher screen, started as Android starts it, with its episode list filled. */
    <T extends Activity> T launch(Class<T> screen)
    {
        T activity = Robolectric.buildActivity(screen, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        waitFor("the episode list", () -> rows(activity).size() > 0);
        return activity;
    }

    static ViewGroup list(Activity activity)
    {
        return (ViewGroup) activity.findViewById(R.id.recycler);
    }

    /** The titles the list shows, in order. */
    static List<String> rows(Activity activity)
    {
        List<String> titles = new ArrayList<>();
        ViewGroup list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity activity, int position)
    {
        return list(activity).getChildAt(position);
    }
}
