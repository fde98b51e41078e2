/*
 * Declares what a bound client can do with the audio cache, keyed by track uri: queue, cancel or
 * delete downloads, update status, progress and availability, and read entries, paths and download
 * state.
 */
package com.valvotia.ryeowookbestsongs;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);

    void setStatus(String uri, CacheItem.Status status);

    void setProgress(String uri, int progress);

    void setAvailable(String uri, boolean available);

    CacheItem getCacheItem(String uri);

    boolean isDownloaded(String uri);

    boolean isInCache(String uri);

    String getCachedPath(String uri);
}
