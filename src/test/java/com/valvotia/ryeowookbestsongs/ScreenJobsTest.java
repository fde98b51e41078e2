/*
 * Checks, on two screens, that each one's own handlers carry a full round of jobs, with every job
 * checked against the AudioService and the cache. setUp puts the emulated device into a fixed
 * state: a connected Wi-Fi network, mounted storage, write permissions, and metadata for the tones
 * shipped with the app. doEachJob then drives one screen through rows, control taps and menu
 * items. After each step it pumps the host and checks playback state, shared text, dialog fields,
 * the notification sound and the cached file. The two tests serve a screen's remote files first
 * and then pass in that screen's row numbers.
 */
package com.valvotia.ryeowookbestsongs;

import static com.valvotia.ryeowookbestsongs.TrackInfoTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Audio488607 and Audio488611 have their own click, shuffle/repeat, share, track-info, ringtone and
 * cache handlers: each screen's jobs, one after another, from its own rows and controls.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private Host host;
    private AudioService player;

    @Before
    public void setUp() {
        host = new Host();
        // The one AudioService every screen action reaches, so each state check in doEachJob reads
        // it rather than the screen.
        player = host.service(AudioService.class);
        // Reports a connected Wi-Fi network, so the screen's network check sees one before the
        // remote row is downloaded for the cache.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is reported mounted and write access granted to the app, and the write-settings
        // app op is allowed, so neither the cache file nor the notification sound is stopped by a
        // missing grant.
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Robolectric keys any data source opened from a file descriptor by the returned string,
        // so every asset maps to "asset" and gets the artist registered on the next line.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ryeowook");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Pumps after the click so the next assertion sees the state after the service has handled
        // it, not before.
        host.pump();
    }

    private String share(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share item starts an activity; getNextStartedActivity also removes it from
        // Robolectric's queue, so each call reads only the latest share.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The cache's row actions (groups 11-19), which the row menu doesn't list, go to the same handler. */
    private static void rowAction(Activity screen, int group, int row) {
        // The row index travels as the item id, with the group picking the action, just as items
        // from choose do.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Row first is tapped and plays, then is paused and resumed; next plays the row after it, which
     * is shared; Stop. The asset row's info and notification sound; the remote row downloaded,
     * played from the cache, and deleted.
     */
    private void doEachJob(Activity screen, int first, String shared, int asset, String info, int remote) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView attaches no child rows until it has been measured and laid out; without
        // this, getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(first).performClick();
        host.pump();
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        tap(screen, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getState());
        tap(screen, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // Pause and play keep the current index, so next below moves from first to first + 1.
        assertEquals(first, player.getPlaylist().getCurrentIndex());
        tap(screen, R.id.next);
        assertEquals(first + 1, player.getPlaylist().getCurrentIndex());
        // The share text is built from the track that is current after next, e.g. row 1 for the
        // first test, where first is 0.
        assertEquals(shared, share(screen));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, player.getState());
        // One tap on each indicator takes shuffle to SHUFFLE and repeat to ONE_TRACK from the
        // state the screen starts in.
        tap(screen, R.id.indicator_shuffle);
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        assertTrue(choose(screen, asset, 6));
        assertEquals(info, TrackInfoTest.shown(host, screen));
        // Dialog 2 is closed before the next long-press, so the group 2 choice works on the screen
        // itself.
        shadowOf(screen).getDialogById(2).dismiss();
        assertTrue(choose(screen, asset, 2));
        host.pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        AudioCacheService cache = host.service(AudioCacheService.class);
        // Read before the action so it can be compared with the playing item and used to find the
        // cached file once playback has switched.
        String uri = player.getPlaylist().getUriAt(remote);
        rowAction(screen, 11, remote);
        host.until(() -> player.isPlaying());
        assertEquals(uri, player.getCurrentItem().uri);
        // Playing but not streaming means group 11 plays the copy it downloaded, which the next
        // lines find on disk.
        assertFalse(player.isStreaming());
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.exists());
        rowAction(screen, 19, remote);
        // Deletion is waited for because both the file and the cache's own record must be gone.
        host.until(() -> !file.exists() && !cache.isInCache(uri));
    }

    @Test
    public void audio488607DoesEachJobThroughItsOwnHandlers() {
        // One M3U entry after the screen's own asset row, so row 1 is Song One, and its served URL
        // appears in the shared text.
        host.serve("/playlists/best_songs.m3u", "audio/x-mpegurl", "#EXTINF:3,Song One\n/audio/one.mp3\n".getBytes());
        host.serve("/audio/one.mp3", "audio/mpeg", "one".getBytes());
        Audio488607 screen = Robolectric.buildActivity(Audio488607.class).setup().get();
        host.pump();
        // rows: 0 Tone D (asset), 1 Song One
        doEachJob(screen, 0, "I'm listening to Song One http://example.com/audio/one.mp3",
                0, "Tone D|Ryeowook||||A short tone shipped with the app|", 1);
    }

    @Test
    public void audio488611DoesEachJobThroughItsOwnHandlers() {
        host.serve("/audio/song_611.mp3", "audio/mpeg", "611".getBytes());
        // This screen needs no playlist file, and only its remote song is served; rows 1 and 2
        // take part, with row 1 both first and remote.
        Audio488611 screen = Robolectric.buildActivity(Audio488611.class).setup().get();
        host.pump();
        // rows: 0 Live Radio, 1 Remote Song, 2 Tone E (asset)
        doEachJob(screen, 1, "I'm listening to Tone E", 2, "Tone E|Ryeowook||||A short tone shipped with the app|", 1);
    }
}
