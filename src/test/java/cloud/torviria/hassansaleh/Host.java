package cloud.torviria.hassansaleh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The system's part in a run under Robolectric, which runs no service by itself: creates each
 * started service once, hands it every intent started for it, answers binds with the service's
 * own binder, destroys a service that was stopped, and lets the main looper run. Media get a
 * duration of a minute (ShadowMediaPlayer), the feed comes from FeedServer on 127.0.0.1.
 */
final class Host {

    static final int MEDIA_DURATION_MILLIS = 60000;

    /** The actions each bound service is bound with. */
    private static final Map<Class<? extends Service>, String[]> BINDS = new HashMap<>();

    static {
        BINDS.put(AudioService.class, new String[]{"example.app.audio.action.START", "example.app.audio.action.PLAY"});
        BINDS.put(AudioCacheService.class, new String[]{"example.app.AudioCache.action.START"});
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    private static final Set<String> pendingStops = new HashSet<>();
    private static int startId;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the feed server, gives media their info, and readies the services that are bound. */
    static void setUp() throws Exception {
        services.clear();
        lastStartIds.clear();
        pendingStops.clear();
        // The app's classes outlive a test, which is a new process: screens left open by an
        // earlier test must not hear this test's local broadcasts, and no cache or playlist is
        // left in memory.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast27463_cache.dat", null);
        Podcast27463_PlaylistManager.setCurrentPlaylist(null);
        FeedServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource ->
                new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MILLIS, 0));
        for (Class<? extends Service> type : BINDS.keySet()) {
            service(type);
        }
    }

    /** The running instance of a service, created (and made bindable) if it is not running. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
            String[] actions = BINDS.get(type);
            for (int i = 0; actions != null && i < actions.length; i++) {
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(actions[i], null, app(), type), new ComponentName(app(), type),
                        controller.get().onBind(null));
            }
        }
        return (T) controller.get();
    }

    /** Hands every started intent to its service, and ends the services that were stopped. */
    static void deliver() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            service(Class.forName(name).asSubclass(Service.class));
            lastStartIds.put(name, ++startId);
            services.get(name).withIntent(intent).startCommand(0, startId);
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            destroy(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(pendingStops)) {
            destroy(name);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            Integer last = lastStartIds.get(name);
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0
                    || (last != null && shadow.getStopSelfId() == last))) {
                destroy(name);
            }
        }
    }

    /** A bound service lives on until its clients unbind; a new instance then takes the binds. */
    private static void destroy(String name) throws ClassNotFoundException {
        Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
        if (BINDS.containsKey(type) && !shadowOf(app()).getBoundServiceConnections().isEmpty()) {
            pendingStops.add(name);
            return;
        }
        pendingStops.remove(name);
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
            if (BINDS.containsKey(type)) {
                service(type);
            }
        }
    }

    /** Runs the system until the condition holds, failing after timeoutMillis of real time. */
    static void runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMillis + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Runs the system a while, for work that has no end to wait for. */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 300;
        runUntil(() -> System.currentTimeMillis() > end, 10000);
    }

    /** Moves the clock on, so that delayed work (timers, media playing on) comes due. */
    static void advance(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
