package com.branotor.punchsoundeffect;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The base of the services that keep the audio cache's files. Each request is answered with one
 * broadcast, com.branotor.punchsoundeffect.&lt;service&gt;.broadcast.&lt;WHAT&gt;, carrying all of the
 * request's extras; CANCELLED when the service is destroyed before the request's work ends.
 */
abstract class AudioCacheFileService extends IntentService {

    static final String EXTRA_PREFIX = "com.branotor.punchsoundeffect.extra.";

    private volatile Intent working;

    AudioCacheFileService(String name) {
        super(name);
    }

    /**
     * Does the request's work and returns the WHAT of its broadcast.
     */
    abstract String handle(Intent request);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        working = intent;
        String what = handle(intent);
        if (working != null) {
            working = null;
            send(what, intent);
        }
    }

    @Override
    public void onDestroy() {
        Intent request = working;
        working = null;
        if (request != null) {
            send("CANCELLED", request);
        }
        super.onDestroy();
    }

    private void send(String what, Intent request) {
        Intent intent = new Intent("com.branotor.punchsoundeffect." + getClass().getSimpleName() + ".broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(request));
    }

    /**
     * A new map, of the cache's size, read from the cache file of that name.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    AudioCacheMap read(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        try (InputStream in = openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    /**
     * Writes the map to the cache file of that name; returns SAVED, or ERROR when it cannot.
     */
    String write(String filename, AudioCacheMap map) {
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }

    /**
     * Runs in the foreground, as a service started with startForegroundService must, with a
     * notification on the channel that AudioCacheService creates.
     */
    void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }
}
