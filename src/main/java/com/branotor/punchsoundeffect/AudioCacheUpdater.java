package com.branotor.punchsoundeffect;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY at PATH, DOWNLOADED and pinned, in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one; answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    String handle(Intent request) {
        startForeground(2);
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        String what = "ERROR";
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            try {
                map = read(filename);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
            } catch (IOException e) {
                e.printStackTrace();
                map = null;
            }
        }
        if (map != null) {
            map.setPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            what = write(filename, map);
        }
        stopForeground(true);
        return what;
    }
}
