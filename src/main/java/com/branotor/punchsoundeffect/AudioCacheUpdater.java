package com.branotor.punchsoundeffect;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
            }
            map.setPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            what = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        return what;
    }
}
