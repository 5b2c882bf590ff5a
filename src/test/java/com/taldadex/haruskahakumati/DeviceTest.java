/*
 * Base class for the Robolectric tests. Before each test it mounts external storage and makes
 * AsyncTask work run inline; after each it stops the HTTP server and clears statics that would
 * carry into the next test. Tests use serve for a local HTTP source, received to capture local
 * broadcasts, run or runStarted to execute the services the code queued, and idle to deliver
 * pending main-looper work.
 */
package com.taldadex.haruskahakumati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric as the device: it records the services the app starts, and run() starts them as
 * Android would. Statics that outlive a test in Robolectric's sandbox are cleared after each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {

    /**
     * The body every served URL returns, and the bytes tests expect in a cached file.
     */
    static final byte[] AUDIO = "not really audio, but bytes to cache".getBytes();
    final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUpDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An inline executor runs AsyncTask background work on the calling thread, so tests need
        // no waiting.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void forgetStatics() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // Nulling these private statics gives the next test a new LocalBroadcastManager with none
        // of this test's receivers, and an AudioCacheService with no cache maps.
        for (Field field : new Field[] {LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Reset through their static setter and field so no playlist from this test stays current.
        Audioplayer_1620992804_cc62c2c698_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1620992801_ca9a1b76c1_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    /**
     * Serves AUDIO as audio/mpeg on 127.0.0.1; a path with "missing" answers 404, one ending in
     * .html answers text/html. Returns the server's base URL.
     */
    String serve() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Even a 404 sends the same body, with its length as the content length.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the local broadcasts of these actions.
     */
    List<Intent> received(String... actions) {
        final List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Creates the service the intent names and hands it the intent: an IntentService's work runs
     * here rather than on its worker thread. Then the local broadcasts are delivered.
     */
    Service run(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not a Service.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, intent).create().get();
        if (service instanceof IntentService) {
            // getDeclaredMethod finds onHandleIntent only when the named class itself declares it;
            // setAccessible is needed because it is protected.
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } else {
            service.onStartCommand(intent, 0, 1);
        }
        // Delivers the local broadcasts and main-thread work the service posted.
        idle();
        return service;
    }

    /**
     * Runs every service started, and every one they start in turn. Robolectric records a bind as
     * a start too, but a bind of AudioCacheService runs no command.
     */
    List<Service> runStarted() throws Exception {
        idle();
        List<Service> services = new ArrayList<>();
        // Loops until the queue is empty, so starts made by a service run here are run in the same
        // call.
        for (Intent intent = nextStarted(); intent != null; intent = nextStarted()) {
            // Skipping these also avoids building a second AudioCacheService beside the one the
            // test holds.
            if (!AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                services.add(run(intent));
            }
        }
        return services;
    }

    /**
     * Each call builds a new instance; tests keep the returned one and call it directly.
     */
    AudioCacheService cacheService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }
}
