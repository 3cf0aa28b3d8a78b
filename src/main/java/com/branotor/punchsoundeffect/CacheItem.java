package com.branotor.punchsoundeffect;

/**
 * The cache entry of one URL: where its file is, how far its download got and whether it is
 * pinned against eviction.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The downloaded file, or "" when the item has none.
     */
    public String path = "";

    public Status status = Status.READY;

    public int progress;

    public boolean pinned;

    /**
     * The item of a URL that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
