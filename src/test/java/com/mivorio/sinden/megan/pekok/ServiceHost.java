/*
 * Stands in for the Android system so services can run under Robolectric in tests. It keeps one
 * lazily created controller per service class and, in runUntil, delivers every queued start intent
 * to that controller with a new start id. Then it idles the main looper and polls a condition
 * until it holds or ten seconds pass. A receiver registered on the local broadcast manager records
 * the listed AudioCache broadcasts in arrival order, and received filters them by action.
 */
package com.mivorio.sinden.megan.pekok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays Android's part for the services under Robolectric: external storage is mounted, one
 * instance of each service class, created when first needed, gets every intent that startService
 * or startForegroundService names it in, and the main looper runs until the work is done. Every
 * AudioCache broadcast is kept, and printed when a stream is given.
 */
final class ServiceHost {
    static final String PREFIX = "com.mivorio.sinden.megan.pekok.";
    /**
     * Only these suffixes are registered, so any other broadcast is never recorded.
     */
    private static final String[] BROADCASTS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED",
            "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each delivery, so the first start command gets id 1 and no two share an
     * id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ServiceHost.this.broadcasts.add(intent);
            if (ServiceHost.this.log != null) {
                ServiceHost.this.log.println(intent.getAction() + " " + intent.getExtras());
            }
        }
    };
    private final PrintStream log;

    ServiceHost(PrintStream log) {
        this.log = log;
        // Storage is marked mounted before any service exists, so services created later see it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : BROADCASTS) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> controller(Class<T> type) {
        // The cast holds because each entry is stored under its own class; create() runs onCreate
        // once, on first request only.
        ServiceController<T> controller = (ServiceController<T>) this.services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            this.services.put(type, controller);
        }
        return controller;
    }

    <T extends Service> T service(Class<T> type) {
        return controller(type).get();
    }

    /**
     * Destroys the instance, as Android does when a service stops; the next start makes another.
     */
    void destroy(Class<? extends Service> type) {
        // Removed before destroying, so the next controller call builds a fresh instance.
        ServiceController<? extends Service> controller = this.services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Hands started intents to their services and runs the main looper until done holds; false
     * when it does not within ten seconds.
     */
    boolean runUntil(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            Intent intent;
            // Queued starts are drained before idling, so work a command posts to the looper runs
            // in the same pass.
            while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                controller(type).withIntent(intent).startCommand(0, ++this.startId);
            }
            // The condition is checked only after the looper is idle; the 10 ms sleep gives the
            // server and background threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Runs for half a second, for work that must not happen.
     */
    void runHalfASecond() throws Exception {
        long end = System.currentTimeMillis() + 500;
        // The result is ignored because the condition is only the clock.
        runUntil(() -> System.currentTimeMillis() > end);
    }

    List<Intent> received(String broadcast) {
        // A new list on each call, in arrival order, empty when nothing matched.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : this.broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + broadcast)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Destroys every service, so that no receiver of theirs outlives the test in the shared
     * LocalBroadcastManager.
     */
    void close() {
        // Keys are copied because destroy removes entries from the map during the loop.
        for (Class<?> type : new ArrayList<>(this.services.keySet())) {
            destroy(type.asSubclass(Service.class));
        }
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
    }
}
