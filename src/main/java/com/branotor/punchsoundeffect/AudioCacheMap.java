package com.branotor.punchsoundeffect;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by URL, in the order of their last use. It holds at most maxSize items: one
 * more drops the least recently used item that is neither pinned nor busy, and its file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String url, String filePath, boolean ok);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;

    public volatile DeleteListener deleteListener;

    private final int maxSize;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The item of the URL, created when it is absent.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim(url);
        }
        return item;
    }

    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (entry.getKey().equals(keep) || item.pinned || isBusy(item)) {
                continue;
            }
            iterator.remove();
            File file = new File(item.path);
            if (item.path.length() > 0 && file.exists()) {
                boolean ok = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), item.path, ok);
                }
            }
        }
    }

    private void notifyStatus(String url, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        notifyStatus(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setProgressStatus(String url, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    /**
     * The file name of the item's path, "" when it has none.
     */
    public String getName(String url) {
        String path = getPath(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static boolean isBusy(CacheItem item) {
        return item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING;
    }

    public boolean isBusy(String url) {
        return isBusy(getItem(url));
    }

    public boolean isCached(String url) {
        CacheItem item = getItem(url);
        return item.path.length() > 0
                && (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY);
    }

    /**
     * The cache folder: the app's own folder in the temporary-files folder, which Android sets to
     * the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new path in the cache folder for the URL, keeping its file extension.
     */
    public String generatePath(String url) {
        String file = url.replaceFirst("[?#].*", "");
        file = file.substring(file.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        String extension = dot >= 0 ? file.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getAbsolutePath();
    }

    /**
     * Copies the other map's items in; an item that both hold takes the other's state.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            synchronized (this) {
                CacheItem item = item(entry.getKey());
                CacheItem from = entry.getValue();
                item.path = from.path;
                item.status = from.status;
                item.progress = from.progress;
                item.pinned = from.pinned;
            }
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<>(items);
    }

    /**
     * Writes the items, least recently used first, one a line: URL, status, progress, pinned and
     * path, separated by tabs.
     */
    public void write(OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.status + "\t" + item.progress + "\t"
                    + item.pinned + "\t" + item.path + "\n");
        }
        writer.flush();
    }

    /**
     * Reads the items that {@link #write(OutputStream)} wrote into this map.
     */
    public void read(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split("\t", 5);
            try {
                synchronized (this) {
                    CacheItem item = item(fields[0]);
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                    item.pinned = Boolean.parseBoolean(fields[3]);
                    item.path = fields[4];
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new IOException("Unreadable cache line: " + line, e);
            }
        }
    }
}
