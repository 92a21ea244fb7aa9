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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private final Set<Class<?>> bound = new HashSet<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private int startId;

    Host()
    {
        // Any media source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A service of an earlier test may still be handling its last intent. Were it to end
        // after this test's screens start, its LocalBroadcastManager.getInstance would replace
        // theirs with its own application's, and their broadcasts would reach no one.
        idleWorkers();
        bindServices();
    }

    /** The cache service comes first: the player binds it when it is created. */
    private void bindServices()
    {
        bindable(AudioCacheService.class, "com.mivorio.dev5592.app509392.AudioCache.action.START");
        bindable(AudioService.class, "com.mivorio.dev5592.app509392.audio.action.START");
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
        bound.add(type);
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
            // the services it binds with an action, and binds them with none or with START.
            try
            {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (intent.getAction() == null && bound.contains(type)) continue;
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
        long end = System.currentTimeMillis() + 30000;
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
        ActivityController<T> controller = Robolectric.buildActivity(screen, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        screens.add(controller);
        T activity = controller.setup().get();
        waitFor("the episode list", () -> rows(activity).size() > 0);
        return activity;
    }

    /**
     * Ends the app as the system does when it takes the process: the started screens are stopped
     * and destroyed, the work they leave is finished, the services are destroyed, and what lived
     * in the process (the cache map registered under the shared audio_cache.dat) is gone. The
     * next launch starts new services.
     */
    void restart()
    {
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        screens.clear();
        settle();
        for (Service service : services.values()) service.onDestroy();
        services.clear();
        settle();
        AudioCacheService.registerCache("audio_cache.dat", null);
        bindServices();
    }

    /** Pumps until the services' worker threads have nothing left to do. */
    private void settle()
    {
        pump();
        idleWorkers();
        pump();
    }

    /** Waits until every worker thread, this test's or one an earlier test left, has no work. */
    private static void idleWorkers()
    {
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
            try
            {
                shadowOf(looper).idle();
            }
            catch (IllegalStateException e)
            {
                // The looper of a destroyed service has quit and takes no more work.
            }
        }
    }

    /** Replaces text in a podcast's saved playlist, such as an episode's address with a served one. */
    void editSavedPlaylist(String podcast, String from, String to)
    {
        File saved = new File(app.getFilesDir(), podcast + "_playlist.json");
        try
        {
            // The file is JSON, which writes a slash as \/.
            String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            String json = from.replace("/", "\\/");
            if (!text.contains(json)) throw new AssertionError(saved + " holds no " + from);
            Files.write(saved.toPath(), text.replace(json, to.replace("/", "\\/")).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new AssertionError(e);
        }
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
