/*
 * Base for background track-info lookups: subclasses run as AsyncTasks and can turn a
 * MediaMetadataRetriever into a TrackInfo through readTags, which always hands the retriever to
 * release when it finishes.
 */
package com.valvotia.ryeowookbestsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup. The screens keep the running one in one field and stop it with
 * cancel(true); a cancelled task calls no listener.
 */
public abstract class BaseTrackTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * The tags of the retriever's source, or null when it has none. Releases the retriever.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // Only when all four tags are missing does the caller get null rather than an empty
            // TrackInfo; a source with just a year still yields a TrackInfo.
            if (title == null && artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(title, artist, album, year);
        } finally {
            // In finally so the retriever is released even when extraction throws; callers must
            // not use it after readTags returns.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
