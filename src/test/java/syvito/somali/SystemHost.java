/*
 * Keeps one ServiceController per service class and plays the system's part for the screens under
 * test. bind and bindAll register a service's binder with the shadow application, so that
 * bindService calls get it. deliver routes each queued startService intent to the controller of
 * its class, creating that controller on first use. run and runUntil repeat deliver and idle every
 * 10 ms until a condition holds. Services must be bound before the screens call bindService, and
 * destroy ends every service still held.
 */
package syvito.somali;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The system's part that Robolectric leaves out: one running instance per service class, whose
 * binder the screens' bindService gets and to which each started intent is handed.
 */
final class SystemHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order makes destroy end the services in the order they were created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Duration step;
    /**
     * One counter is shared by every delivered start, so each startCommand gets a new id,
     * beginning at 1.
     */
    private int startId;

    SystemHost() {
        this(Duration.ZERO);
    }

    /** Each idle() moves the main looper's clock on by the step; with zero it runs only what is due. */
    SystemHost(Duration step) {
        this.step = step;
    }

    /** Creates the service; the intents started for its class go to it from now on. */
    <T extends Service> T start(Class<T> type) {
        // create() runs onCreate at once. A second start for the same class replaces the held
        // controller in the map, and the earlier one is not destroyed here.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        return controller.get();
    }

    /** Starts the service and hands its binder to the bindService calls with this action. */
    <T extends Service> T bind(Class<T> type, String action) {
        T service = start(type);
        // The binder is taken once, from onBind with an empty intent, and is handed to each
        // bindService call that matches this action and component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service.onBind(new Intent()));
        return service;
    }

    /** Starts the service and hands its binder to every bindService call. */
    <T extends Service> T bindAll(Class<T> type) {
        T service = start(type);
        // This binder answers any bindService intent. It is taken once, from onBind with an empty
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent()));
        return service;
    }

    /** Destroys the service, as when its process ends. */
    void stop(Class<? extends Service> type) {
        // remove returns null for a class that is not held, so stopping a class twice, or before
        // it was started, throws NullPointerException.
        services.remove(type).destroy();
    }

    /**
     * Ends every service still held, in the order they were created.
     */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /** Hands each started intent to its service, created on first use, as the system would. */
    void deliver() {
        // Each call to getNextStartedService takes one intent off the shadow app's queue, so a
        // later deliver sees only intents started since.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // A class that cannot be loaded fails the test through AssertionError. A class
                // that is not a Service makes asSubclass throw ClassCastException.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(type)) {
                    start(type);
                }
                // The id is pre-incremented, so the first delivered intent gets start id 1 and the
                // second gets 2, counted across all services. The flags are always 0.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers and idles every 10 ms until the condition holds; false if it doesn't in time. */
    boolean run(long millis, BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed once. Each pass delivers, idles, checks and then sleeps 10 ms, so
        // run(2000, …) makes at most about 200 passes. A condition that already holds still
        // returns only after one pass.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            deliver();
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows 10 seconds and fails the test with an AssertionError if the condition never
        // holds.
        if (!run(10000, condition)) {
            fail("timed out");
        }
    }

    void idle() {
        // With the zero step of the no-argument constructor, idle runs only tasks that are already
        // due. A nonzero step moves the clock on by that step at each call, so delayed posts fire
        // inside run's loop.
        if (step.isZero()) {
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }
}
