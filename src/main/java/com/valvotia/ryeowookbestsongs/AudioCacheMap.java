/*
 * Keeps each track's cache state in one HashMap guarded by the map's own monitor, and turns each
 * uri into a stable file name under the audio_cache directory. Readers go through find, which
 * never adds an entry. Setters go through item, which creates one with the uri's extension and a
 * name-based UUID. Listeners are called outside the lock, and readFile and writeFile work on a
 * private map or a snapshot, so file I/O never holds the lock.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Thread-safe map of track uri to CacheItem. Setters create a missing entry. Files (audio_cache.dat
 * and the screens' old *_cache.dat) all use the one codec of readFile / writeFile.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Shared by every holder, so an entry or listener set on it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are read without the lock, hence volatile.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private synchronized CacheItem find(String uri) {
        return items.get(uri);
    }

    /**
     * Synchronized so the lookup and the put happen as one step, and two threads never create two
     * entries for one uri.
     */
    private synchronized CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.extension = getExtension(uri);
            item.fileName = fileNameFor(uri, item.extension);
            items.put(uri, item);
        }
        return item;
    }

    private static String fileNameFor(String uri, String extension) {
        // A name-based UUID of the uri's UTF-8 bytes, so one uri always gives one file name across
        // runs: ".../song.mp3" gives "<uuid>.mp3", and a uri with no extension gives the bare
        // uuid.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public boolean contains(String uri) {
        return find(uri) != null;
    }

    /** The entry has a playable downloaded file. */
    public boolean isInCache(String uri) {
        CacheItem item = find(uri);
        return item != null && item.available;
    }

    /** The entry, or a new empty item when there is none. */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    /** Where downloads go, under the files dir of the Context given to NetworkChecker.init. */
    public String getDirectory() {
        return new File(NetworkChecker.context.getFilesDir(), "audio_cache").getPath();
    }

    /** The path of an entry's file; a key with no entry is taken as a file name in getDirectory(). */
    public String getPath(String key) {
        CacheItem item = find(key);
        return new File(getDirectory(), item != null ? item.fileName : key).getPath();
    }

    /** The extension of the uri's last path segment, or "". */
    public String getExtension(String uri) {
        // A uri with no path gives a null segment and so "". "a/b.song.mp3" gives "mp3", and
        // "a/b." gives "", since substring starts past the dot.
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        return dot >= 0 ? segment.substring(dot + 1) : "";
    }

    /**
     * The file name is recomputed too, so a changed extension points the entry at a new file;
     * nothing here renames a file already saved under the old name.
     */
    public synchronized void setExtension(String uri, String extension) {
        CacheItem item = item(uri);
        item.extension = extension;
        item.fileName = fileNameFor(uri, extension);
    }

    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Tells statusListener when the status changes. */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item;
        synchronized (this) {
            item = item(uri);
            // An unchanged status returns early, so the listener hears only real changes.
            if (item.status == status) return;
            item.status = status;
        }
        // Read once and called after the lock is released, so the listener never runs while this
        // map is locked.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    public void setAvailable(String uri, boolean available) {
        // Creates the entry if it is missing, like setStatus, but tells no listener.
        item(uri).available = available;
    }

    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /** This map takes over the other map's entries, replacing its own for the same uri. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copies the other map under its lock first and then adds under this one, so the two locks
        // are never held at once.
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** Reads a map written by writeFile from the app's files dir. */
    public static AudioCacheMap readFile(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException when no such file exists; AudioCacheUpdater
        // relies on that to start from an empty map.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The count comes first, and a count of zero or less gives an empty map. Fields are
            // read in exactly the order writeFile writes them, and a short file ends in
            // EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                item.fileName = in.readUTF();
                item.extension = in.readUTF();
                // valueOf throws IllegalArgumentException for a name the enum does not define,
                // which fails the whole read.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.progress = in.readInt();
                // No lock is needed here: the new map is not yet visible to any other thread.
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /** Writes this map to the app's files dir: a count, then per entry uri, fileName, extension, status name, available, progress. */
    public void writeFile(Context context, String filename) throws IOException {
        Map<String, CacheItem> entries;
        synchronized (this) {
            // A snapshot, so the lock is not held during I/O; changes made after this copy are not
            // in the file.
            entries = new HashMap<>(items);
        }
        // MODE_PRIVATE replaces any existing file, and writeUTF throws UTFDataFormatException for
        // a string longer than 65535 encoded bytes.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.extension);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.available);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
