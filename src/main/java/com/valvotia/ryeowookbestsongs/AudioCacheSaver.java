/*
 * Saves one cache map to disk on a worker thread. The map has to be registered with
 * AudioCacheService under the same file name already; otherwise nothing is written and ERROR is
 * broadcast. Every start request first puts the service in the foreground, so it writes as a
 * foreground service.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * app's files dir, in the foreground, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.sampleapps.ryeowookbestsongs.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Foreground on the channel AudioCacheService creates; one notification id per service class. */
    static void startForeground(Service service) {
        // The hash of the class name gives each service class one fixed id, so repeated requests
        // update a single notification instead of stacking new ones.
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each startService, before the intent is queued for the
        // worker, so startForeground is called promptly.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // A failed write is only logged, and the reply still goes out as ERROR.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
