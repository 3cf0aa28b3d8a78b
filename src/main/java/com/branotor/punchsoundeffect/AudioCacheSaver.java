package com.branotor.punchsoundeffect;

import android.content.Intent;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the cache file of that name;
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    String handle(Intent request) {
        startForeground(1);
        String filename = request.getStringExtra(EXTRA_PREFIX + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String what = map != null ? write(filename, map) : "ERROR";
        stopForeground(true);
        return what;
    }
}
