package com.branotor.punchsoundeffect;

/**
 * Marks the service that hosts the audio cache.
 */
public interface CacheHost {
}
