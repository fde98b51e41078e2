/*
 * Drives the playlist screens and Audio488607's playlist manager under Robolectric. Results are
 * read from the local broadcasts the manager sends, from the rows each screen's RecyclerView lays
 * out, and from the file read back through Playlist.PlaylistFile. setUp clears the manager's
 * static cached playlist and registers a receiver that records each broadcast as its action's last
 * segment plus any status. Tests then compare heard against lists such as "PLAYLIST_NOT_LOADED
 * NOT_FOUND". Each start or sent action is followed by host.pump before anything is checked.
 * Whether an expand succeeds depends on the M3U that serveM3u puts at /playlists/best_songs.m3u:
 * with nothing served, the expand ends in ERROR_EXPANDING.
 */
package com.valvotia.ryeowookbestsongs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The playlists of the screens, the expandable screen Audio488607 and its manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The file name sent to the manager in EXTRA_FILENAME, and the one readFile and saveFile use
     * in app storage.
     */
    private static final String FILE = "Audio488607_playlist.json";
    /**
     * The id saved files carry; the other managers' class names are formed by replacing
     * Audio488607 in it, e.g. Audio488605_PlaylistManager.
     */
    private static final String ID = Audio488607.class.getName();
    private static final String NAME = "Audio488607/playlist_921753_495624_488607";
    /**
     * One hour in milliseconds; saveFile subtracts ages such as 23 * HOUR from the current time to
     * date a file.
     */
    private static final long HOUR = 3600000L;

    private Host host;
    /**
     * Broadcasts in the order they arrive. JUnit makes a fresh instance per test, so a test that
     * starts the screen twice clears the list itself in between.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // The cache is static and would outlive a test, so each test starts with none.
        Audio488607_PlaylistManager.setCachedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is prefix + "broadcast." + name, e.g. prefix +
            // "broadcast.PLAYLIST_SAVED".
            filter.addAction(Audio488607_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(Audio488607_PlaylistManager.EXTRA_STATUS);
                // Keeps the text after the last dot: action prefix + "broadcast.ERROR" with status
                // ERROR_EXPANDING is recorded as "ERROR ERROR_EXPANDING", and with no status just
                // "ERROR".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup takes the screen through create, start and resume; the pump after it means the
        // broadcasts and rows from the start are in place when callers check them.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        host.pump();
        return controller;
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView that is never measured creates no children. Measuring it and laying it
        // out at 480x800 makes it bind the rows that fit, which rows and highlighted then read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are read, so the titles are the visible rows in adapter
            // order; the tests' lists of at most four rows all fit.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The highlighted (activated) row, -1 when none. */
    private static int highlighted(Activity screen) {
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                // Maps the child back to its adapter position, since child index and adapter
                // position need not agree.
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    /** Clicks the buttons; the highlighted row after each. */
    private static List<Integer> press(Activity screen, int... ids) {
        List<Integer> seen = new ArrayList<>();
        for (int id : ids) {
            screen.findViewById(id).performClick();
            seen.add(highlighted(screen));
        }
        return seen;
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    private Playlist readFile() throws IOException {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // The file is opened before it is read, and read directly rather than through the
        // manager's cache.
        file.open(host.app, FILE);
        return file.readPlaylist(host.app);
    }

    /** Saves the screen's file with these titles, dated age ms ago. */
    private void saveFile(long age, String... titles) throws Exception {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            // Every item is a remote track at a local address; the tests look only at the titles.
            items.add(new AudioItem("http://127.0.0.1/" + title + ".mp3", title, null, TrackType.REMOTE));
        }
        // save writes its own timestamp, so the JSON is read back and its timestamp replaced with
        // now minus age. For example, 25 * HOUR dates the file 25 hours back and -HOUR dates it
        // one hour ahead.
        new Playlist.PlaylistFile(new Playlist(ID, NAME, items)).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - age).toString().getBytes(UTF_8));
    }

    private void send(String action) {
        // Actions are prefix + "action." + name, sent to the manager service and always naming
        // FILE.
        send(new Intent(Audio488607_PlaylistManager.getPrefix() + "action." + action, null, host.app, Audio488607_PlaylistManager.class)
                .putExtra(Audio488607_PlaylistManager.EXTRA_FILENAME, FILE));
    }

    private void send(Intent intent) {
        host.app.startService(intent);
        host.pump();
    }

    @Test
    public void openingAScreenListsItsTracksInOrder() {
        // Each screen's rows must match its title array exactly, in order.
        int[] titles = {R.array.Audio488605_track_titles, R.array.Audio488611_track_titles};
        List<Class<? extends Activity>> screens = Arrays.asList(Audio488605.class, Audio488611.class);
        for (int i = 0; i < titles.length; i++) {
            Activity screen = start(screens.get(i)).get();
            assertEquals(Arrays.asList(screen.getResources().getStringArray(titles[i])), rows(screen));
        }
    }

    /** The arrays' M3U, http://example.com/playlists/best_songs.m3u, as the Host serves it. */
    private void serveM3u() {
        // Three entries: a path from the host root, a Radio entry with duration -1 at another
        // address, and the bare name two.mp3, which resolves against the M3U's own folder.
        host.serve("/playlists/best_songs.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:180,Song One\n/audio/one.mp3\n\n#EXTINF:-1,Radio\nhttp://127.0.0.1:8000/live\ntwo.mp3\n".getBytes(UTF_8));
    }

    @Test
    public void anUnreachableM3uSavesNothingAndALaterStartExpandsItIntoOneRowPerEntry() throws Exception {
        // No file and no M3U, so the load reports NOT_FOUND and the expand fails.
        ActivityController<Audio488607> offline = start(Audio488607.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_EXPANDING"), heard);
        // The failed expand must leave no file behind, even after a full stop and destroy.
        offline.pause().stop().destroy();
        host.pump();
        assertFalse(host.app.getFileStreamPath(FILE).exists());
        serveM3u();
        heard.clear();
        Activity screen = start(Audio488607.class).get();
        // The file is still missing, but this time the expand succeeds and its result is saved.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // Tone D precedes the three M3U entries; two.mp3 has no EXTINF line and its row reads Best
        // Songs.
        assertEquals(Arrays.asList("Tone D", "Song One", "Radio", "Best Songs"), rows(screen));
        Playlist saved = readFile();
        assertEquals(rows(screen), titles(saved));
        // Row 1, from /audio/one.mp3, is downloadable; row 2, the Radio entry, is a live stream.
        assertTrue(saved.getItem(1).isDownloadable() && saved.getItem(2).trackType.isLiveStream());
        // /audio/one.mp3 resolves against example.com's root, and two.mp3 against /playlists/.
        assertEquals(Arrays.asList("http://example.com/audio/one.mp3", "http://example.com/playlists/two.mp3"),
                Arrays.asList(saved.getUriAt(1), saved.getUriAt(3)));
    }

    @Test
    public void aLaterStartWithinADayLoadsTheSavedFile() throws Exception {
        // A 23-hour-old file is under a day old, so the start loads it with no expand; a save
        // follows.
        saveFile(23 * HOUR, "One", "Two", "Three");
        Activity screen = start(Audio488607.class).get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("One", "Two", "Three"), rows(screen));
    }

    @Test
    public void refreshReExpandsWithProgressOnTheRefreshItem() throws Exception {
        saveFile(HOUR, "One", "Two");
        Audio488607 screen = start(Audio488607.class).get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // an expand that fails (the M3U answers 404) stops the progress and keeps the list
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Progress is shown as the refresh item's expanded action view, which collapses when the
        // expand ends.
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        // Only the last broadcast is checked, since the start's own broadcasts come before it.
        assertEquals("ERROR ERROR_EXPANDING", heard.get(heard.size() - 1));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("One", "Two"), rows(screen));
        serveM3u();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        // A successful refresh replaces the file's two rows with the expanded list.
        assertEquals(Arrays.asList("Tone D", "Song One", "Radio", "Best Songs"), rows(screen));
    }

    @Test
    public void anExpandReachesThePlayerOfThatListWhileItsScreenIsAway() throws Exception {
        saveFile(HOUR, "One", "Two");
        ActivityController<Audio488607> controller = start(Audio488607.class);
        // Clicking row 1 starts this list in the player service, which the test then takes from
        // the host.
        list(controller.get()).getChildAt(1).performClick();
        host.pump();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        serveM3u();
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        // The screen stops before the pump, so the expand finishes while the screen is away and
        // its list must still reach the player.
        controller.pause().stop();
        host.pump();
        assertEquals(Arrays.asList("Tone D", "Song One", "Radio", "Best Songs"), titles(player.getPlaylist()));
        // the other managers, sent EXPAND with their screen's arrays, hand theirs over too
        String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}, arrays = {"files", "titles", "descriptions", "types"};
        for (String screen : new String[] {"Audio488603", "Audio488605", "Audio488611"}) {
            // The class name is built from the screen name, e.g.
            // com.valvotia.ryeowookbestsongs.Audio488605_PlaylistManager.
            Class<?> manager = Class.forName(ID.replace("Audio488607", screen + "_PlaylistManager"));
            Playlist list = new Playlist(ID.replace("Audio488607", screen), screen + "/playlist", new ArrayList<>());
            // The manager's current playlist and the player's playlist are set to the same empty
            // list, so the player is on that manager's list when the expand arrives.
            ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", from(Playlist.class, list));
            player.setPlaylist(list);
            Intent expand = new Intent(ReflectionHelpers.callStaticMethod(manager, "getActionPrefix") + "action.EXPAND", null, host.app, manager);
            for (int i = 0; i < keys.length; i++) {
                // Each extra names a resource array, e.g. TITLES_RES_ID for Audio488605 is
                // Audio488605_track_titles; Audio488603's manager reads these keys under
                // com.exampleapps.
                expand.putExtra((screen.equals("Audio488603") ? "com.exampleapps" : "com.valvotia") + ".ryeowookbestsongs.PlaylistManager.extra."
                        + keys[i] + "_RES_ID", host.app.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", host.app.getPackageName()));
            }
            send(expand);
            // Each screen's arrays hold three tracks, and the player now has them in place of the
            // empty list.
            assertEquals(3, player.getPlaylist().size());
        }
    }

    @Test
    public void theListIsSavedOnStop() throws Exception {
        saveFile(HOUR, "One", "Two");
        ActivityController<Audio488607> controller = start(Audio488607.class);
        // The file is deleted first, so the file read below can only have been written by the
        // stop.
        host.app.deleteFile(FILE);
        controller.pause().stop();
        host.pump();
        assertEquals(Arrays.asList("One", "Two"), titles(readFile()));
    }

    @Test
    public void loadOfAMissingStaleFutureOrBrokenFileIsNotLoaded() throws Exception {
        // With no file at all, the load reports NOT_FOUND.
        send("LOAD");
        // A file 25 hours old is too old and one dated an hour ahead lies in the future, so both
        // report STALE; 23 hours loads.
        for (long age : new long[] {25 * HOUR, -HOUR, 23 * HOUR}) {
            saveFile(age, "File");
            send("LOAD");
        }
        // createLoadIntent's max age 0 takes a file of any age
        saveFile(30 * 24 * HOUR, "File");
        send(Audio488607_PlaylistManager.createLoadIntent(host.app, FILE));
        // A lone "{" is not JSON, so the load reports ERROR_LOADING.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{".getBytes(UTF_8));
        send("LOAD");
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heard);
        // Once the last load has ended, the loading flag is off again.
        assertFalse(Audio488607_PlaylistManager.isLoading(host.app));
        // the other managers fail such a load the same way
        for (String[] manager : new String[][] {{"Audio488603", "getStatus"}, {"Audio488605", "getStatus"}, {"Audio488611", "readStatus"}}) {
            Class<?> type = Class.forName(ID.replace("Audio488607", manager[0] + "_PlaylistManager"));
            send((Intent) ReflectionHelpers.callStaticMethod(type, "createLoadIntent", from(Context.class, host.app), from(String.class, FILE)));
            // FILE is still broken from the step above. Audio488611's manager reads its status
            // through readStatus, the others through getStatus.
            assertEquals(PlaylistStatus.ERROR_LOADING, ReflectionHelpers.callStaticMethod(type, manager[1], from(ContextWrapper.class, host.app)));
        }
    }

    @Test
    public void saveThenLoadRoundTripsItemsAndModes() {
        // An asset track with artist and year, a live track, and non-default modes, so every field
        // has to survive the file.
        AudioItem tone = new AudioItem("tone_d.wav", "Tone D", "A tone", TrackType.ASSET);
        tone.artist = "Ryeowook";
        tone.year = "2016";
        Playlist saved = new Playlist(ID, NAME, Arrays.asList(tone, new AudioItem("http://127.0.0.1/live", "Radio", null, TrackType.LIVE)));
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Audio488607_PlaylistManager.setCachedPlaylist(saved);
        send("SAVE");
        // Clearing the cache between save and load means the playlist checked below can only have
        // come from the file.
        Audio488607_PlaylistManager.setCachedPlaylist(null);
        send("LOAD");
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = Audio488607_PlaylistManager.getCachedPlaylist();
        assertEquals(Arrays.asList(ID, NAME, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, 2),
                Arrays.asList(loaded.id, loaded.name, loaded.shuffleMode, loaded.repeatMode, loaded.size()));
        assertTrue(tone.isSameTrack(loaded.getItem(0)) && saved.getItem(1).isSameTrack(loaded.getItem(1)));
        assertEquals(Arrays.asList("Ryeowook", "2016"), Arrays.asList(loaded.getItem(0).artist, loaded.getItem(0).year));
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // the first start's M3U fetch reaches the Host, which has CANCEL sent meanwhile
        Audio488607_PlaylistManager manager = host.service(Audio488607_PlaylistManager.class);
        // The handler runs during the manager's fetch: it sends CANCEL straight to onStartCommand,
        // then answers 200 with no body.
        host.serve("/playlists/best_songs.m3u", exchange -> {
            manager.onStartCommand(new Intent(Audio488607_PlaylistManager.ACTION_CANCEL, null, host.app, manager.getClass()), 0, 1000);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        start(Audio488607.class);
        // The load finds no file, and the expand ends as CANCELLED_EXPANDING instead of expanding.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio488607_PlaylistManager.readStatus(host.app));
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void shuffleAndRepeatChoicesPersistAndReorderOrWrapTheList() throws Exception {
        saveFile(HOUR, "One", "Two", "Three");
        // another list is playing, so next and previous move this list's highlighted row
        host.service(AudioService.class).setPlaylist(new Playlist("other", "Other/playlist",
                Collections.singletonList(new AudioItem("tone_a.wav", "Tone A", null, TrackType.ASSET))));
        ActivityController<Audio488607> controller = start(Audio488607.class);
        // In the saved order, next stops at the last row: it gives 0, 1, 2 and then 2 again, and
        // prev goes back to 1.
        assertEquals(Arrays.asList(0, 1, 2, 2, 1), press(controller.get(), R.id.next, R.id.next, R.id.next, R.id.next, R.id.prev));
        // Two repeat presses and one shuffle press, kept across the destroy so that the next start
        // uses them.
        press(controller.get(), R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.pump();
        List<Integer> seen = press(start(Audio488607.class).get(), R.id.next, R.id.next, R.id.next, R.id.next, R.id.prev, R.id.prev);
        // a shuffled order of all rows, then it wraps both ways (ALL_TRACKS)
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(seen.subList(0, 3)));
        // After the three shuffled rows, the fourth next wraps to the first, and two prevs wrap
        // back through the third and then the second.
        assertEquals(Arrays.asList(seen.get(0), seen.get(2), seen.get(1)), seen.subList(3, 6));
    }

    @Test
    public void playOrderRules() {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            items.add(new AudioItem("t" + i + ".wav", "T" + i, null, TrackType.ASSET));
        }
        Playlist playlist = new Playlist(ID, NAME, items);
        // An empty list has nothing to advance to.
        assertFalse(new Playlist(ID, NAME, new ArrayList<>()).next(Playlist.AdvanceReason.MANUAL));
        // ONE_TRACK repeats only at a track's end: a manual next moves on
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // From index 1, a manual next lands on 2 instead of repeating 1.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL) && playlist.getCurrentIndex() == 2);
        // shuffle: the current track comes first in the new order, so none is before it
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The current track is first in the shuffled order, so previous has nowhere to go.
        assertFalse(playlist.previous());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", null, TrackType.LIVE);
        item.artist = "Ryeowook";
        item.year = "2016";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound so the creator reads from where writing began.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(item.isSameTrack(back) && back.trackType.isLiveStream());
        // A null album stays null across the parcel.
        assertEquals(Arrays.asList("Ryeowook", null, "2016"), Arrays.asList(back.artist, back.album, back.year));
    }
}
