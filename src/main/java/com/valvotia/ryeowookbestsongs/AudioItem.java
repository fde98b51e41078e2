/*
 * Describes a track and carries it between components as a Parcelable. Identity is by content:
 * equals and hashCode use uri, title, description and trackType only. trackType decides how
 * AudioService plays the track and whether it can be downloaded or shared.
 */
package com.valvotia.ryeowookbestsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. uri is the asset path (relative to the playlist's audioFolder) or the
 * URL; it is also the cache key.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The shared "no track" item; it matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe; compares content, so an item restored from a Parcel matches its original.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return areSame(this, other);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    public boolean hasShareableUrl() {
        // An ASSET uri is a path inside the app. Any other type with a non-empty uri qualifies,
        // not only REMOTE.
        return !isAsset() && uri != null && uri.length() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // artist, album and year are left out, so an item with extra metadata still equals one
        // without it. Objects.equals keeps null fields from throwing.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // trackType is written by name, so it must not be null here. The Creator reads the fields
        // back in exactly this order.
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException if the parcel holds a name TrackType does
            // not define.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
