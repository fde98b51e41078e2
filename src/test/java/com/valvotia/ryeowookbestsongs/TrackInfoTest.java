/*
 * Checks the track-info dialog reached from a row's context menu, for asset, remote and live
 * items, and the parsing and error rules of the status page. Helpers start a screen, pick a
 * context-menu entry by group, and read dialog 2's six text fields into one pipe-separated string
 * once progress dialog 3 is gone. rotate recreates the activity and shows again the dialog that
 * was open. Live items use a /live URL next to a served /7.html, or a local socket that never
 * answers so that a lookup stays pending. lookUp runs StreamInfoTask directly to read the error
 * codes it reports.
 */
package com.valvotia.ryeowookbestsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

/** "Track info" from a row's context menu (progress dialog 3, then dialog 2), and the /7.html rules. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Traced through liveStreamShowsItsStatusFromThe7HtmlPage: 5 listeners, 1 shown as online, 10
     * peak, 100 max, 4 unique, 128 kbps, and everything after the sixth comma, inner comma kept,
     * as the song.
     */
    private static final String PAGE = "<html><body>5,1,10,100,4,128,Band - Song, Part 2</body></html>";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // Assets are keyed "asset" and the remote song by its URL; both get the same artist, album
        // and year, so expected strings differ only in title and description.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", "http://example.com/audio/song_605.mp3"}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ryeowook");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts Audio488607 on a saved playlist of these tracks, which its manager loads. */
    static ActivityController<Audio488607> start607(Host host, AudioItem... items) throws Exception {
        // Written before the activity is built so that creation finds and loads this file instead
        // of the screen's usual rows.
        Playlist list = new Playlist(Audio488607.class.getName(), "Audio488607/playlist_921753_495624_488607", Arrays.asList(items));
        new Playlist.PlaylistFile(list).save(host.app, "Audio488607_playlist.json");
        // setup runs create, start and resume; the controller is returned so rotate can recreate
        // the same screen later.
        ActivityController<Audio488607> screen = Robolectric.buildActivity(Audio488607.class).setup();
        host.pump();
        return screen;
    }

    private Audio488605 start605() {
        Audio488605 screen = Robolectric.buildActivity(Audio488605.class).setup().get();
        host.pump();
        return screen;
    }

    /** Long-presses the row and picks its context-menu entry of that group; false when not offered. */
    static boolean choose(Activity activity, int row, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long-press would, so only entries the row offers can be found.
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the group wins, and the activity's own handler decides the result.
            if (item.getGroupId() == group) {
                return activity.onContextItemSelected(item);
            }
        }
        return false;
    }

    /** Waits until dialog 3 is removed; dialog 2's visible texts: title|artist|album|year|status|description| */
    static String shown(Host host, Activity screen) {
        host.until(() -> shadowOf(screen).getDialogById(3) == null);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        // A dialog that was created but is no longer showing also counts as absent.
        if (dialog == null || !dialog.isShowing()) {
            return "no dialog 2";
        }
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            out.append(text.getVisibility() == View.VISIBLE ? text.getText() : "").append('|');
        }
        // Multi-line fields are flattened, e.g. a title of Live, a blank line and the song reads
        // as "Live//Band - Song, Part 2".
        return out.toString().replace(System.lineSeparator(), "/");
    }

    /**
     * Recreates the screen as a rotation does. Android then re-creates, prepares and shows the managed
     * dialogs that were showing; Robolectric's ShadowActivity keeps no such state, so this does it.
     */
    private static <T extends Activity> T rotate(ActivityController<T> screen) {
        Dialog info = shadowOf(screen.get()).getDialogById(2);
        // Dialog 3 takes precedence because it only has to exist, while dialog 2 counts only while
        // showing; 0 means nothing is shown again.
        int open = shadowOf(screen.get()).getDialogById(3) != null ? 3 : info != null && info.isShowing() ? 2 : 0;
        screen.recreate();
        if (open != 0) {
            screen.get().showDialog(open);
        }
        return screen.get();
    }

    private String stream(String page) throws Exception {
        // The item gets the /live URL next to the served /7.html, and the status in the dialog
        // comes from that page.
        return host.serve("/7.html", "text/html", page.getBytes()).replace("7.html", "live");
    }

    @Test
    public void assetTrackShowsItsTagsAndDescription() {
        Audio488605 screen = start605();
        assertTrue(choose(screen, 0, 6));
        assertEquals("Tone C|Ryeowook|Best|2016||A short tone shipped with the app|", shown(host, screen));
    }

    @Test
    public void remoteTrackShowsItsTagsAndDescription() {
        Audio488605 screen = start605();
        assertTrue(choose(screen, 1, 6));
        assertEquals("Remote Song|Ryeowook|Best|2016||A file on the web|", shown(host, screen));
    }

    @Test
    public void liveStreamShowsItsStatusFromThe7HtmlPage() throws Exception {
        Audio488607 screen = start607(host, new AudioItem(stream(PAGE), "Live", "On air", TrackType.LIVE)).get();
        assertTrue(choose(screen, 0, 6));
        assertEquals("Live//Band - Song, Part 2||||Status: online/Listeners: 5 (4 unique)/Peak listeners: 10/"
                + "Max listeners: 100/Bitrate: 128 kbps|On air|", shown(host, screen));
    }

    @Test
    public void badStatusPageShowsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
        String url = stream("<html><body>Not here</body></html>");
        Audio488607 screen = start607(host, new AudioItem(url, "Live", null, TrackType.LIVE)).get();
        assertTrue(choose(screen, 0, 6));
        assertEquals("Live||||||", shown(host, screen));
        // The failed URL is remembered on the screen, and the second choice below starts no task
        // for it yet shows the same title-only dialog.
        assertEquals(url, screen.lastBadUrl);
        shadowOf(screen).getDialogById(2).dismiss();
        choose(screen, 0, 6);
        assertNull(screen.pendingTask);
        assertEquals("Live||||||", shown(host, screen));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // No such asset is shipped, so no tags are read, while title and description still come
        // from the item.
        Audio488607 screen = start607(host, new AudioItem("gone.wav", "Gone", "Not shipped", TrackType.ASSET)).get();
        assertTrue(choose(screen, 0, 6));
        assertEquals("Gone|||||Not shipped|", shown(host, screen));
    }

    @Test
    public void noItemShowsTheUnableToast() {
        Audio488605 screen = start605();
        // Showing dialog 3 directly, with no item chosen first, ends in the toast and no dialog 2.
        screen.showDialog(3); // dialog 3 with no pending item, as after its result was taken
        assertEquals("no dialog 2", shown(host, screen));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // Port 0 picks a free port; this socket never accepts, so the lookup's request gets no
        // answer and the task stays running until the socket is closed.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Audio488607 screen = start607(host, new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/live", "Live", null, TrackType.LIVE)).get();
            assertTrue(choose(screen, 0, 6));
            BaseTrackTask task = screen.pendingTask;
            shadowOf(screen).getDialogById(3).cancel();
            host.pump();
            assertTrue(task.isCancelled());
            // Closing lets the blocked request fail so the cancelled task can reach FINISHED; the
            // second close by try-with-resources does nothing.
            silent.close();
            host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            assertEquals("no dialog 2", shown(host, screen));
        }
    }

    @Test
    public void rotatingKeepsTheInfoDialogWithItsFieldsAndScroll() throws Exception {
        char[] words = new char[3000];
        Arrays.fill(words, 'x');
        // Every ninth character becomes a space, so the 3000 characters wrap into many lines and
        // the scroll view has room to scroll 40 pixels.
        String description = new String(words).replace("xxxxxxxxx", "xxxxxxxx ");
        ActivityController<Audio488607> screen = start607(host, new AudioItem("tone_d.wav", "Tone D", description, TrackType.ASSET));
        assertTrue(choose(screen.get(), 0, 6));
        String before = shown(host, screen.get());
        shadowOf(screen.get()).getDialogById(2).findViewById(R.id.scrollview).scrollTo(0, 40);
        Audio488607 rotated = rotate(screen);
        // Pumped so the recreated dialog gets its fields and scroll position back before they are
        // read.
        host.pump();
        assertEquals(before, shown(host, rotated));
        assertEquals(40, shadowOf(rotated).getDialogById(2).findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void rotatingDuringTheLookupRestartsIt() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<Audio488607> screen = start607(host,
                    new AudioItem("http://127.0.0.1:" + silent.getLocalPort() + "/live", "Live", "Radio", TrackType.LIVE));
            assertTrue(choose(screen.get(), 0, 6));
            BaseTrackTask first = screen.get().pendingTask;
            Audio488607 rotated = rotate(screen);
            // Recreating the screen cancels the old lookup and starts a new one for the same item;
            // after the socket closes, only the title and description come out.
            assertTrue(first.isCancelled());
            assertNotNull(rotated.pendingTask);
            assertNotSame(first, rotated.pendingTask);
            silent.close();
            assertEquals("Live|||||Radio|", shown(host, rotated));
        }
    }

    @Test
    public void statusPageRules() throws Exception {
        assertNull(StreamInfoTask.parse("<html><body>Not found</body></html>"));
        // A non-numeric count such as the x in the third field makes the whole page unparseable.
        assertNull(StreamInfoTask.parse("<html><body>5,1,x,100,4,128,Song</body></html>"));
        // Only /other is served, so the task's request for /7.html gets a 404.
        String url = host.serve("/other", "text/plain", new byte[0]).replace("other", "live");
        assertEquals(StreamInfoTask.ERROR_HTTP, lookUp(url)); // no /7.html: 404
        char[] endless = new char[100000];
        Arrays.fill(endless, 'x');
        // Six valid numbers followed by 100000 characters still count as a bad page.
        assertEquals(StreamInfoTask.ERROR_BAD_PAGE, lookUp(stream("5,1,10,100,4,128," + new String(endless))));
    }

    /** Runs a StreamInfoTask on the stream; the error code it reports, then the empty info. */
    private int lookUp(String url) {
        // Stays 0 if onError is never called; arrays let the anonymous callback write results back
        // into this method.
        int[] error = {0};
        AudioInfo[] info = {null};
        new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onInfoLoaded(AudioInfo loaded) {
                info[0] = loaded;
            }

            @Override
            public void onError(String text, int code) {
                assertEquals(url, text);
                error[0] = code;
            }
        }).execute(url);
        host.until(() -> info[0] != null);
        // Every error still ends with onInfoLoaded receiving the shared empty instance, which also
        // ends the wait above.
        assertSame(AudioInfo.empty(), info[0]);
        return error[0];
    }
}
