/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric, using the fresh service and
 * recorded broadcast list that CacheServiceCase builds before each test. The cached helper puts an
 * item into the state a finished download leaves: an empty file at the map's generated path, that
 * path recorded, and status DOWNLOADED at progress 100. Service tests drive it through its binder,
 * onStartCommand intents or direct calls. They then run the main looper so queued local broadcasts
 * reach the list before it is checked. The map tests build AudioCacheMap directly with 10 and
 * null.
 */
package com.branotor.punchsoundeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends CacheServiceCase {

    /**
     * An item with a file in the cache folder, as a download leaves it.
     */
    private File cached(String url, boolean pinned) throws IOException {
        // The location comes from the map's own path logic, so the test checks the same place the
        // service would use.
        File file = new File(service.currentMap.generatePath(url));
        // The cache folder may not exist yet in a fresh test environment, and createNewFile fails
        // without it.
        file.getParentFile().mkdirs();
        // The assertion also fails if a file is already there, so each URL may be cached only once
        // per test.
        assertTrue(file.createNewFile());
        service.currentMap.setPath(url, file.getPath());
        // Progress 100 together with DOWNLOADED is what a finished download sets.
        service.setItemProgressStatus(url, 100, CacheItem.Status.DOWNLOADED);
        service.setItemPinned(url, pinned);
        return file;
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        // onBind returns a plain IBinder, so the cast to the generic LocalBinder is unchecked.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        bound.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADING);
        // The STATUS_CHANGE broadcast is delivered through the main looper, so it only reaches the
        // list after this call.
        SystemPart.idle();

        // last returns the most recent recorded broadcast with that action, or null if there is
        // none.
        Intent change = SystemPart.last(broadcasts, BROADCAST + "STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra("com.branotor.punchsoundeffect.extra.STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra("com.branotor.punchsoundeffect.extra.FILE"));
        assertEquals(CacheItem.Status.DOWNLOADING, bound.getItem("http://host/a.mp3").status);
        // DOWNLOADING counts as busy and not as cached, which matches the status table in
        // cachedAndBusyFollowTheStatus.
        assertTrue(bound.isItemBusy("http://host/a.mp3"));
        assertFalse(bound.isCached("http://host/a.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndFreesTheItem() throws Exception {
        File file = cached("http://host/a.mp3", true);
        // startId 1 is passed as Android would pass it for a first start.
        service.onStartCommand(new Intent("com.branotor.punchsoundeffect.AudioCache.action.DELETE")
                .putExtra("com.branotor.punchsoundeffect.extra.FROM_URI", "http://host/a.mp3"), 0, 1);
        // The deletion finishes off the main thread, so the test polls: sleep 10 ms and run the
        // looper, at most 500 times, about 5 seconds, until DELETED appears.
        SystemPart.idleUntil(() -> SystemPart.last(broadcasts, BROADCAST + "DELETED") != null);

        assertFalse(file.exists());
        // A deleted item is not removed from the map; it goes back to READY and loses its pin.
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/a.mp3").status);
        assertFalse(service.getItem("http://host/a.mp3").pinned);
        assertEquals(file.getPath(), SystemPart.last(broadcasts, BROADCAST + "DELETED").getStringExtra("com.branotor.punchsoundeffect.extra.TO_PATH"));

        // a file that is already gone: the item is freed at once and nothing is deleted
        broadcasts.clear();
        // The file is removed behind the service's back, so the item still says DOWNLOADED while
        // nothing is on disk.
        assertTrue(cached("http://host/b.mp3", true).delete());
        // delete reports success even though there was nothing to remove.
        assertTrue(service.delete("http://host/b.mp3"));
        SystemPart.idle();
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/b.mp3").status);
        assertFalse(service.getItem("http://host/b.mp3").pinned);
        // The missing file produces no DELETED broadcast; broadcasts was cleared just before, so
        // one from the first item cannot match.
        assertNull(SystemPart.last(broadcasts, BROADCAST + "DELETED"));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedUnpinnedItem() throws Exception {
        // Two cached items plus URLs 2 to getMaxSize give getMaxSize + 1 items; with a maximum of
        // 10 that is 2 + 9 = 11, one too many.
        File pinned = cached("http://host/pinned.mp3", true);
        File dropped = cached("http://host/dropped.mp3", false);
        for (int i = 2; i <= AudioCacheService.getMaxSize(); i++) {
            // setItemProgress creates each new item, and each one is used after dropped.
            service.setItemProgress("http://host/" + i + ".mp3", 0);
        }
        SystemPart.idle();

        // dropped is the oldest unpinned item, so it is the one removed; pinned is older still but
        // exempt.
        assertFalse(dropped.exists());
        // The dropped item's path is cleared as well as its file.
        assertEquals("", service.getItemPath("http://host/dropped.mp3"));
        assertEquals("http://host/dropped.mp3", SystemPart.last(broadcasts, BROADCAST + "DELETED").getStringExtra("com.branotor.punchsoundeffect.extra.FROM_URI"));
        assertTrue(pinned.exists());
        assertTrue(service.isCached("http://host/pinned.mp3"));
    }

    @Test
    public void mergeTakesTheOtherMapsStateAndKeepsBothMapsItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("both", "/a");
        map.setStatus("both", CacheItem.Status.DOWNLOADED);
        map.setStatus("mine", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.Status.ERROR);
        other.setPinned("theirs", true);

        // For a key in both maps, the other map's item replaces this one. Keys in only one map
        // survive.
        map.merge(other);

        assertEquals(CacheItem.Status.ERROR, map.getItem("both").status);
        // The path is gone too, so the whole item was taken over and not just its status.
        assertEquals("", map.getPath("both"));
        assertEquals(CacheItem.Status.READY, map.getItem("mine").status);
        assertTrue(map.getItem("theirs").pinned);
    }

    @Test
    public void cachedAndBusyFollowTheStatus() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // A DOWNLOADED status alone is not enough: without a path the item is not cached.
        map.setStatus("no path", CacheItem.Status.DOWNLOADED);
        assertFalse(map.isCached("no path"));
        map.setPath("item", "/cache/item.mp3");
        // getName gives the last segment of the stored path.
        assertEquals("item.mp3", map.getName("item"));
        for (CacheItem.Status status : CacheItem.Status.values()) {
            map.setStatus("item", status);
            // The status name is the assertion message, so a failure names the status that broke
            // the rule.
            assertEquals(status.name(), status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.READY, map.isCached("item"));
            assertEquals(status.name(), status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING, map.isBusy("item"));
        }
    }
}
