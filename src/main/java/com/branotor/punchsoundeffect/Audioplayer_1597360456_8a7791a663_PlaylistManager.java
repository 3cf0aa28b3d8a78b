package com.branotor.punchsoundeffect;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving the current playlist
 * in the background. Once sent, the intents will be processed in sequence and
 * can be cancelled by sending another intent with the action
 * {@link #ACTION_CANCEL}.
 *
 * On completion, one of the following broadcasts will be sent:
 * {@link #ACTION_PLAYLIST_LOADED},
 * {@link #ACTION_PLAYLIST_NOT_LOADED},
 * {@link #ACTION_PLAYLIST_EXPANDED},
 * {@link #ACTION_PLAYLIST_SAVED} or
 * {@link #ACTION_ERROR}.
 *
 * @see AudioService
 */
public class Audioplayer_1597360456_8a7791a663_PlaylistManager extends IntentService {

    public static String getActionPrefix() {
        return "com.branotor.punchsoundeffect.Audioplayer_1597360456_8a7791a663.PlaylistManager.";
    }

    /**
     * Static initializers run in textual order, and this value is not a compile-time constant, so
     * it must stay declared above the action constants that are built from it.
     */
    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String PREFERENCES_NAME =
            "com.branotor.punchsoundeffect.Audioplayer_1597360456_8a7791a663.PlaylistManager";

    /**
     * Extra keys use a different prefix from the actions. Senders and receivers match these exact
     * strings, so changing either prefix breaks them.
     */
    private static final String EXTRA_PREFIX = "com.branotor.punchsoundeffect.PlaylistManager";

    /**
     * Action for sending an intent to load a playlist
     *
     * @see #ACTION_SAVE
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for sending an intent to save a playlist
     *
     * @see #ACTION_LOAD
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action for sending an intent to expand the current playlist with the
     * tracks given by the resource arrays in the extras.
     *
     * @see com.branotor.punchsoundeffect.Playlist
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action for sending an intent to cancel processing on a playlist
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast action: successfully loaded a playlist from a
     * {@link com.branotor.punchsoundeffect.Playlist.PlaylistFile}.
     *
     * @see #ACTION_PLAYLIST_NOT_LOADED
     */
    public static final String ACTION_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action: failed to load a playlist from a
     * {@link com.branotor.punchsoundeffect.Playlist.PlaylistFile}.
     * Additional information regarding the error can be obtained from the
     * status sent in the broadcast {@link #EXTRA_STATUS}.
     *
     * @see #ACTION_PLAYLIST_LOADED
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action: successfully expanded a playlist.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action: successfully saved a playlist.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action: loading, expanding or saving a playlist failed or was cancelled.
     * Additional information regarding the error can be obtained from the
     * status sent in the broadcast {@link #EXTRA_STATUS}.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra: the name of the playlist file to load or save.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Broadcast extra: the id of the playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Broadcast extra: the name of the {@link PlaylistStatus} at the time of the broadcast,
     * sent with {@link #ACTION_PLAYLIST_NOT_LOADED} and {@link #ACTION_ERROR}.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Extra for {@link #ACTION_LOAD}: the maximum age, in milliseconds, of the stored
     * playlist file. A file older than the maximum age is not loaded.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + ".extra.MAX_AGE_MILLISECS";

    /**
     * Extras for ACTION_EXPAND: resource ids of string arrays, read with a default of 0. All four
     * are passed to addTracks together.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for {@link #ACTION_EXPAND}: whether to save the expanded playlist
     * under {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate and then used from the worker thread for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Status of the service when the broadcast is sent
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread. Nothing here resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Static, so it outlives any one service instance and is shared through setCurrentPlaylist and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Audioplayer_1597360456_8a7791a663_PlaylistManager.
     */
    public Audioplayer_1597360456_8a7791a663_PlaylistManager() {
        // IntentService uses this as the name of its worker thread.
        super("Audioplayer_1597360456_8a7791a663_PlaylistManager");
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1597360456_8a7791a663_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns the current playlist. Set after an intent is sent
     * to {@link #ACTION_LOAD} and the broadcast is sent
     * {@link #ACTION_PLAYLIST_LOADED}. May be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Called on the UI thread
    @Override
    public void onCreate() {
        super.onCreate();

        // broadcastManager local to process
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // if not serializing, cancel in-progress work, if any
        boolean saving = status == PlaylistStatus.SAVING;
        // A write in progress is left to finish, but a load in progress is cancelled.
        if (!saving && playlistFile != null) {

            boolean pending = playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING;
            if (pending
                    || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING) {

                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status is.
        if (playlistBuilder != null) {
            boolean pending = playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING;

            boolean running = playlistBuilder.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING;
            if (pending || running) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handle the action to cancel processing of the playlist.
     *
     * @see IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread, so a cancel reaches work that is already running in
            // onHandleIntent. stopSelf() then ends the service, so intents still queued behind the
            // current one are not handled.
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent sends 0, which means any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked after the read, so a cancel that arrives during the read
                // is reported as CANCELLED_LOADING rather than as a load.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the read was cancelled or failed without an exception.
                if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoadedIntent);

                } else {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so that receivers can call getCurrentPlaylist.
                    Audioplayer_1597360456_8a7791a663_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(loadedIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the static field, used for the rest of this expansion.
                Playlist original = currentPlaylist;
                Playlist playlist = null;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String originalId = original.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else {
                    Resources resources = getResources();

                    if (resources != null) {

                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while it builds.
                        playlistBuilder = new Playlist.PlaylistBuilder(original.id, original.name);

                        // new file set
                        String[] playlistFiles = resources.getStringArray(filesResId);

                        String[] playlistTitles = resources.getStringArray(titlesResId);
                        String[] playlistDescriptions =
                                resources.getStringArray(descriptionsResId);
                        String[] playlistTrackTypes =
                                resources.getStringArray(trackTypesResId);

                        // Position, options, flags and extras carry over from the original.
                        // Only tracks are added.
                        playlistBuilder.position = original.position;
                        playlistBuilder.options = original.options;
                        playlistBuilder.flags = original.flags;
                        playlistBuilder.extras = original.extras;

                        playlist = playlistBuilder
                                .addTracks(playlistFiles,
                                        playlistTitles,
                                        playlistDescriptions,
                                        playlistTrackTypes)
                                .build();
                    }
                }

                // Checked after build(), so a cancel that arrived while tracks were added discards
                // the result.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is given the original playlist, before currentPlaylist is
                    // replaced and before the broadcast.
                    AudioService.onPlaylistExpanded(original);

                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1597360456_8a7791a663_PlaylistManager.currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING.
                    boolean isSaveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (isSaveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // see onStartCommand(Intent, int, int)

            }
        }
    }

    /**
     * Reads the playlist file and returns the playlist if it is not older than
     * maxAgeMillisecs, otherwise null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // A fresh file object for each load replaces the field, so a cancel reaches this read.
        playlistFile = new Playlist.PlaylistFile();

        try {
            // Taken before the read, so the time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistFile.read(this, filename);

            boolean cancelled = playlistFile.isCancelled();

            boolean error = playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED;

            if (cancelled || error) {
                // do nothing

            } else {
                // Example: with maxAgeMillisecs 86400000 and a file stamped 90000000 ms ago,
                // the age exceeds the limit and the status becomes STALE. A negative age, from
                // a timestamp later than now, is also treated as stale.
                long age = (now - playlistFile.timestamp);

                // Specifying a zero maxAgeMillisecs parameter indicates that any age
                // playlist is loaded without further action.
                boolean shouldBeRefreshed = maxAgeMillisecs > 0 &&
                        (age < 0 || age > maxAgeMillisecs);

                if (shouldBeRefreshed) {
                    setStatus(PlaylistStatus.STALE);

                } else {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);

                    // Notified before currentPlaylist is set and before the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }

        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // writing.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field. onDestroy leaves it alone while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Kept both in the field and in SharedPreferences, so getStatus can read it from other
     * components and across service instances.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is saved before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if a
     * stored name no longer matches a PlaylistStatus constant, so renaming constants affects
     * values already saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String name = preferences.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name());

            // Java enum, valueOf static method returns PlaylistStatus value from name
            playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1597360456_8a7791a663_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {

        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);

    }

    /**
     * EXTRA_STATUS is always sent. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
