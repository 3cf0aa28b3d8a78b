package com.branotor.punchsoundeffect;

/**
 * Told of every status change of an item in an {@link AudioCacheMap}.
 */
public interface StatusListener {
    void onStatusChanged(String name, CacheItem.Status status);
}
