package com.valvotia.ryeowookbestsongs;

/**
 * Receives the tags found by AssetInfoTask or RemoteInfoTask.
 */
public interface TrackInfoListener {

    /**
     * Called on the main thread; info is null when the file can't be read or has no tags.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
