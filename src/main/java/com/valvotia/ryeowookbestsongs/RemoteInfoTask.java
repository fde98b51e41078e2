/*
 * Runs MediaMetadataRetriever off the main thread on the URL passed to execute and hands the
 * result to the listener given at construction.
 */
package com.valvotia.ryeowookbestsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track from the URL passed to execute.
 */
public class RemoteInfoTask extends BaseTrackTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty, so the request carries no extra headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or not a media file
            e.printStackTrace();
            release(retriever);
            // The listener receives this null as a failed read.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
