package com.branotor.punchsoundeffect;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name; answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String handle(Intent request) {
        String filename = request.getStringExtra(EXTRA_PREFIX + "FILENAME");
        try {
            AudioCacheService.putMap(filename, read(filename));
            return "LOADED";
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
