/*
 * Answers the player-type setting with a fixed value; the context is never read, so every caller
 * gets STREAM.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {}

    /**
     * Streaming is the only player type offered.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
