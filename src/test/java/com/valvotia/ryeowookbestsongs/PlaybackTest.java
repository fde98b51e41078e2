/*
 * Checks playback as a user sees it on two screens made from one template, and as the AudioService
 * reports it. setUp records each of the service's local broadcasts in events as its action name,
 * followed by its one extra when present. Tests can then assert the exact order of state and track
 * messages. Tests tap rows and buttons, then pump or advance the Host clock; every source lasts
 * 3000 ms. They then compare the service's state with the screen's title, time text, button
 * visibility and tints.
 */
package com.valvotia.ryeowookbestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Playback through the screens (605 and 611, one template) and the AudioService behind them.
 * 605's rows: 0 Tone C (asset), 1 Remote Song, 2 Live Radio; 611's: 0 Live Radio, 1 Remote Song, 2 Tone E.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String B = "com.valvotia.ryeowookbestsongs.broadcast.";
    private static final String X = "com.valvotia.ryeowookbestsongs.extra.";

    private Host host;
    private AudioService service;
    // The service's broadcasts in order: "STATE_CHANGED Playing", "ERROR <message>", ...
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        // Each broadcast with its extra: STATE, ERROR_MESSAGE, SEEK_POSITION, NOW_PLAYING_TEXT.
        Map<String, String> extras = new HashMap<>();
        extras.put("STATE_CHANGED", "STATE");
        extras.put("ERROR", "ERROR_MESSAGE");
        extras.put("POSITION_CHANGED", "SEEK_POSITION");
        extras.put("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
        extras.put("TRACK_CHANGED", "");
        IntentFilter filter = new IntentFilter();
        for (String action : extras.keySet()) {
            filter.addAction(B + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring(B.length());
                // Example: a STATE_CHANGED intent whose STATE extra is Playing is recorded as
                // "STATE_CHANGED Playing".
                Object extra = intent.getExtras() == null ? null : intent.getExtras().get(X + extras.get(action));
                events.add(extra == null ? action : action + " " + extra);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        host.pump();
        return activity;
    }

    /**
     * The list is measured and laid out first, because RecyclerView creates no rows before a
     * layout.
     */
    private void tapRow(Activity activity, int index) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(index).performClick();
        host.pump();
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static ColorFilter tint(Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private String share(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.share);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappingRowPlaysThenPauseResumeAndStop() {
        Audio488605 a = start(Audio488605.class);
        tapRow(a, 0);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Tone C", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertEquals("Tone C", text(a, R.id.track_title));
        assertEquals(View.GONE, shown(a, R.id.play));
        assertEquals(View.VISIBLE, shown(a, R.id.pause));
        // The notification opens this screen.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio488605.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        host.advance(1500);
        // After 1500 ms the current time shows whole seconds, 0:01, and the total shows the 3000
        // ms length, 0:03.
        assertEquals("0:01", text(a, R.id.time_current));
        assertEquals("0:03", text(a, R.id.time_total));
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 1000);

        tap(a, R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, shown(a, R.id.play));
        // While paused the current time blinks. Four samples taken 300 ms apart must see both
        // VISIBLE and INVISIBLE.
        Set<Integer> blinks = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            host.advance(300);
            blinks.add(shown(a, R.id.time_current));
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blinks);
        int position = service.getPosition();

        tap(a, R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        host.advance(1000);
        // Playback resumes from the paused position rather than from the start.
        assertTrue(service.getPosition() >= position + 1000);
        assertEquals(View.VISIBLE, shown(a, R.id.time_current));

        shadowOf(a).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After a stop the title is emptied and the play button comes back.
        assertEquals("", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, shown(a, R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndSeekBarDrag() {
        Audio488605 a = start(Audio488605.class);
        tapRow(a, 0);
        tap(a, R.id.next);
        assertEquals("Remote Song", service.getCurrentItem().title);
        assertEquals("Remote Song", text(a, R.id.track_title));
        tap(a, R.id.prev);
        assertEquals("Tone C", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        SeekBar bar = a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, service.getPosition());
        assertEquals("0:02", text(a, R.id.time_current));
        assertTrue(events.contains("POSITION_CHANGED 2000"));
    }

    @Test
    public void trackEndFollowsRepeatModeAndShuffleOrder() {
        Audio488605 a = start(Audio488605.class);
        // OFF: the last track ends and playback stops.
        tapRow(a, 2);
        // 3100 ms is just past the 3000 ms length, so the track's end is handled exactly once.
        host.advance(3100);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(a, R.id.track_title));
        // ONE_TRACK: the same track again.
        tap(a, R.id.indicator_repeat);
        tapRow(a, 1);
        events.clear();
        host.advance(3100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(events.contains("STATE_CHANGED Preparing"));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // ALL_TRACKS: the last track wraps to the first.
        tap(a, R.id.indicator_repeat);
        tapRow(a, 2);
        host.advance(3100);
        assertEquals("Tone C", service.getCurrentItem().title);
        // Shuffle: the next track is the one after it in the shuffled order (made not sequential).
        tap(a, R.id.indicator_shuffle);
        // order is the playlist's shuffled sequence, read by reflection; order[i] is the row index
        // played at position i.
        int[] order = ReflectionHelpers.getField(service.getPlaylist(), "order");
        // If order[2] is the row right after order[1], the test could not tell shuffle from plain
        // sequence. Shuffle is then turned off and on again until a new order breaks that.
        // Example: {0,1,2} has order[2] = (1 + 1) % 3 and is drawn again.
        while (order[2] == (order[1] + 1) % 3) {
            tap(a, R.id.indicator_shuffle);
            tap(a, R.id.indicator_shuffle);
            order = ReflectionHelpers.getField(service.getPlaylist(), "order");
        }
        tapRow(a, order[1]);
        host.advance(3100);
        assertEquals(order[2], service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(order[2]), service.getCurrentItem());
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleTintToastAndReachService() {
        Audio488605 a = start(Audio488605.class);
        // The tint before any tap stands for the off state of both indicators.
        ColorFilter off = tint(a, R.id.indicator_shuffle);
        tap(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(off, tint(a, R.id.indicator_shuffle));
        tap(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(off, tint(a, R.id.indicator_shuffle));

        assertEquals(off, tint(a, R.id.indicator_repeat));
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            // The repeat tint differs from the off tint after each tap except the third, which
            // sets OFF again.
            assertEquals(i == 2, off.equals(tint(a, R.id.indicator_repeat)));
        }
    }

    @Test
    public void shareFromMenuAndRowMenu() {
        Audio488605 a = start(Audio488605.class);
        // With nothing played the text falls back to the app's name. A remote or live track adds
        // its URL, while the asset row in the row-menu share adds only its title.
        assertEquals("I'm listening to Ryeowook Best Songs", share(a));
        tapRow(a, 1);
        assertEquals("I'm listening to Remote Song http://example.com/audio/song_605.mp3", share(a));
        shadowOf(a).clickMenuItem(R.id.stop);
        // After the stop, next moves from Remote Song to the following row, Live Radio.
        tap(a, R.id.next);
        assertEquals("I'm listening to Live Radio http://radio.example.com:8000/stream", share(a));

        RoboMenuItem rowShare = new RoboMenuItem(0);
        // Group 4 is the row share action, and item id 0 names row 0.
        rowShare.setGroupId(4);
        a.onContextItemSelected(rowShare);
        assertEquals("I'm listening to Tone C", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableTrackGivesErrorAndScreenShowsIt() {
        // The player shadow throws for this data source, so preparing Remote Song fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/song_605.mp3"), new IOException("bad"));
        Audio488605 a = start(Audio488605.class);
        tapRow(a, 1);
        // Stopped goes out first, so the message stays on the title.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Remote Song"),
                events.subList(events.size() - 2, events.size()));
        assertEquals("Unable to play Remote Song", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, shown(a, R.id.play));
    }

    /**
     * While another screen's playlist plays, this screen shows idle controls and a disabled seek
     * bar. After next, the service must still be on Audio488611's list, with Tone E current and
     * playing.
     */
    private void assertIdleWhileRadioPlays(Audio488605 a) {
        assertEquals("No track", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, shown(a, R.id.play));
        assertEquals(View.GONE, shown(a, R.id.pause));
        assertTrue(!a.findViewById(R.id.seekbar).isEnabled());
        tap(a, R.id.next);
        assertEquals(Audio488611.class.getName(), service.getPlaylist().id);
        assertEquals("Tone E", service.getCurrentItem().title);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void reenteringScreenLeavesOtherScreensPlaybackAlone() {
        ActivityController<Audio488611> radio = Robolectric.buildActivity(Audio488611.class).setup();
        host.pump();
        tapRow(radio.get(), 2);
        // Pausing and stopping the radio screen leaves its playback running in the service.
        radio.pause().stop();
        ActivityController<Audio488605> best = Robolectric.buildActivity(Audio488605.class).setup();
        host.pump();
        assertIdleWhileRadioPlays(best.get());
        best.pause().stop();
        host.pump();
        // Re-entering the other screen must not take over or reset the playback it does not own.
        best.restart().start().resume();
        host.pump();
        assertIdleWhileRadioPlays(best.get());
        // The playing screen, re-entered, shows its track again.
        best.pause().stop();
        // Re-entering the screen whose list is playing brings back its title and the pause button.
        radio.restart().start().resume();
        host.pump();
        assertEquals("Tone E", text(radio.get(), R.id.track_title));
        assertEquals(View.VISIBLE, shown(radio.get(), R.id.pause));
    }
}
