/*
 * Stands in for the platform around the app's services in tests: it fixes how long every media
 * source lasts, keeps one instance per bound service class, and feeds each intent the app starts
 * into a service. Callers ask for a screen's bound service before building the screen and call
 * runStartedServices() afterwards. A delivered intent may start further services, and the main
 * looper is idled after each one, so the loop runs until the queue of started intents is empty.
 */
package com.SelsaBex.klaksontelolet.busteloletom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host platform's part under Robolectric, which neither binds services nor runs the ones
 * an app starts: each bound service is created once and its binder handed out, and every started
 * intent is delivered to its service. Its media layer gives every sound the same length.
 */
final class TestHost {
    /**
     * Every media source reports this duration: 3000 ms, that is three seconds.
     */
    static final int TRACK_MILLIS = 3000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds at most one instance per class, keyed by class; IntentService subclasses never enter
     * it, because each of their intents gets a new instance.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    TestHost() {
        // The provider is set on the shadow for all players, so every data source gets the same
        // duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /** The one running instance of a bound service, created and made bindable on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            // Creates the service and runs its onCreate once; later calls return this same
            // instance from the map.
            service = Robolectric.setupService(type);
            running.put(type, service);
            // onBind is called once, and its binder is registered for the component, so every
            // later bindService for this class connects to this one instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, type), service.onBind(new Intent(app, type)));
        }
        return type.cast(service);
    }

    /**
     * Delivers every started intent, and the broadcasts that follow, until the app starts no more:
     * an IntentService handles each intent in a new instance, any other service in its running one.
     */
    void runStartedServices() throws Exception {
        // Idling first lets posted work that starts services finish before the queue is read.
        idle();
        Intent intent;
        // Each call takes the next intent off the queue; intents started while one is handled join
        // the queue and are taken in later passes.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                    .create().handleIntent().destroy();
            } else {
                // The start id is always 1, and the flags are 0.
                service(type.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
            // Broadcasts and posts made by the delivery run before the next intent is taken.
            idle();
        }
    }

    /** The options menu ActionBarSherlock built for the screen's action bar. */
    static com.actionbarsherlock.view.Menu menu(Activity screen) {
        // Idling first lets any menu building posted to the main looper finish before the private
        // fields are read.
        idle();
        Object sherlock = ReflectionHelpers.getField(screen, "mSherlock");
        return ReflectionHelpers.getField(sherlock, "mMenu");
    }

    static void idle() {
        // Runs every task due now on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
