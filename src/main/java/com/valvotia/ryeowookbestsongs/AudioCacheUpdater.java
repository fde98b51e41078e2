/*
 * Records a finished download in a cache file on a worker thread, in the foreground like
 * AudioCacheSaver. It prefers the map AudioCacheService has registered for that file, so the
 * in-memory state and the file change together. With no registered map it reads the file, or
 * starts from an empty map when the file does not exist yet.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and available in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file), saves that file in the foreground, and answers SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.sampleapps.ryeowookbestsongs.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Available is set before the status, so a status listener on a registered map already
            // sees the entry as playable when DOWNLOADED arrives.
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The whole map is written, other entries included. Any other read error or a write
            // error ends in ERROR with nothing saved.
            map.writeFile(this, filename);
            result = "SAVED";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so AUDIO_CACHE_FILENAME and KEY come back as well.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
