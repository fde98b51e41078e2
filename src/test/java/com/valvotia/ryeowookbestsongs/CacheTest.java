/*
 * Exercises the offline cache end to end. setUp clears the static cacheMaps registry, builds a
 * Host on a connected wifi network, and serves three URLs from the Host's local server. It saves
 * Audio488607's playlist pointing at those URLs, so the screen's manager loads them as its rows. A
 * local receiver records every DOWNLOADED, DELETED and STATUS_CHANGE broadcast, and heard searches
 * that record. Tests queue, cancel, delete, play and reload through row-menu groups or
 * AudioCacheService intents. They then check the files on disk, the CacheItem statuses and the
 * broadcasts.
 */
package com.valvotia.ryeowookbestsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The offline cache, driven from a screen's row menu (groups 11-19) and ACS's intents. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Action and extra prefixes matched against the recorded broadcasts in heard and in the save
     * and load intents.
     */
    private static final String ACS = "com.sampleapps.ryeowookbestsongs.AudioCache.broadcast.";
    private static final String EXTRA = "com.sampleapps.ryeowookbestsongs.extra.";
    /**
     * Served as audio/mpeg; the downloaded file must equal these bytes exactly.
     */
    private static final byte[] AUDIO = "ID3 fake audio bytes".getBytes();

    private Host host;
    private ActivityController<Audio488607> screen;
    private final List<Intent> heard = new ArrayList<>();
    private String song, other, page;
    // other's body waits, after its first part, until the test has sent the cancel
    private final CountDownLatch transferring = new CountDownLatch(1), cancelSent = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // cacheMaps is static, so maps from an earlier test would otherwise survive into this one.
        // Clearing it makes each test begin as a fresh process would.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new Host();
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        song = host.serve("/song.mp3", "audio/mpeg", AUDIO);
        other = host.serve("/other.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is twice AUDIO but only one copy goes out before the wait, so
            // the client sees an unfinished body until cancelSent opens or ten seconds pass.
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                transferring.countDown();
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // page answers with text/html, which the unacceptable-type test expects to end in ERROR.
        page = host.serve("/page.mp3", "text/html", "<html>moved</html>".getBytes());
        // The screen's saved playlist (its manager loads it) points at this machine.
        Playlist list = new Playlist(Audio488607.class.getName(), "Audio488607/playlist_921753_495624_488607",
                Arrays.asList(track(song), track(other), track(page)));
        // The file is written before any screen starts, so the manager loads these three tracks
        // instead of expanding the screen's arrays.
        new Playlist.PlaylistFile(list).save(host.app, "Audio488607_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(ACS + event);
        }
        // An intent only matches a filter that holds every one of its categories, so adding
        // DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static AudioItem track(String uri) {
        // The title is the last path segment: a URL ending in /song.mp3 gives song.mp3.
        return new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), "", TrackType.REMOTE);
    }

    private void startScreen() {
        screen = Robolectric.buildActivity(Audio488607.class).setup();
        host.pump();
    }

    private void restartScreen() {
        // Leaving and returning through the full lifecycle makes whatever the screen does on start
        // and resume run again.
        screen.pause().stop().restart().start().resume();
        host.pump();
    }

    /** The user picks a row's context-menu item of the given group. */
    private void pick(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private void menu(int group, int row) {
        pick(group, row);
        host.pump();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private File cachedFile(String uri) {
        return new File(cache().getCachedPath(uri));
    }

    private boolean heard(String event, String uri, String status) {
        for (Intent intent : heard) {
            // Broadcasts carry the URL either as FROM_URI or as FILE; FROM_URI is preferred when
            // present. A null status accepts any status.
            String file = intent.hasExtra(EXTRA + "FROM_URI") ? intent.getStringExtra(EXTRA + "FROM_URI") : intent.getStringExtra(EXTRA + "FILE");
            if (intent.getAction().equals(ACS + event) && uri.equals(file)
                    && (status == null || status.equals(intent.getStringExtra(EXTRA + "STATUS")))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileLoadingItsPlaylist() throws Exception {
        Playlist another = new Playlist("another", "another/list", Arrays.asList(track("http://127.0.0.1/x.mp3")));
        // Another playlist is set first, so the test can show that download-and-play switches the
        // service to this screen's list.
        player().setPlaylist(another);
        // Android refuses its PendingIntents (flags 0) from target 31 on, and its http tracks from 28 on.
        assertTrue(host.app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.P);
        startScreen();
        assertEquals("another", player().getPlaylist().id);
        menu(11, 0);
        // The download and the prepare run on real threads, so until polls instead of relying on
        // one pump.
        host.until(() -> player().isPlaying());
        assertArrayEquals(AUDIO, Files.readAllBytes(cachedFile(song).toPath()));
        assertTrue(cache().isInCache(song));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getCacheItem(song).status);
        assertEquals(Audio488607.class.getName(), player().getPlaylist().id);
        assertEquals(song, player().getCurrentItem().uri);
        assertFalse(player().isStreaming());
        // Again, now that it is cached: it plays, and the cache service leaves the foreground.
        menu(17, 0);
        menu(11, 0);
        host.until(() -> player().isPlaying());
        assertFalse(player().isStreaming());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void queueCancelAndDeleteADownload() throws Exception {
        startScreen();
        menu(12, 0);
        assertTrue(heard("DOWNLOADED", song, null));
        assertTrue(cache().isInCache(song) && cachedFile(song).exists());
        menu(19, 0);
        // The delete finishes off the main thread, so the test waits for its broadcast.
        host.until(() -> heard("DELETED", song, null));
        assertFalse(cachedFile(song).exists() || cache().isInCache(song));
        // Queue row 1, and cancel it while its body is coming in.
        pick(12, 1);
        // deliver passes the queue request without idling any worker looper. The test can then
        // wait on transferring while the download is held inside other's body.
        host.deliver();
        assertTrue(transferring.await(10, TimeUnit.SECONDS));
        pick(13, 1);
        host.deliver();
        // The server is released only after the cancel has been delivered, so the cancel reaches
        // the download before its body ends.
        cancelSent.countDown();
        host.until(() -> heard("STATUS_CHANGE", other, "CANCELLED"));
        // After the cancel, neither the final file nor its .part file is left behind.
        assertFalse(cachedFile(other).exists() || new File(cachedFile(other) + ".part").exists());
        // The same jobs through AudioCacheService's intents.
        host.app.startService(acsIntent("DOWNLOAD", song));
        host.pump();
        assertTrue(cachedFile(song).exists());
        host.app.startService(acsIntent("DELETE", song));
        host.until(() -> !cachedFile(song).exists());
    }

    private Intent acsIntent(String action, String uri) {
        return new Intent("com.valvotia.ryeowookbestsongs.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.valvotia.ryeowookbestsongs.extra.FROM_URI", uri);
    }

    @Test
    public void playPauseRewindStopActOnTheRow() throws Exception {
        startScreen();
        menu(14, 0);
        host.advance(1000);
        assertEquals(song, player().getCurrentItem().uri);
        assertTrue(player().isPlaying());
        menu(16, 1); // not the current row: nothing happens
        assertTrue(player().isPlaying());
        menu(16, 0);
        assertTrue(player().isPaused());
        cache().setProgress(song, 700);
        menu(18, 0);
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getCacheItem(song).progress);
        menu(17, 0);
        assertTrue(player().isStopped());
    }

    @Test
    public void mapSurvivesRestartAndOldScreenFileIsMergedOnce() throws Exception {
        String gone = "http://127.0.0.1/old.mp3";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus(gone, CacheItem.Status.CANCELLED);
        // An old per-screen file holds a CANCELLED status for a URL that is never served. It is
        // written to show that the first start merges it into the shared map and then removes it.
        old.writeFile(host.app, "Audio488607_cache.dat");
        startScreen();
        assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(gone).status);
        assertFalse(host.app.getFileStreamPath("Audio488607_cache.dat").exists());
        menu(12, 0);
        // audio_cache.dat is the shared map file; polling waits until the download's status has
        // been saved there.
        host.until(() -> host.app.getFileStreamPath("audio_cache.dat").exists());
        // A new process: services and registry gone, the files stay.
        screen.pause().stop().destroy();
        host.close();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // The old file is written again after the process restart, while the registry starts
        // empty. A second merge would be visible as the file disappearing.
        old.writeFile(host.app, "Audio488607_cache.dat");
        host = new Host();
        startScreen();
        assertTrue(cache().isInCache(song) && cachedFile(song).exists());
        assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(gone).status);
        // The file is still there, so its merge ran only once, yet the earlier merged status
        // survived through audio_cache.dat.
        assertTrue(host.app.getFileStreamPath("Audio488607_cache.dat").exists());
    }

    @Test
    public void cacheFilesKeepWhatChangedBeforeTheirLoadsAndSaves() throws Exception {
        // a download before any screen names the current file is kept once one does
        host.app.startService(acsIntent("DOWNLOAD", song));
        host.pump();
        startScreen();
        assertTrue(cache().isInCache(song));
        // a change made while a save is on its way is saved by the next save of changes
        Intent save = new Intent("com.sampleapps.ryeowookbestsongs.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        cache().setStatus(other, CacheItem.Status.QUEUED);
        host.app.startService(save);
        host.deliver();
        // Idling the saver's own looper runs the first save. The status then becomes CANCELLED
        // after that save began, and the second save must still write it.
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        Thread.sleep(5);
        cache().setStatus(other, CacheItem.Status.CANCELLED);
        host.pump();
        host.app.startService(save);
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, AudioCacheMap.readFile(host.app, "audio_cache.dat").getStatus(other));
        // a file that is not the current one can be loaded again
        for (CacheItem.Status status : new CacheItem.Status[] {CacheItem.Status.QUEUED, CacheItem.Status.ERROR}) {
            AudioCacheMap map = new AudioCacheMap(null);
            map.setStatus(page, status);
            map.writeFile(host.app, "other_cache.dat");
            host.app.startService(new Intent("com.sampleapps.ryeowookbestsongs.AudioCache.action.LOAD_CACHE", null, host.app,
                    AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other_cache.dat"));
            host.pump();
            assertEquals(status, AudioCacheService.getCacheMap("other_cache.dat").getStatus(page));
        }
    }

    @Test
    public void unacceptableTypeEndsInErrorAndNoFile() throws Exception {
        startScreen();
        menu(12, 2);
        // menu pumps, so the refused download has already finished by the time of this check.
        assertEquals(CacheItem.Status.ERROR, cache().getCacheItem(page).status);
        assertFalse(cache().isInCache(page) || cachedFile(page).exists());
        assertTrue(heard("STATUS_CHANGE", page, "ERROR"));
    }

    @Test
    public void cacheSyncMarksMissingFilesAndFollowsThePlayer() throws Exception {
        startScreen();
        menu(12, 0);
        // The file is deleted behind the cache's back, and row 1 is then played. After the restart
        // the sync must mark song as no longer cached and other as STREAMING, because it is
        // playing from the network.
        assertTrue(cachedFile(song).delete());
        menu(14, 1);
        restartScreen();
        host.until(() -> !cache().isInCache(song) && cache().getCacheItem(other).status == CacheItem.Status.STREAMING);
    }

    @Test
    public void mapRules() throws Exception {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        // The listener records "uri STATUS" strings. Of the calls below, only the first setStatus
        // to DOWNLOADED is a change.
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        // the listener hears a status when it changes, and nothing else
        map.setExtension(song, map.getExtension(song));
        map.setStatus(song, CacheItem.Status.DOWNLOADED);
        map.setStatus(song, CacheItem.Status.DOWNLOADED);
        map.setAvailable(song, true);
        map.setProgress(song, 1234);
        assertEquals(Arrays.asList(song + " DOWNLOADED"), changes);
    }
}
