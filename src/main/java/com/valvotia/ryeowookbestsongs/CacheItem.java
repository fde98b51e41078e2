/*
 * Mutable state of one cached audio file, shared across threads through volatile fields so a write
 * on one thread is seen by readers on others.
 */
package com.valvotia.ryeowookbestsongs;

/**
 * One entry of an AudioCacheMap. Fields are read from any thread; the map writes them.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Name of the cached file inside AudioCacheMap.getDirectory(). */
    public volatile String fileName = "";
    public volatile String extension = "";
    /**
     * A new item has an empty name and extension, status NONE, is not available and has progress
     * 0.
     */
    public volatile Status status = Status.NONE;
    /** True while the cached file can be played. */
    public volatile boolean available;
    /** Saved playback position. */
    public volatile int progress;

    /** A new entry that belongs to no map. */
    public static CacheItem empty() {
        // Each call returns a distinct instance, so a caller may change it without touching any
        // other entry.
        return new CacheItem();
    }
}
