/*
 * Runs an Android service that owns the active audio cache map and coordinates the helper services
 * that download items and save, load or update cache files. onStartCommand turns incoming actions
 * into calls to saveCache, startLoading, queueDownload and delete. Four local broadcast receivers,
 * registered in onCreate and removed in onDestroy, turn helper results into item statuses, the
 * pending URL set, the activeDownloads count and this service's own AudioCache broadcasts. When
 * the last counted download ends, the service saves a changed map and leaves the foreground.
 * Unsaved changes are found by comparing lastChangeTime with lastSaveTime, and maps are handed to
 * other classes by file name through the static cachesByName registry.
 */
package com.branotor.punchsoundeffect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current AudioCacheMap at a time, named by currentFile; the item accessors further down
 * read and write that map and return an empty or false default when it is null, as it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheHost {
    /**
     * Set to the current time by every status change reported to statusListener, by each applied
     * load and by each merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start timestamp of the last save that came back SAVED for savingFile. Example: a save starts
     * at 1000, an item changes at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000, and
     * since 1500 > 1000 the change still counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file whose save is running, or "" when none; startSaving refuses a second
     * save of the same name while it is set, and the saver receiver clears it on every result for
     * that name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is running, or "" when none; startLoading refuses the same
     * name again until a loader result clears it.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    /**
     * Built on first use and then reused, so the start notification and every progress update
     * change one notification instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by queueDownload; each receiver that ends one of this service's
     * downloads takes one off and clamps the value at zero. Example: two queued downloads give 2;
     * the first result leaves 1 and the notification stays, the second gives 0, which saves
     * changes and ends the foreground state.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // any status change tries to broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the id "audio_cache" must match the
        // one getNotificationBuilder passes to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; it is replaced here only when it is null or
        // the shared AudioCacheMap.EMPTY_MAP, so a map set before onCreate is kept.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            currentMap = new AudioCacheMap(getMaxSize(), getMapListener());
        }

        // Attaching the listener ties the map's status changes to lastChangeTime and to the
        // STATUS_CHANGE broadcast.
        currentMap.statusListener = getStatusListener();

        // Registers only when no receiver is held yet, so a receiver is never registered twice for
        // this instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.branotor.punchsoundeffect.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.branotor.punchsoundeffect.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.branotor.punchsoundeffect.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.branotor.punchsoundeffect.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.branotor.punchsoundeffect.FileDownloader.broadcast.ERROR");
            // An intent that carries categories matches only a filter that lists each of them, so
            // every filter here lists CATEGORY_DEFAULT.
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.branotor.punchsoundeffect.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.branotor.punchsoundeffect.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.branotor.punchsoundeffect.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // No save is running when the receiver is first registered, so the in-flight name
            // starts empty.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        // Listens for the results of AudioCacheUpdater, which the downloader receiver starts for
        // downloads that belong to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.branotor.punchsoundeffect.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.branotor.punchsoundeffect.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.branotor.punchsoundeffect.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }

    }

    /**
     * Dispatches on the intent action; every branch returns START_NOT_STICKY, so the system does
     * not recreate the service to redeliver a command after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up; onCreate has already done the setup.
        if (action.equals("com.branotor.punchsoundeffect.AudioCache.action.START"))
        {
            return START_NOT_STICKY;
        }

        if (action.equals("com.branotor.punchsoundeffect.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; when both are empty,
            // startSaving receives an empty name and does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save is skipped when lastChangeTime is not later than
            // lastSaveTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }

            return START_NOT_STICKY;
        }

        if (action.equals("com.branotor.punchsoundeffect.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
            // Same fallback as for saving: an empty request loads the current cache file again.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

            startLoading(fileName);

            return START_NOT_STICKY;
        }

        if (action.equals("com.branotor.punchsoundeffect.AudioCache.action.SET_ITEM"))
        {
            return START_NOT_STICKY;
        }

        if (action.equals("com.branotor.punchsoundeffect.AudioCache.action.DOWNLOAD"))
        {
            // The DOWNLOAD extras go unchanged to queueDownload; its true or false result is not
            // used here.
            String fromUri = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
            return START_NOT_STICKY;
        }

        if (action.equals("com.branotor.punchsoundeffect.AudioCache.action.DELETE"))
        {
            // Items are keyed by their source URI, so DELETE reads the item name from the FROM_URI
            // extra, the same key downloads use.
            String fileName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
            delete(fileName);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download; because the same notification id is used every
     * time, later calls replace the one foreground notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFile only when something changed after the last save
     * began; called when the last download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) {
            // no changes since the last save
            return;
        }

        startSaving(currentFile, currentMap);
    }

    /**
     * Saves the current map under the given name whether or not it changed; startSaving still
     * drops empty names and a name that is already saving.
     */
    final void saveCache(String name)
    {
        startSaving(name, currentMap);
    }

    /**
     * The map is not put in the intent; it goes into the static registry under the file name, and
     * the intent carries only the name and the start time. That time comes back with SAVED and
     * becomes lastSaveTime.
     */
    private void startSaving(final String name, AudioCacheMap map) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        // A second save of the same file is refused while one runs; a different name replaces
        // savingFile, after which results for the earlier name no longer match and are ignored.
        if (name.equals(savingFile)) {
            return;
        }

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putMap(name, map);
        saverIntent.putExtra("com.branotor.punchsoundeffect.extra.FILENAME", name);
        saverIntent.putExtra("com.branotor.punchsoundeffect.extra.TIMESTAMP", System.currentTimeMillis());
        savingFile = name;
        // Started as a foreground service so it can be launched while the app is in the background
        // on Android O and later; such a service has to call startForeground itself.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Name of a load to start once the running save ends; the saver receiver starts it after
     * SAVED, CANCELLED or ERROR and then clears it.
     */
    private String pendingLoadName = "";

    /**
     * Starts AudioCacheLoader for the named file; the file's name becomes loadingFile until a
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for it arrives.
     */
    final void startLoading(String name) {
        if (name == null || name.length() <= 0) {
            return;
        }
        if (name.equals(loadingFile)) {
            return;
        }

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.branotor.punchsoundeffect.extra.FILENAME", name);
        loadingFile = name;
        startService(loaderIntent);

        // Clearing the deferred name stops the saver receiver from starting this same load a
        // second time.
        if (name.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * Shared by every instance and by other classes in the process, created on first put.
     * ConcurrentHashMap rejects null keys and values, which is why putMap removes the entry for a
     * null map and both methods turn away empty names.
     */
    private static Map<String, AudioCacheMap> cachesByName = null;

    /**
     * Registers a map under a cache file name so a helper service can fetch it with getMap; a null
     * map removes the entry instead.
     */
    public static void putMap(String name, AudioCacheMap map) {
        if (name == null || name.length() <= 0) {
            return;
        }

        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (map != null) {
            cachesByName.put(name, map);
        }
        else {
            cachesByName.remove(name);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getMap(String name) {
        if (name == null || name.length() <= 0) {
            return null;
        }

        if (cachesByName == null) {
            return null;
        }

        return cachesByName.get(name);
    }

    /**
     * Makes the named cache current. With no registered map, a fresh one is created, registered
     * and loaded from storage, and the later LOADED result calls this method again. With a
     * registered map, it takes this service's listeners and, when merge is set and it is a
     * different object, is merged with the outgoing map.
     */
    final void switchCache(String name, boolean merge)
    {
        AudioCacheMap map = getMap(name);

        if (map == null) {
            currentMap = new AudioCacheMap(getMaxSize(), getMapListener());
            currentMap.statusListener = getStatusListener();
            putMap(name, currentMap);
            startLoading(name);
        } else {
            map.deleteListener = getMapListener();
            map.statusListener = getStatusListener();
            if (merge && currentMap != null && map != currentMap) {
                map.merge(currentMap);
            }
            currentMap = map;
        }

        // Set in both branches, so a later LOADED result for this name passes the currentFile
        // check in the loader receiver.
        currentFile = name;
    }

    /**
     * Strictly later only: a fresh service has both times at 0, so it reports no changes and saves
     * nothing until an item changes.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * URLs this service queued or saw start downloading, still awaiting an end result; the set is
     * created on first use and set back to null once it empties.
     */
    private Set<String> pendingUrls;

    private void markPending(String sourceName)
    {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(sourceName);
    }

    /**
     * Returns false when the set does not exist or the URL is null, so callers need no null checks
     * of their own.
     */
    final boolean isPending(String fromUri) {
        if (pendingUrls == null) {
            return false;
        }
        if (fromUri == null) {
            return false;
        }
        return pendingUrls.contains(fromUri);
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String name) {
        return queueDownload(name, false, false, null);
    }

    /**
     * Shares the "audio_cache" channel made in onCreate; it is ongoing and alerts only once, so
     * progress updates change the text and bar without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file still exists,
     * or once a download is started. Returns false when there is no map, the name is empty or the
     * network is unavailable. isPending comes first and is false for null, so a null name still
     * reaches the empty-name check.
     */
    public final boolean queueDownload(String name, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        if (isPending(name))
        {
            // already queued or downloading
            return true;
        }

        if (currentMap == null)
        {
            return false;
        }

        if (name == null || name.length() <= 0) {
            return false;
        }

        // A cached item whose file exists is marked READY and announced with ALREADY_IN_CACHE,
        // with nothing downloaded; if the file is gone, the code falls through and downloads it
        // again.
        if (!overwrite && isCached(name))
        {
            String outputFile = currentMap.getPath(name);
            if (new File(outputFile).exists())
            {
                currentMap.setStatus(name, CacheItem.Status.READY);
                broadcastAlreadyCached(name, outputFile);
                return true;
            }
        }

        // Checked after the cache shortcut, so items already on disk are still answered with no
        // network.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // The item is set to QUEUED before the downloader runs, so it is already in the map when
        // the receiver checks isBusy.
        currentMap.setStatus(name, CacheItem.Status.QUEUED);

        File dir = new File(currentMap.getDirectory());

        // make sure the download directory exists
        dir.mkdirs();

        // set the new destination
        String outputFile = currentMap.generatePath(name);
        // The generated path is stored on the item, and the TO_PATH extra below reads it back from
        // the map.
        currentMap.setPath(name, outputFile);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);

        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", name);
        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.TO_PATH", currentMap.getPath(name));
        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY", autoPlay);
        // Tags the download with the cache file that was current when it was queued; the
        // downloader receiver compares this tag with currentFile to decide whether the result
        // belongs to this map or must go to AudioCacheUpdater.
        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloaderIntent.putExtra("com.branotor.punchsoundeffect.extra.OVERWRITE", false);

        // Lists MIME types the downloader is to refuse; here the list holds only text/html.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloaderIntent.putStringArrayListExtra("com.branotor.punchsoundeffect.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Enters the foreground before the downloader starts and adds one to activeDownloads; the
        // receivers take that one off again when this download ends.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("") // until we get the first progress, label this as blank
                .build());

        startService(downloaderIntent);

        // From here on isPending is true for this URL, so another queueDownload for it returns
        // early, and the receivers treat its end result as this service's own.
        markPending(name);

        return true;
    }

    /**
     * Returns false when there is no map, the name is empty or the item is not cached, and true
     * otherwise, even though the file is removed later. An item with no path returns true
     * unchanged; an item whose file is already gone is unpinned and set to READY at once, without
     * a DELETED broadcast.
     */
    public final boolean delete(String name)
    {
        if (currentMap == null)
        {
            return false;
        }

        if (name == null || name.length() <= 0) {
            return false;
        }

        if (!isCached(name)) {
            return false;
        }

        String outputFile = currentMap.getPath(name);

        if (outputFile == null || outputFile.length() <= 0) {
            return true;
        }

        if (!new File(outputFile).exists()) {
            currentMap.setPinned(name, false);
            currentMap.setStatus(name, CacheItem.Status.READY);
            return true;
        }

        // The callback keeps name and outputFile from this call but reads the currentMap field
        // when it runs, so it changes whichever map is current at that moment.
        FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
            @Override
            public void onDeleted(boolean ok) {
                if (ok) {
                    currentMap.setPinned(name, false);
                    // Set the status of this item back to READY and then broadcast the deletion event.
                    currentMap.setStatus(name, CacheItem.Status.READY);
                    broadcastDeleted(name, outputFile);
                } else {
                    broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, outputFile));
                }
            }
        });
        deleter.execute(outputFile);

        return true;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory()
    {
        if (currentMap != null) {
            return currentMap.getDirectory();
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String name)
    {
        if (currentMap != null) {
            return currentMap.getItem(name);
        }

        return CacheItem.empty();
    }

    /**
     * Without a map, no item is busy; the downloader receiver uses this check to accept results
     * for items that this map tracks.
     */
    public final boolean isItemBusy(String name)
    {
        if (currentMap != null) {
            return currentMap.isBusy(name);
        }
        return false;
    }

    public final boolean isCached(String name)
    {
        if (currentMap != null) {
            return currentMap.isCached(name);
        }
        return false;
    }

    /**
     * The setters below do nothing when there is no current map; the change is not queued for a
     * later map.
     */
    public final void setItemPinned(String name, boolean pin)
    {
        if (currentMap != null) {
            currentMap.setPinned(name, pin);
        }
    }

    public final void setItemProgress(String name, int progress)
    {
        if (currentMap != null) {
            currentMap.setProgress(name, progress);
        }
    }

    public final void setItemStatus(String name, CacheItem.Status status)
    {
        if (currentMap != null) {
            currentMap.setStatus(name, status);
        }
    }

    public final void setItemProgressStatus(String name, int progress, CacheItem.Status status)
    {
        if (currentMap != null) {
            currentMap.setProgressStatus(name, progress, status);
        }
    }

    public final String getItemPath(String name)
    {
        if (currentMap != null) {
            return currentMap.getPath(name);
        }
        return "";
    }

    public final String getItemName(String name)
    {
        if (currentMap != null) {
            return currentMap.getName(name);
        }
        return "";
    }

    /**
     * Every item status change moves lastChangeTime to now, broadcasts STATUS_CHANGE with the
     * status name and the item, and is then passed to forwardListener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String name, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.branotor.punchsoundeffect.extra.STATUS", status.name());
            intent.putExtra("com.branotor.punchsoundeffect.extra.FILE", name);
            localBroadcastManager.sendBroadcast(intent);

            if (forwardListener != null) {
                forwardListener.onStatusChanged(name, status);
            }
        }
    };

    /**
     * Always the same listener instance, so attaching it to the map again in switchCache or a
     * merge only replaces it with itself.
     */
    private StatusListener getStatusListener()
    {
        return statusListener;
    }

    /**
     * Turns results of deletions done by the map itself into DELETED broadcasts, or into an ERROR
     * broadcast with a message naming the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String url, String filePath, boolean ok) {
            if (ok) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    private AudioCacheMap.DeleteListener getMapListener()
    {
        return mapListener;
    }

    /**
     * The same fixed value goes to every AudioCacheMap this service creates.
     */
    static int getMaxSize()
    {
        return 1024;
    }

    /**
     * Receivers are removed first, so no helper result reaches the service after its map is
     * released. saveIfChanged then starts a final save of currentMap under currentFile;
     * startSaving registers the map in cachesByName, so it stays reachable for the saver after
     * currentMap is set to null below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            // The map may live on in cachesByName, so its listeners are detached to stop it
            // calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Wraps this service in a LocalBinder; each bind gets a new binder object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * "" means no named cache; saves and loads asked for with an empty name are ignored.
     */
    String currentFile = "";

    /**
     * Created together with the instance; onCreate keeps this map unless it is null or EMPTY_MAP.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getMaxSize(), getMapListener());

    private StatusListener forwardListener;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it and stays
     * inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Sent both for downloads that finished into the current map and for downloads the updater
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", from);
        intent.putExtra("com.branotor.punchsoundeffect.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same extras as DOWNLOADED, but is sent when queueDownload found the file already
     * present and downloaded nothing.
     */
    private void broadcastAlreadyCached(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", from);
        intent.putExtra("com.branotor.punchsoundeffect.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to)
    {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", from);
        intent.putExtra("com.branotor.punchsoundeffect.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no message, for failures that have no text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the item it concerns.
     */
    final void broadcastErrorMessage(String displayName, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.branotor.punchsoundeffect.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.branotor.punchsoundeffect.extra.FILE", displayName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles downloader results for downloads tagged with currentFile and for items the current
     * map reports busy. Only this service's own downloads, those tagged current or pending, change
     * activeDownloads; DOWNLOADED results for another cache file are also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sourceFile = intent.getStringExtra("com.branotor.punchsoundeffect.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never counts as current.
            boolean isCurrent = sourceFile != null && sourceFile.equals(currentFile);

            if ("com.branotor.punchsoundeffect.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
                if (sourceName != null && sourceName.length() > 0) {
                    // only downloads of the current cache file or of items the current map tracks are handled
                    if (isCurrent || currentMap.isBusy(sourceName)) {
                        String outputFile = intent.getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH");
                        currentMap.setStatus(sourceName, CacheItem.Status.DOWNLOADING);

                        // Marking it pending means its end result passes the isPending checks
                        // below, as with downloads queued by this service.
                        markPending(sourceName);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", sourceName);
                        downloadingIntent.putExtra("com.branotor.punchsoundeffect.extra.TO_PATH", outputFile);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.branotor.punchsoundeffect.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean shouldContinue = false;
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
                if (sourceName != null && sourceName.length() > 0) {
                    if (isCurrent || currentMap.isBusy(sourceName)) {

                        String outputFile = intent.getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH");
                        // A finished download is pinned and then marked DOWNLOADED before any
                        // autoplay intent fires.
                        currentMap.setPinned(sourceName, true);
                        currentMap.setStatus(sourceName, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY", false);
                        // The autoplay intent is sent only when the downloader echoed AUTOPLAY; an
                        // intent cancelled by its creator is ignored.
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // don't do anything
                                }
                            }
                        }

                        // Worked out before the URL leaves pendingUrls, because after removal
                        // isPending would return false.
                        shouldContinue = isCurrent || isPending(sourceName);

                        // An empty set goes back to null, matching its lazy creation in
                        // markPending.
                        if (pendingUrls != null) {
                            pendingUrls.remove(sourceName);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(sourceName, outputFile);

                        // The last of this service's downloads saves a changed map and removes the
                        // notification; the true argument removes it, not just its foreground
                        // status.
                        if (shouldContinue) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // downloads for another cache file are recorded by the updater service
                    if (!isCurrent) {
                        String outputFile = intent.getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH");
                        // This runs even when the block above handled the item because the current
                        // map had it busy. The updater is started only when the cache file, the
                        // URL and the output path are all non-empty, and it gets all the
                        // downloader extras plus AUDIO_CACHE_FILENAME, KEY and PATH.
                        if (sourceFile != null && !sourceFile.isEmpty()) {
                            if (sourceName != null && !sourceName.isEmpty()) {
                                if (outputFile != null && !outputFile.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.branotor.punchsoundeffect.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent
                                            .putExtra("com.branotor.punchsoundeffect.extra.AUDIO_CACHE_FILENAME", sourceFile)
                                            .putExtra("com.branotor.punchsoundeffect.extra.KEY", sourceName)
                                            .putExtra("com.branotor.punchsoundeffect.extra.PATH", outputFile);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.branotor.punchsoundeffect.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
                if (sourceName != null && sourceName.length() > 0) {
                    if (isCurrent || currentMap.isBusy(sourceName)) {
                        // Byte counts default to 0 when the downloader leaves them out.
                        long progress = intent.getLongExtra("com.branotor.punchsoundeffect.extra.PROGRESS_BYTES", 0L);
                        long totalSize = intent.getLongExtra("com.branotor.punchsoundeffect.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH");

                        // The label is the last part of the path after '/', or after '\\' when
                        // there is no '/'. Example: "/data/cache/a1.mp3" gives "a1.mp3"; a path
                        // with neither separator is used whole, and a null path gives "".
                        String displayName = "";
                        if (toPath != null) {
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0) {
                                slash = toPath.lastIndexOf('\\');
                            }

                            if (slash >= 0) {
                                displayName = toPath.substring(slash + 1);
                            } else {
                                displayName = toPath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalSize, (int) progress, false)
                                .build();

                        // Using the same id as startForeground updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.branotor.punchsoundeffect.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
                if (sourceName != null && sourceName.length() > 0) {
                    if (isCurrent || currentMap.isBusy(sourceName)) {
                        // A cancelled item is marked CANCELLED; for this service's own downloads
                        // the pending entry and count are then handled as for DOWNLOADED, but
                        // nothing is broadcast and nothing is passed to the updater.
                        currentMap.setStatus(sourceName, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(sourceName)) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(sourceName);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if("com.branotor.punchsoundeffect.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI");
                if (sourceName != null && sourceName.length() > 0) {
                    if (isCurrent || currentMap.isBusy(sourceName)) {
                        // The item is marked ERROR first. A non-empty downloader message goes out
                        // with the item name; otherwise broadcastError sends an ERROR with an
                        // empty FILE.
                        currentMap.setStatus(sourceName, CacheItem.Status.ERROR);
                        String error = intent.getStringExtra("com.branotor.punchsoundeffect.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.branotor.punchsoundeffect.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.branotor.punchsoundeffect.extra.FILE", sourceName);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // As for cancellation, only this service's own downloads lower the count,
                        // so the last failure can also trigger the final save and end the
                        // foreground state.
                        if (isCurrent || isPending(sourceName)) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(sourceName);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. A plain LOADED makes the file's map current only if that file is
     * still currentFile. A LOADED with MERGE_AND_DELETE folds another file's map into the current
     * cache and then removes that file. The other results report errors or cancellation only for
     * the file being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean ok = false;
                        // A merge is ignored when the file is the current one or when no map is
                        // registered under its name.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getMap(filename);

                            if (map != null) {
                                map.deleteListener = getMapListener();
                                map.statusListener = getStatusListener();
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                // The merged map is registered under currentFile, not the merged
                                // file's name, so currentFile stays the same and its registry
                                // entry points to the merged map.
                                putMap(currentFile, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onDeleted(boolean ok) {
                                        }
                                    });
                                    deleter.execute(cacheFile.getAbsolutePath());
                                }

                                // The merged file is recorded as not found in preferences and then
                                // dropped from the registry, so getMap no longer returns it.
                                markNotFound(AudioCacheService.this, filename);

                                if (cachesByName != null) {
                                    cachesByName.remove(filename);
                                }

                                ok = true;
                            }
                        }
                        if (ok) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result is applied only if its file is still the current
                        // one. A result for a file that was switched away from is ignored, but
                        // its file is released so it can be requested again.
                        if (filename.equals(currentFile)) {
                            // switchCache finds the map registered under this name and adopts it,
                            // merging in the outgoing map when they differ.
                            switchCache(filename, true);

                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // loadingFile is cleared only after the map is applied, so a repeated
                            // request for this file during the load is refused by startLoading.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            }
            else
            if ("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.CANCELLED".equals(action) &&
                    intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME") != null &&
                    intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME").equals(loadingFile))
            {
                // Reached only when the cancelled file is the one being loaded; a cancellation for
                // any other file falls through the later checks, whose actions do not match, and
                // has no effect.
                broadcastCancelled(intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME"));
                loadingFile = "";
            }
            else
            if ("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.MERGE_AND_DELETE", false);
                // For a merge the missing file is only recorded in preferences, with no broadcast;
                // otherwise an ERROR goes out only if this file is the one being loaded.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else
            if ("com.branotor.punchsoundeffect.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped; for a plain load, an ERROR goes out only
                // when the failed file is the one being loaded.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. SAVED always
     * broadcasts DOWNLOADED. For a URL still pending here, each result also clears the pending
     * entry and lowers activeDownloads, with the same save and foreground exit at zero as in the
     * downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.branotor.punchsoundeffect.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.KEY");

                if (sourceName == null || sourceName.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.branotor.punchsoundeffect.extra.PATH");

                // Autoplay is handled here because for downloads into another cache file the
                // downloader receiver only forwards the result and never sends the intent.
                boolean autoplay = intent.getBooleanExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.branotor.punchsoundeffect.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                            // don't do anything
                        }
                    }
                }

                // A pending URL ends one of this service's counted downloads; otherwise only the
                // DOWNLOADED broadcast is sent.
                if (isPending(sourceName)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(sourceName);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(sourceName, toPath);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(sourceName, toPath);
                }
            }
            else
            if ("com.branotor.punchsoundeffect.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.KEY");

                if (sourceName == null || sourceName.length() <= 0) {
                    return;
                }

                // Cancellation and error results send no broadcast; they only release a pending
                // URL and its count.
                if (isPending(sourceName)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(sourceName);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.branotor.punchsoundeffect.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String sourceName = intent.getStringExtra("com.branotor.punchsoundeffect.extra.KEY");

                if (sourceName == null || sourceName.length() <= 0) {
                    return;
                }

                if (isPending(sourceName)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(sourceName);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies results of the saver for savingFile only; after any of SAVED, CANCELLED or ERROR,
     * savingFile is cleared and a deferred load in pendingLoadName is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.branotor.punchsoundeffect.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
                // Results for any file other than the one being saved are ignored. lastSaveTime is
                // when the save started, so a change made while it ran still counts as unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    // Falls back to the current time when the saver returns no TIMESTAMP, which
                    // counts every change made up to now as saved.
                    lastSaveTime = intent.getLongExtra("com.branotor.punchsoundeffect.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.branotor.punchsoundeffect.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.branotor.punchsoundeffect.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    savingFile = "";
                    // The deferred load starts only after the save for savingFile has ended, so
                    // loading and saving never overlap for this service.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else
            if ("com.branotor.punchsoundeffect.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else
            if ("com.branotor.punchsoundeffect.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.branotor.punchsoundeffect.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Writes true under the key "notfound_" plus the file name, for example "notfound_cache1", in
     * the private preferences file named after this class. A null or empty name writes nothing,
     * and apply() stores the value in the background without reporting failure.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor
                        .putBoolean("notfound_" + filename, true)
                        .apply();
            }
        }
    }
}
