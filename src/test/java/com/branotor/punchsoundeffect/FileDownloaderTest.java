package com.branotor.punchsoundeffect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends CacheServiceCase {

    /**
     * Five bytes, so a finished download shows progress 5 of 5.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    private void download(String url) {
        // AUTOPLAY with a PendingIntent that broadcasts "play" lets the test see that autoplay
        // fired once the file was stored.
        service.onStartCommand(new Intent("com.branotor.punchsoundeffect.AudioCache.action.DOWNLOAD")
                .putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", url)
                .putExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY", true)
                .putExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // onStartCommand only queues the downloader; this runs it and the looper, so the download
        // has finished when download returns.
        SystemPart.runStartedServices();
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        HttpServer server = SystemPart.serve("/a.mp3", 200, "audio/mpeg", AUDIO);
        try {
            String url = SystemPart.url(server, "/a.mp3");
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A one-element array lets the anonymous receiver store a value, since captured locals
            // must be effectively final.
            Notification[] progress = new Notification[1];
            IntentFilter filter = new IntentFilter("com.branotor.punchsoundeffect.FileDownloader.broadcast.PROGRESS");
            // A filter must list every category an intent carries, so without DEFAULT these
            // broadcasts would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each PROGRESS broadcast captures the notification as shown at that moment,
                    // so the last one left is the final progress.
                    progress[0] = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
                }
            }, filter);
            download(url);

            CacheItem item = service.getItem(url);
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            // A finished download leaves its item pinned.
            assertTrue(item.pinned);
            assertTrue(item.path.endsWith(".mp3"));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
            assertEquals(item.path, SystemPart.last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH"));
            // get(0) is the "play" broadcast sent through the PendingIntent.
            assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
            // Progress and maximum both equal the 5 bytes served, so the notification shows a
            // complete download.
            assertEquals(AUDIO.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
            assertEquals(AUDIO.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));

            // the same URL again: the cached file answers, nothing is fetched and no download is shown
            download(url);
            // The second request answers from the cache with the same stored path.
            assertEquals(item.path, SystemPart.last(broadcasts, BROADCAST + "ALREADY_IN_CACHE").getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH"));
            // No downloader is queued for a cached URL.
            assertNull(shadowOf(app).getNextStartedService());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void refusedAnswersEndInErrorWithoutAFile() throws Exception {
        // Status 200 but an HTML content type, so the answer is refused as not audio.
        HttpServer page = SystemPart.serve("/a.mp3", 200, "text/html; charset=utf-8", AUDIO);
        // Only "/other" is served, so "/b.mp3" gets the HttpServer's own 404 for an unknown path,
        // not this handler's answer.
        HttpServer missing = SystemPart.serve("/other", 404, "audio/mpeg", new byte[0]);
        try {
            for (String url : new String[] {SystemPart.url(page, "/a.mp3"), SystemPart.url(missing, "/b.mp3")}) {
                // Clearing first makes the ERROR found below belong to this URL.
                broadcasts.clear();
                download(url);
                assertEquals(url, CacheItem.Status.ERROR, service.getItem(url).status);
                assertNotNull(url, SystemPart.last(broadcasts, BROADCAST + "ERROR"));
                // The URL is the assertion message, so a failure shows which answer left a file
                // behind.
                assertFalse(url, new File(service.getItemPath(url)).exists());
            }
        } finally {
            page.stop(0);
            missing.stop(0);
        }
    }
}
