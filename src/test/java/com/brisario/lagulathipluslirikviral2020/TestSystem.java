/*
 * Gives every test a fresh harness: the constructor resets shared static state, controller() keeps
 * one created service per class name, start() feeds intents to onStartCommand with rising start
 * ids, and runUntil() drains the main looper and the recorded startService calls until a test's
 * condition holds. listen() collects local broadcasts for those conditions, and serve() starts a
 * loopback HTTP server for the code under test to fetch from. cacheService() must run before any
 * bind to AudioCacheService so the bind receives that service's binder.
 */
package com.brisario.lagulathipluslirikviral2020;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric, where startService only records the intent: it runs
 * each recorded intent through the service it names, creating the service once, and hands
 * AudioCacheService's binder to whoever binds it.
 */
final class TestSystem {
    /**
     * Upper bound for runUntil; past it the test fails instead of looping forever.
     */
    private static final long TIMEOUT_MILLISECS = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; a service is created at most once per TestSystem, so repeated starts
     * reach the same instance, as with a running service.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented, so the first start gets id 1 and each later one a larger id.
     */
    private int startId;

    /**
     * Starts from a clean slate: the sandbox keeps static fields from test to test, and the
     * broadcast manager would still hold the receivers of the last test's services.
     */
    TestSystem() {
        // Tests create a TestSystem as a field initializer, and JUnit builds a new test object per
        // test, so these resets run before every test.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheRegistry");
    }

    private static void clear(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            // A null target suits a static field; a wrong name or an access failure fails the test
            // through AssertionError.
            field.set(null, null);
        } catch (ReflectiveOperationException x) {
            throw new AssertionError(x);
        }
    }

    /**
     * Records the local broadcasts of the given actions, in the order they arrive.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts carrying the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver stays registered until the next TestSystem drops the broadcast manager; the
        // returned list is live and grows while runUntil idles the main looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * An HTTP server on this machine's loopback address answering every request under path with
     * body, of the given content type. Stop it when done.
     */
    static HttpServer serve(int port, String path, String contentType, byte[] body) throws IOException {
        return serve(port, path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0 would make HttpServer send the body chunked, so an empty body is still
            // answered.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static HttpServer serve(int port, String path, HttpHandler handler) throws IOException {
        // Bound to loopback only; a backlog of 0 leaves the queue size to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, handler);
        // Requests are handled on the server's own threads, so they are answered while the test
        // thread sleeps in runUntil.
        server.start();
        return server;
    }

    /**
     * Creates AudioCacheService, as a bind would, and hands its binder to later binds.
     */
    AudioCacheService cacheService() {
        // Going through controller() means later starts to AudioCacheService reach this same
        // instance, whose binder every bind then receives.
        AudioCacheService service = (AudioCacheService) controller(AudioCacheService.class.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service.onBind(new Intent(app, AudioCacheService.class)));
        return service;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException x) {
                throw new AssertionError(x);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Hands the intent to its service's onStartCommand, as the system does for startService.
     */
    void start(Intent intent) {
        // Needs an explicit intent: the component's class name picks the service.
        controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the main thread's work and every service started meanwhile until the condition holds.
     */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLISECS;
        while (true) {
            // Main-thread work runs first, so services it starts are recorded before the check
            // below.
            shadowOf(Looper.getMainLooper()).idle();
            // Removes the recorded start it returns, so each one is run once.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Binds are recorded too: an intent for AudioCacheService without an action is one,
                // and the service that cacheService() created answers it.
                if (started.getAction() != null || !started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                    start(started);
                }
            } else if (condition.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else {
                try {
                    // The short pause lets service worker threads and server threads progress
                    // between checks.
                    Thread.sleep(5);
                } catch (InterruptedException x) {
                    throw new AssertionError(x);
                }
            }
        }
    }
}
