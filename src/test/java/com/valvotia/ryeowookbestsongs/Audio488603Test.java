/*
 * Drives the Audio488603 screen the way a user would, under Robolectric. A Host plays the system's
 * part, and its single AudioService is shared with the screen. setUp launches the screen and
 * pumps, so the service binds and its started intents settle before any assertion. Tests tap rows
 * and buttons, choose row context-menu items by group and index, or send the manager's load
 * intent, then pump. They then check the player, the cache service, dialogs, the ringtone setting
 * or the saved playlist file. tearDown closes the Host so that services and its server do not
 * carry into the next test.
 */
package com.valvotia.ryeowookbestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The first screen, Audio488603 (rows: 0 Tone A, 1 Tone B (assets), 2 Remote Song), does
 * each job through its own ids, resources and its manager's com.exampleapps.* names.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio488603Test {

    private Host host;
    private AudioService service;
    private Audio488603 screen;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        screen = Robolectric.buildActivity(Audio488603.class).setup().get();
        host.pump();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * RecyclerView only creates its rows after a measure and a layout, so each call lays the list
     * out at 480x800 first. The child at the given index is then the row of that position, and all
     * three rows are created.
     */
    private View row(int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    /**
     * The group id picks the row action and the item id names the row, so rowMenu(12, 2) queues
     * row 2 for caching. Nothing is pumped here; callers pump or poll when they need the effects.
     */
    private void rowMenu(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsTracksAndReachesBothServices() {
        assertEquals("Ryeowook: Tones", screen.getTitle().toString());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote Song", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("No track", text(R.id.track_title));
        // The screen gives the service its class name as the playlist id and its folder as the
        // audio folder. Other tests use that id to tell which screen's playlist is playing.
        assertEquals(Audio488603.class.getName(), service.getPlaylist().id);
        assertEquals("Audio488603", service.getPlaylist().audioFolder);
        // Cache actions reach the bound AudioCacheService.
        AudioCacheService cache = host.service(AudioCacheService.class);
        rowMenu(12, 2);
        // No pump follows the pick, so the URL is checked while still queued, before any download
        // work runs.
        assertTrue(cache.isQueued("http://example.com/audio/song_603.mp3"));
    }

    @Test
    public void playsPausesMovesSeeksShufflesRepeatsSharesAndStops() {
        row(0).performClick();
        host.pump();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        tap(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. The pump
        // then lets the seek reach the service: 2000 ms into the 3000 ms length the Host gives
        // every source.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, service.getPosition());
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("I'm listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    @Test
    public void showsTrackInfoFromTheAsset() {
        rowMenu(6, 1);
        // The dialog can exist before its views are filled, so the test polls with until, which
        // also gives background threads time, until the title view is present.
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A higher tone shipped with the app",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsAnAssetAsRingtone() {
        // Mounted external storage, the write-storage permission and the write-settings app op are
        // all granted, so the ringtone action has what it needs to go through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        rowMenu(1, 0);
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void loadsExpandsAndSavesThroughItsManager() throws Exception {
        File file = new File(host.app.getFilesDir(), "Audio488603_playlist.json");
        Intent load = Audio488603_PlaylistManager.createLoadIntent(host.app, "Audio488603_playlist.json");
        // Saved on opening, so a PLAY waiting on this list (download and play) can load it.
        assertTrue(file.delete());
        // No saved file: the screen has its manager expand the arrays and save them.
        host.app.startService(load);
        host.pump();
        assertEquals(PlaylistStatus.SAVED, Audio488603_PlaylistManager.getStatus(screen));
        assertTrue(file.exists());
        Playlist expanded = Audio488603_PlaylistManager.getCurrentPlaylist();
        // assertSame shows that the service holds the very Playlist object the manager expanded.
        assertSame(expanded, service.getPlaylist());
        // Saved file: loaded, shown, and written back with the screen's modes.
        tap(R.id.indicator_repeat);
        host.app.startService(load);
        host.pump();
        Playlist loaded = Audio488603_PlaylistManager.getCurrentPlaylist();
        // A load from the file builds a new Playlist object, and that new object becomes the
        // service's current playlist.
        assertNotSame(expanded, loaded);
        assertSame(loaded, service.getPlaylist());
        assertEquals(3, loaded.size());
        assertEquals(PlaylistStatus.SAVED, Audio488603_PlaylistManager.getStatus(screen));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("ONE_TRACK"));
    }
}
