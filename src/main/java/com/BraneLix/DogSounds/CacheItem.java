package com.BraneLix.DogSounds;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        /** No entry. */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
    }

    /**
     * The defaults describe a missing entry: NONE, progress 0, an empty path (never null), not
     * retained.
     */
    Status status = Status.NONE;
    int progress;
    String path = "";
    boolean retained;

    /** What an unknown key returns. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.progress = progress;
        copy.path = path;
        copy.retained = retained;
        return copy;
    }
}
