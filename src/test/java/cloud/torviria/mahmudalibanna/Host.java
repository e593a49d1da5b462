package cloud.torviria.mahmudalibanna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android system's part for the app under Robolectric, which records started services
 * and activities but runs none: it creates the app's services, hands their binders to bindService,
 * delivers the started intents to them (destroying an IntentService that stopped itself after
 * its last intent), starts recorded activities, and plays every media source for a minute.
 * A new Host is a new process: the process-wide state of the app and of LocalBroadcastManager is
 * dropped, while the app's files stay.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    Host() {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        Podcast26042_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bindable(AudioCacheService.class, "cloud.torviria.mahmudalibanna.AudioCache.action.START");
        bindable(AudioService.class, "cloud.torviria.mahmudalibanna.audio.action.START",
                "cloud.torviria.mahmudalibanna.audio.action.PLAY");
    }

    /**
     * Creates the service and hands its binder to bindService for intents with these actions.
     * Robolectric records a bound intent as started too, so the service also gets it through
     * onStartCommand, where these actions do nothing or what startService asked.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), service.onBind(new Intent(action, null, app, type)));
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of the service, created when needed. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Delivers an intent as startService would. */
    void start(Intent intent) {
        try {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper's due work and delivers the started services' intents until idle. */
    void pump() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) start(intent);
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
        for (Service service : new ArrayList<>(services.values())) {
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                services.remove(service.getClass());
                service.onDestroy();
            }
        }
    }

    /** Pumps until the condition holds; false after ten seconds. */
    boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity as the launcher or startActivity would, up to resumed. */
    <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        pump();
        return controller;
    }

    /** Starts the activity that the app asked for last. */
    ActivityController<? extends Activity> launchNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /**
     * Ends the process: stops the activities, destroys the bound services and lets the intent
     * services they started finish.
     */
    void shutdown() {
        for (ActivityController<?> controller : activities) controller.pause().stop().destroy();
        pump();
        for (Service service : new ArrayList<>(services.values())) {
            if (!(service instanceof IntentService)) {
                services.remove(service.getClass());
                service.onDestroy();
            }
        }
        if (!await(services::isEmpty)) throw new AssertionError("still running: " + services.keySet());
    }

    /** Records the app's local broadcasts with these actions. */
    List<Intent> record(String... actions) {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    /** The texts that the screen shows, in layout order. */
    static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
