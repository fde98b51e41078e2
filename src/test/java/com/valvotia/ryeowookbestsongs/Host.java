package com.valvotia.ryeowookbestsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android's system would do it: one instance of each of the
 * app's services, bound and started from the intents the app sends, their worker threads run, and
 * the media player stand-in told how long the app's media is (3 s). The network is a server on
 * 127.0.0.1 that every fetch of the app goes to as its HTTP proxy: a served path is answered, any
 * other gets 404.
 */
public final class Host {

    /**
     * The prefix of AudioService's actions. START and PLAY intents are bound, and START is never
     * delivered as a start.
     */
    public static final String AUDIO = "com.valvotia.ryeowookbestsongs.audio.action.";

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private final HttpServer server;

    public Host() {
        // Clearing the singleton drops receivers that an earlier test registered, which would
        // otherwise keep hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The cast makes the varargs a single null action, so the cache service is bound for an
        // intent with no action.
        bind(AudioCacheService.class, (String) null);
        bind(AudioService.class, AUDIO + "START", AUDIO + "PLAY");
        try {
            // Port 0 lets the system pick a free port; serve and the proxy setting read it back
            // from the server's address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
        // 127.* stays direct (the JVM's default http.nonProxyHosts)
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Keyed by class name because deliver only knows the class name from an intent's
        // component, and it must find the instance the tests see.
        return (T) services.computeIfAbsent(type.getName(), n -> Robolectric.buildService(type).create().get());
    }

    private void bind(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // For each action, a bind of an intent with that action and class returns this same
            // instance's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Runs the main thread, the started services and their worker threads until all is idle. */
    public void pump() {
        // At most 50 rounds, each idling the main looper, delivering new starts and idling every
        // IntentService's worker looper. The loop returns once nothing was delivered and the main
        // looper is idle. If it is still busy after 50 rounds it returns without error.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = deliver();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** Hands the services the intents started since, without waiting for their worker threads; false when none. */
    public boolean deliver() {
        boolean busy = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            if (intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : intent.getAction().equals(AUDIO + "START")) {
                continue; // Robolectric lists the app's binds among started services
            }
            try {
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // startId grows by one per delivery, so every start command has its own id, as it
                // would on a device.
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return busy;
    }

    /** Pumps until the condition holds, letting real background threads (AsyncTask, downloads) work. */
    public void until(BooleanSupplier condition) {
        // Ten seconds of wall-clock time. The 20 ms sleeps between pumps give real threads time to
        // progress.
        long end = System.currentTimeMillis() + 10000;
        for (pump(); !condition.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Serves body at path, for any host; returns its URL on 127.0.0.1. */
    public String serve(String path, String contentType, byte[] body) {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public String serve(String path, HttpHandler handler) {
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Ends the test's services and server, as the system does when the app's process goes. */
    public void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Lets the given time pass on the main thread (playback position, blinking, timers). */
    public void advance(long millis) {
        // Time moves in 100 ms steps with a pump after each one, so a request rounds up:
        // advance(150) runs two steps, 200 ms.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            pump();
        }
    }
}
