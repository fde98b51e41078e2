/*
 * Holds one parsed status line as public, mutable counters plus a title that is fixed at
 * construction.
 */
package com.valvotia.ryeowookbestsongs;

/**
 * Status of a SHOUTcast stream, in the order of its /7.html line:
 * current,status,peak,max,unique,bitrate,song. status is non-zero while the stream is online.
 */
public class AudioInfo {
    /**
     * Every counter is zero, so the shared instance reads as an offline stream with an empty
     * title.
     */
    private static final AudioInfo EMPTY = new AudioInfo(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Final, unlike the counters, so the title cannot change once the object is built; the
     * constructor may still be given null.
     */
    private final String songTitle;

    public AudioInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no stream info" instance; callers compare it by reference.
     */
    public static AudioInfo empty() {
        return EMPTY;
    }

    /**
     * Never null.
     */
    public String getSongTitle() {
        return songTitle == null ? "" : songTitle;
    }
}
