/*
 * An immutable holder that AssetInfoTask and RemoteInfoTask pass to TrackInfoListener; the
 * constructor stores the four tags as given, nulls included.
 */
package com.valvotia.ryeowookbestsongs;

/**
 * Tags read from an asset or remote file; any field may be null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
