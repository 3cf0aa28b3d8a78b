package com.branotor.punchsoundeffect;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for tests and the start: hands a started service its intent, runs the main
 * looper and records the app's local broadcasts.
 */
final class SystemPart {

    static final String PLAYLIST_BROADCAST = Audioplayer_1597360456_8a7791a663_PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Records every local broadcast of the app, in the order it is delivered.
     */
    static List<Intent> record() {
        try {
            // a new process: the app's LocalBroadcastManager starts with no receivers
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"AudioCache", "AudioCacheSaver", "AudioCacheLoader", "AudioCacheUpdater", "FileDownloader"}) {
            for (String what : "DOWNLOADING PROGRESS DOWNLOADED ALREADY_IN_CACHE DELETED STATUS_CHANGE SAVED LOADED FILE_NOT_FOUND CANCELLED ERROR".split(" ")) {
                filter.addAction("com.branotor.punchsoundeffect." + sender + ".broadcast." + what);
            }
        }
        for (String what : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(PLAYLIST_BROADCAST + what);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return broadcasts;
    }

    static Intent last(List<Intent> broadcasts, String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as work of other threads ends.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Serves one path on 127.0.0.1 with the given answer.
     */
    static HttpServer serve(String path, int code, String contentType, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Takes the services started since the last call and hands each its intent, as Android would,
     * then runs the main looper.
     */
    static void runStartedServices() {
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else {
                try {
                    Class<? extends AudioCacheFileService> type = Class.forName(name).asSubclass(AudioCacheFileService.class);
                    Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
    }
}
