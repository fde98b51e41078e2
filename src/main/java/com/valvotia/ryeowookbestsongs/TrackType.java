/*
 * Turns the words of the track-type arrays into one of four track kinds. parse compares each
 * constant's name with the trimmed word, ignoring case, and only when none matches does it guess
 * from the file string.
 */
package com.valvotia.ryeowookbestsongs;

import java.util.Locale;

/**
 * Kind of a track, read from the lowercase words of the *_track_types arrays: "asset" (bundled
 * under assets/), "remote" (a file by URL), "live" (a stream) and "playlist" (a remote M3U list
 * that the manager expands into its entries).
 */
public enum TrackType {
    ASSET, REMOTE, LIVE, PLAYLIST;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    /**
     * An unknown word falls back to the file: a URL is remote (a playlist when it ends in .m3u),
     * anything else an asset.
     */
    static TrackType parse(String type, String file) {
        for (TrackType trackType : values()) {
            // A null word is compared as an empty string, which matches no constant name, so the
            // file string decides.
            if (trackType.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                return trackType;
            }
        }
        if (file != null && file.contains("://")) {
            // The suffix is lowercased first, so a URL ending in ".M3U" also gives PLAYLIST.
            return file.toLowerCase(Locale.ROOT).endsWith(".m3u") ? PLAYLIST : REMOTE;
        }
        return ASSET;
    }
}
