/*
 * Holds an unchangeable list of AudioItem tracks plus a mutable cursor and mode fields; next and
 * previous move the cursor either in item order or through the shuffled index array made by
 * shuffle. Builder makes a playlist from four aligned resource arrays, PlaylistBuilder expands
 * remote M3U entries into tracks over the network, and PlaylistFile saves a playlist to app
 * storage as JSON and reads it back. currentIndex and order are volatile and always replaced
 * whole, so a reader on another thread sees either the old value or the new one.
 */
package com.valvotia.ryeowookbestsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's tracks with a cursor, a play order and the shuffle and repeat modes. The items never
 * change once built, so any thread may read them. A screen and AudioService may share one
 * instance.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is the user's next; AUTOMATIC is the end of a track, where ONE_TRACK plays it again.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * AUTOMATIC: built from the screen's resource arrays.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * The owning screen's class name; kept through load and expand.
     */
    public String id;
    /**
     * "Audio4886xx/playlist_..."; its folder part is audioFolder, where asset tracks live.
     */
    public String name;
    public String audioFolder;
    public String title, url, author, details, summary, artwork, description, category, artworkUrl, language;
    public long lastModifiedMillis;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for an index out of range.
     */
    private volatile int currentIndex = -1;
    /**
     * Item indices in shuffled play order; made by shuffle().
     */
    private volatile int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Everything before the last slash: "Audio4886xx/playlist_a" gives "Audio4886xx" and
        // "a/b/c" gives "a/b"; a null name or one without a slash gives "".
        this.audioFolder = name != null && name.indexOf('/') >= 0 ? name.substring(0, name.lastIndexOf('/')) : "";
        // Copied and then wrapped, so later changes to the caller's list never reach the playlist
        // and no caller can modify items.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    static AudioItem newItem(String file, String title, String description, String trackType) {
        return new AudioItem(file, title, description, TrackType.parse(trackType, file));
    }

    /**
     * True when an entry is a remote playlist, which the manager must expand in the background.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // The types array needs an entry for every file; the loop stops at the first PLAYLIST
        // entry.
        for (int i = 0; i < files.length; i++) {
            if (TrackType.parse(types[i], files[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to prepare: a playlist's id and items are fixed when it is built.
     */
    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    /**
     * Null when there is no such row.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False whenever currentIndex is -1 or out of range, even if index equals it.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        // The first match wins; -1 when the item is absent.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // Linear scan returning the first item whose uri equals the given one; a null uri matches
        // an item whose uri is null.
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The same screen's list, even as another instance (reloaded or expanded).
     */
    public boolean isSamePlaylist(Playlist other) {
        // Playlists with a null id are never the same, not even a playlist compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isIdenticalTo(Object other) {
        // Reference identity only: unlike isSamePlaylist, a reloaded copy is not identical.
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares shuffle orders by content; two playlists that were never shuffled both have a
        // null order and count as the same.
        return other == this || other != null && Arrays.equals(order, other.order);
    }

    /**
     * Makes a new random play order; the current track, if any, comes first.
     */
    public void shuffle() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            list.add(i);
        }
        Collections.shuffle(list);
        // The Integer cast selects remove(Object), which removes the value rather than the element
        // at position currentIndex. For 4 items with current 2, a shuffle of [3,2,0,1] becomes
        // [2,3,0,1]; with currentIndex -1 nothing is removed and the order stays fully random.
        if (list.remove((Integer) currentIndex)) {
            list.add(0, currentIndex);
        }
        int[] newOrder = new int[list.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = list.get(i);
        }
        // Published in one assignment, so move on another thread never sees a half-filled array.
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. At the end it wraps only with ALL_TRACKS, else it
     * stays and returns false.
     */
    public boolean next(AdvanceReason reason) {
        // Repeat-one holds only for an automatic advance with a valid current track; a manual
        // next, or no current track, steps as usual.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    public boolean previous() {
        // Going back wraps only with ALL_TRACKS; ONE_TRACK does not keep previous on the same
        // track.
        return move(-1);
    }

    /**
     * Steps through the play order (shuffled in SHUFFLE mode); with no current track both
     * directions go to the first.
     */
    private boolean move(int step) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Builds the shuffled order on demand when there is none for this many items.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != count)) {
            shuffle();
        }
        int[] playOrder = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        int position = -1;
        for (int i = 0; i < count; i++) {
            // Finds where the current track sits in play order; in SEQUENTIAL mode that position
            // is the item index itself.
            if ((playOrder == null ? i : playOrder[i]) == currentIndex) {
                position = i;
            }
        }
        // With no current track both directions go to play-order position 0, which in SHUFFLE mode
        // is order[0] rather than item 0.
        int target = position < 0 ? 0 : position + step;
        if (target < 0 || target >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps around: with count 5, target 5 becomes 0 and -1 becomes 4.
            target = (target + count) % count;
        }
        // Maps the play-order position back to an item index.
        currentIndex = playOrder == null ? target : playOrder[target];
        return true;
    }

    /**
     * The screens' descriptor: name, modes and owner, and optionally the four resource arrays.
     */
    public static class Builder {
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        /**
         * Null until fromResources is called; build then makes an empty playlist.
         */
        private String[] files, titles, descriptions, trackTypes;

        public Builder(Context context) {
        }

        /**
         * The arrays line up index for index.
         */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            trackTypes = res.getStringArray(trackTypesRes);
            return this;
        }

        /**
         * Without resources the playlist is empty: the descriptor a manager expands.
         */
        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; files != null && i < files.length; i++) {
                // titles, descriptions and trackTypes must be at least as long as files, or this
                // throws ArrayIndexOutOfBoundsException.
                items.add(newItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // ownerClassName becomes the id that isSamePlaylist compares.
            Playlist playlist = new Playlist(ownerClassName, name, items);
            // A null mode keeps the playlist's default, SEQUENTIAL or OFF.
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }
    }

    /**
     * A playlist stored as JSON in the app's files folder: id, name, modes, save time and items.
     * state may be set to CANCELLED from another thread; a running read or write then stops.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set on another thread is seen inside the read loop and before
         * the write.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * When the file was saved, epoch ms; known after open.
         */
        public long timestamp;
        /**
         * Set by the saving constructor or by a successful open; readPlaylist returns it as it is,
         * which may be null.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(FileState newState) {
            // CANCELLED is final: no later step, not even DONE or FAILED, replaces it.
            if (state != FileState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * FileNotFoundException when the file is missing; a file that is not a saved playlist
         * sets FAILED.
         */
        public void open(Context context, String filename) throws IOException {
            setState(FileState.READING);
            StringBuilder text = new StringBuilder();
            // try-with-resources closes the stream on cancel and on read errors too; openFileInput
            // reads from the app's private files folder.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) > 0) {
                    // A cancel seen here returns without parsing, so playlist and timestamp keep
                    // their earlier values.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // timestamp, items, uri, trackType, shuffleMode and repeatMode are required; a
                // missing one, or an unknown enum name rejected by valueOf, sets FAILED instead of
                // throwing.
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // save leaves out fields that are null, so optString gives null back for them.
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), TrackType.valueOf(entry.getString("trackType")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                // id and name are optional and may come back as null.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Assigned only after every item parsed, so a failed parse keeps the previous
                // playlist.
                playlist = loaded;
                setState(FileState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileState.FAILED);
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        public void save(Context context, String filename) throws IOException {
            // playlist must be non-null: this instance was made with the Playlist constructor or
            // opened successfully first.
            setState(FileState.WRITING);
            String text;
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("trackType", item.trackType.name()));
                }
                // The save time is taken even if the write below is cancelled or fails.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", timestamp).put("items", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // A cancel before this point leaves any existing file untouched.
            if (isCancelled()) {
                throw new InterruptedIOException("Save cancelled");
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            setState(FileState.DONE);
        }
    }

    /**
     * The managers' expander, run on their worker thread: turns the resource arrays into tracks,
     * fetching each remote M3U entry and adding one track per URL in it. cancel() may come from
     * any thread.
     */
    public static class PlaylistBuilder {
        public long lastModifiedMillis;
        public String title, name, url, author, details, summary, artwork, description, category, artworkUrl, language;
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel and the is-methods are called from threads other than the
         * worker.
         */
        private volatile boolean cancelled, addingTracks, building, failed;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addingTracks = true;
            // Cancel is checked before each entry; entries not yet processed are dropped.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = newItem(files[i], titles[i], descriptions[i], trackTypes[i]);
                // A non-playlist entry stays one track, in resource order; a playlist entry is
                // replaced in place by the entries fetched from it.
                if (item.trackType != TrackType.PLAYLIST) {
                    items.add(item);
                    continue;
                }
                try {
                    // A failed fetch does not stop the later entries, but failed makes build
                    // return null.
                    addEntries(item);
                } catch (IOException e) {
                    // A list that can't be fetched fails the build; the next start or Refresh tries again.
                    failed = true;
                    // Errors that happen after a cancel are not printed.
                    if (!cancelled) {
                        e.printStackTrace();
                    }
                }
            }
            addingTracks = false;
            return this;
        }

        /**
         * "#EXTINF:seconds,title" names the next URL; -1 seconds marks a live stream. Entries
         * without a title take the list's.
         */
        private void addEntries(AudioItem list) throws IOException {
            URL base = new URL(list.uri);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            // Read as UTF-8 whatever charset the response declares.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
                String entryTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:-1,Radio" gives a LIVE track titled "Radio", and
                        // "#EXTINF:180,Song" a REMOTE track titled "Song".
                        live = line.startsWith("#EXTINF:-");
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1," gives an empty title, which is kept rather than replaced
                        // by the list's title.
                        entryTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(), entryTitle != null ? entryTitle : list.title,
                                list.description, live ? TrackType.LIVE : TrackType.REMOTE));
                        // The pending title and live flag apply only to this URL and are reset for
                        // the next one.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                // The reader is closed before this runs, and it also runs when reading throws.
                http.disconnect();
            }
        }

        /**
         * Null when cancelled or when a list could not be fetched.
         */
        public Playlist build() {
            // Marks the copy below so other threads can see through isBuilding that a build is in
            // progress.
            building = true;
            Playlist playlist = null;
            // One failed fetch discards everything, including the tracks gathered from other
            // entries.
            if (!cancelled && !failed) {
                // The Playlist constructor copies items, so later addTracks calls do not change a
                // playlist already built.
                playlist = new Playlist(id, name, items);
                playlist.lastModifiedMillis = lastModifiedMillis;
                playlist.title = title;
                playlist.url = url;
                playlist.author = author;
                playlist.details = details;
                playlist.summary = summary;
                playlist.artwork = artwork;
                playlist.description = description;
                playlist.category = category;
                playlist.artworkUrl = artworkUrl;
                playlist.language = language;
            }
            building = false;
            return playlist;
        }

        /**
         * Seen between entries and between M3U lines; a fetch waiting for data ends within its
         * timeout.
         */
        public void cancel() {
            // Only sets the flag; the loops in addTracks and addEntries see it at their next
            // check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAddingTracks() {
            return addingTracks;
        }

        public boolean isBuilding() {
            return building;
        }
    }
}
