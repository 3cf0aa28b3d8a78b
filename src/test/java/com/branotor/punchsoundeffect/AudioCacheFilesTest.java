package com.branotor.punchsoundeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends CacheServiceCase {

    private void saveCache(String filename, boolean onlyIfChanged) {
        service.onStartCommand(new Intent("com.branotor.punchsoundeffect.AudioCache.action.SAVE_CACHE")
                .putExtra("com.branotor.punchsoundeffect.extra.FILENAME", filename)
                .putExtra("com.branotor.punchsoundeffect.extra.ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    private AudioCacheMap readFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    public void saveCacheWritesTheMapOnceChanged() throws Exception {
        service.setItemStatus("http://host/a.mp3", CacheItem.Status.READY);
        saveCache("saved", false);
        SystemPart.runStartedServices();

        assertEquals("saved", SystemPart.last(broadcasts, BROADCAST + "SAVED").getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME"));
        assertEquals(CacheItem.Status.READY, readFile("saved").getItem("http://host/a.mp3").status);

        saveCache("saved", true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCacheLoadsTheSavedFile() throws Exception {
        service.setItemPinned("http://host/a.mp3", true);
        saveCache("loaded", false);
        SystemPart.runStartedServices();
        // a file that is not the current one loads each time it is asked for
        for (int i = 0; i < 2; i++) {
            service.onStartCommand(new Intent("com.branotor.punchsoundeffect.AudioCache.action.LOAD_CACHE")
                    .putExtra("com.branotor.punchsoundeffect.extra.FILENAME", "loaded"), 0, 1);
            SystemPart.runStartedServices();
        }
        assertEquals(2, broadcasts.stream().filter(b -> b.getAction().endsWith("AudioCacheLoader.broadcast.LOADED")).count());
        AudioCacheService.putMap("loaded", null);

        service.switchCache("loaded", false);
        SystemPart.runStartedServices();

        assertNotNull(SystemPart.last(broadcasts, BROADCAST + "LOADED"));
        assertTrue(service.getItem("http://host/a.mp3").pinned);
        assertNull(SystemPart.last(broadcasts, BROADCAST + "ERROR"));

        service.switchCache("never saved", false);
        SystemPart.runStartedServices();
        assertNotNull(SystemPart.last(broadcasts, "com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertNotNull(SystemPart.last(broadcasts, BROADCAST + "ERROR"));

        broadcasts.clear();
        try (OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE)) {
            out.write("not a cache line".getBytes());
        }
        service.switchCache("unreadable", false);
        SystemPart.runStartedServices();
        assertNotNull(SystemPart.last(broadcasts, "com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.ERROR"));
        assertNotNull(SystemPart.last(broadcasts, BROADCAST + "ERROR"));
    }

    @Test
    public void loadedFileIsMergedInAndDeleted() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://host/other.mp3", CacheItem.Status.READY);
        try (OutputStream out = app.openFileOutput("merged", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        service.setItemStatus("http://host/mine.mp3", CacheItem.Status.READY);

        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra("com.branotor.punchsoundeffect.extra.FILENAME", "merged")
                .putExtra("com.branotor.punchsoundeffect.extra.MERGE_AND_DELETE", true));
        SystemPart.runStartedServices();
        SystemPart.idleUntil(() -> !app.getFileStreamPath("merged").exists());

        assertEquals("merged", SystemPart.last(broadcasts, BROADCAST + "LOADED").getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/mine.mp3").status);
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/other.mp3").status);
        assertFalse(app.getFileStreamPath("merged").exists());
        assertNull(AudioCacheService.getMap("merged"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        HttpServer server = SystemPart.serve("/a.mp3", 200, "audio/mpeg", new byte[] {1, 2, 3});
        try {
            service.switchCache("first", false);
            String url = SystemPart.url(server, "/a.mp3");
            assertTrue(service.download(url));
            service.switchCache("second", false);
            SystemPart.runStartedServices();

            assertEquals(url, SystemPart.last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI"));
            CacheItem recorded = readFile("first").getItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
            assertTrue(recorded.pinned);
            assertEquals(3, new File(recorded.path).length());
        } finally {
            server.stop(0);
        }
    }
}
