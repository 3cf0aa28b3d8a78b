package com.branotor.punchsoundeffect;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A test of AudioCacheService, built as Android builds it, with the app's broadcasts recorded.
 */
abstract class CacheServiceCase {

    static final String BROADCAST = "com.branotor.punchsoundeffect.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();

    List<Intent> broadcasts;

    AudioCacheService service;

    @Before
    public void setUp() {
        broadcasts = SystemPart.record();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }
}
