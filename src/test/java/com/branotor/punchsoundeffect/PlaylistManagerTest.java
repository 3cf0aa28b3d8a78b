/*
 * Tests the playlist manager service by calling onHandleIntent on the test thread and then running
 * the main looper, so every broadcast is recorded before it is checked. The current playlist is
 * static and shared with AudioService, so setUp resets it to a known two-track playlist. The
 * manager's status is kept in shared preferences and read back through static helpers that take a
 * Context. Load, save, expand and cancel are covered, plus the status each failure reports.
 */
package com.branotor.punchsoundeffect;

import static com.branotor.punchsoundeffect.Audioplayer_1597360456_8a7791a663_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String BROADCAST = SystemPart.PLAYLIST_BROADCAST;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The static status helpers need a Context; a wrapper around the application serves.
     */
    private final ContextWrapper context = new ContextWrapper(app);

    private List<Intent> broadcasts;

    private Audioplayer_1597360456_8a7791a663_PlaylistManager manager;

    @Before
    public void setUp() {
        broadcasts = SystemPart.record();
        manager = Robolectric.buildService(Audioplayer_1597360456_8a7791a663_PlaylistManager.class).create().get();
        // The current playlist outlives a test, so each one starts from the same playlist.
        setCurrentPlaylist(playlist());
    }

    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id-1", "Punches");
        builder.position = 1;
        builder.options = 2;
        builder.flags = 3;
        builder.extras = "extras";
        // Two files and two types but one title and no descriptions, so the second track gets an
        // empty title.
        return builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A"}, null, new String[] {"sound", "sound"}).build();
    }

    /**
     * Returns the last recorded broadcast after the intent is handled, or null when none was sent.
     */
    private Intent handle(String action, String filename) {
        Intent intent = new Intent(action).putExtra(EXTRA_FILENAME, filename);
        manager.onHandleIntent(intent);
        SystemPart.idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        new Playlist.PlaylistFile(playlist()).write(app, "load");
        // Clearing the current playlist means anything loaded can only come from the file.
        setCurrentPlaylist(null);

        Intent load = createLoadIntent(app, "load");
        manager.onHandleIntent(load);
        SystemPart.idle();

        Intent loaded = SystemPart.last(broadcasts, BROADCAST + "PLAYLIST_LOADED");
        assertEquals("id-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("Punches", current.name);
        assertEquals(3, current.flags);
        assertEquals("extras", current.extras);
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertEquals("A", current.tracks.get(0).title);
        assertEquals("", current.tracks.get(1).title);
        // Loading also sets the playlist AudioService plays from.
        assertEquals(current, AudioService.playlist);
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, getStatus(context));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Intent saved = handle(ACTION_SAVE, "save");

        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        // The file is read back and turned into a Playlist to count its tracks.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "save");
        assertEquals(2, new Playlist(file, app).tracks.size());
        assertEquals(PlaylistStatus.SAVED, getStatus(context));
        // After saving, the status no longer counts as saving.
        assertFalse(isSavingOrExpanding(context));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        // Android's own string arrays serve as track data: files from phoneTypes, titles from
        // emailAddressTypes.
        Intent expand = new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded");
        manager.onHandleIntent(expand);
        SystemPart.idle();

        Intent expanded = SystemPart.last(broadcasts, BROADCAST + "PLAYLIST_EXPANDED");
        assertEquals("id-1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        String[] phoneTypes = app.getResources().getStringArray(android.R.array.phoneTypes);
        // The track count equals the files array, so the two tracks from setUp are not kept.
        assertEquals(phoneTypes.length, current.tracks.size());
        assertEquals(phoneTypes[0], current.tracks.get(0).file);
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes)[0], current.tracks.get(0).title);
        // The titles array is shorter than the files array, so the last track gets an empty title.
        assertEquals("", current.tracks.get(phoneTypes.length - 1).title);
        // Name, position, options and extras are kept from the playlist that was expanded.
        assertEquals("Punches", current.name);
        assertEquals(1, current.position);
        assertEquals(2, current.options);
        assertEquals("extras", current.extras);
        // EXTRA_SAVE_AFTER_EXPANDING makes the expansion also save, to the file named by
        // EXTRA_FILENAME.
        assertNotNull(SystemPart.last(broadcasts, BROADCAST + "PLAYLIST_SAVED"));
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void cancelStopsAnExpansion() {
        // The cancel arrives through onStartCommand before the expansion is handled.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        handle(ACTION_EXPAND, null);

        // The expansion then sends a single broadcast whose status is CANCELLED_EXPANDING.
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(context));
    }

    @Test
    public void statusIsKeptForOtherComponents() {
        // Writing STATUS straight into these preferences shows that the helpers read their answer
        // from there.
        app.getSharedPreferences("com.branotor.punchsoundeffect.Audioplayer_1597360456_8a7791a663.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();

        // EXPANDING counts for all three checks.
        assertTrue(isExpanding(context));
        assertTrue(isLoadingOrExpanding(context));
        assertTrue(isSavingOrExpanding(context));
    }

    @Test
    public void failedLoadsAndSavesSayWhy() throws Exception {
        // A file that does not exist reports NOT_FOUND.
        assertEquals("NOT_FOUND", status(handle(ACTION_LOAD, "missing")));

        new Playlist.PlaylistFile(playlist()).write(app, "stale");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so the load
        // reports STALE.
        Thread.sleep(5);
        Intent load = new Intent(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, "stale")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
        manager.onHandleIntent(load);
        SystemPart.idle();
        Intent stale = SystemPart.last(broadcasts, BROADCAST + "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", status(stale));

        // An empty file name ends in the ERROR action with status ERROR_LOADING.
        Intent empty = handle(ACTION_LOAD, "");
        assertEquals(BROADCAST + "ERROR", empty.getAction());
        assertEquals("ERROR_LOADING", status(empty));

        // With no current playlist there is nothing to save, so the status becomes ERROR_SAVING.
        setCurrentPlaylist(null);
        Intent unsaved = handle(ACTION_SAVE, "nothing");
        assertEquals(BROADCAST + "ERROR", unsaved.getAction());
        assertEquals("ERROR_SAVING", status(unsaved));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(context));
    }
}
