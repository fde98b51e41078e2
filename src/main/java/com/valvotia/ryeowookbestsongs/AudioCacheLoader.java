/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the named file
 * into a map, hands that map to AudioCacheService, and reports the outcome by local broadcast so
 * the requester decides what to do next.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file for AudioCacheService: registers the map with putCacheMap under the file name,
 * then answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.sampleapps.ryeowookbestsongs.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // The map is registered only when the whole read succeeds. FileNotFoundException means
            // the file was never written, which is kept apart from any other failure, such as a
            // short file or an unknown status name.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        // The flag is passed back unchanged and is false when absent; the loader itself neither
        // merges nor deletes.
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
