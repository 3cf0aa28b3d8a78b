package com.branotor.punchsoundeffect;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads one URL at a time to the path that the request names, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED, each with all of the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_PREFIX = "com.branotor.punchsoundeffect.extra.";

    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
                throw new IOException("File exists: " + file);
            }
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + contentType);
            }
            send(result(intent, "DOWNLOADING"));

            long total = Math.max(connection.getContentLengthLong(), 0L);
            long bytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (destroyed) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    send(result(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            if (destroyed) {
                partFile.delete();
                send(result(intent, "CANCELLED"));
                return;
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            send(result(intent, "DOWNLOADED"));
        } catch (IOException e) {
            partFile.delete();
            send(result(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The broadcast of the given result, carrying all of the request's extras.
     */
    private static Intent result(Intent request, String what) {
        Intent intent = new Intent("com.branotor.punchsoundeffect.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
