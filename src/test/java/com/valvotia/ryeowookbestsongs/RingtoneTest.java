/*
 * Drives the Ringtone, Notification and Alarm entries of a row's context menu on Audio488605 and
 * Audio488607. It checks which bytes end up as each type's default sound, or which toast explains
 * a refusal. Robolectric's content resolver receives the service's MediaStore inserts. setUp
 * registers an output stream for each of the first three inserted rows, and defaultSound maps
 * RingtoneManager's current default URI back to the bytes written there. Permission paths run
 * through the write-settings switch, the storage permission, the screen's explanation dialog and
 * the results handed back to the screen, with a pump after each step.
 */
package com.valvotia.ryeowookbestsongs;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.valvotia.ryeowookbestsongs.TrackInfoTest.choose;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Ringtone / Notification / Alarm from a row's context menu, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String[] ASKED = {STORAGE};
    /**
     * 0 is PERMISSION_GRANTED, given for the one permission in ASKED.
     */
    private static final int[] GRANTED = {0};
    /**
     * Keyed by URI string, e.g. the media content URI plus "/1" for the first insert.
     */
    private final Map<String, ByteArrayOutputStream> media = new HashMap<>();
    private Host host;
    private Audio488605 screen;

    @Before
    public void setUp() {
        host = new Host();
        // External storage starts mounted and the permission granted; tests take either away to
        // reach a refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // MediaStore's part: the files of the rows Robolectric's resolver numbers on insert
        for (int i = 1; i <= 3; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The i-th insert gets row i, so the third insert's bytes land in the stream for "/3".
            Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + i);
            shadowOf(host.app.getContentResolver()).registerOutputStream(uri, out);
            media.put(uri.toString(), out);
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The user's "modify system settings" switch for the app. */
    private void writeSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED plays a
        // switch left off.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void start605() {
        screen = Robolectric.buildActivity(Audio488605.class).setup().get();
        host.pump();
    }

    /** Picks the entry on the row, lets the service run; the toast shown, if any. */
    private String choose605(int row, int group) {
        ShadowToast.reset();
        // Menu groups: 1 is ringtone, 2 is notification, 3 is alarm. The toast is reset first so
        // an older one isn't returned.
        choose(screen, row, group);
        host.pump();
        return ShadowToast.getTextOfLatestToast();
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.pump();
    }

    /** The bytes of the current default sound of the type, null when none is set. */
    private byte[] defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The default URI points at one of the rows registered in setUp, whose stream holds what
        // the service wrote.
        return uri == null ? null : media.get(uri.toString()).toByteArray();
    }

    private byte[] tone() throws Exception {
        // The asset behind row 0 of Audio488605; a default set from that row must equal these
        // bytes.
        try (InputStream in = host.app.getAssets().open("Audio488605/tone_c.wav")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws Exception {
        start605();
        int[][] menuToType = {{1, TYPE_RINGTONE}, {2, TYPE_NOTIFICATION}, {3, TYPE_ALARM}};
        for (int[] pair : menuToType) {
            // No default of any type exists before its own entry is chosen.
            assertNull(defaultSound(pair[1]));
            choose605(0, pair[0]);
            assertArrayEquals(tone(), defaultSound(pair[1]));
        }
        // The third insert, made for the alarm, is flagged IS_ALARM.
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().get(2).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    @Test
    public void remoteTrackBecomesTheDefault() throws Exception {
        byte[] song = "remote bytes".getBytes();
        String url = host.serve("/song.mp3", "audio/mpeg", song);
        Audio488607 screen = TrackInfoTest.start607(host, new AudioItem(url, "Song", null, TrackType.REMOTE)).get();
        // Group 2 on the only row; after the pump the served bytes have become the notification
        // default.
        assertTrue(choose(screen, 0, 2));
        host.pump();
        assertArrayEquals(song, defaultSound(TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsEachHaveTheirToast() {
        start605();
        // Row 2 of Audio488605 is a live stream.
        assertEquals("A live stream can't be set as alarm sound", choose605(2, 3));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals("Can't set the notification sound: no external storage", choose605(0, 2));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onRequestPermissionsResult(2, ASKED, GRANTED); // an answer with no track pending
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).denyPermissions(STORAGE);
        choose605(0, 1); // a ringtone asked for before the phone went away
        // The phone type changes to none after the ringtone was asked for, so the granted answer
        // finds no phone.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onRequestPermissionsResult(1, ASKED, GRANTED);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // Without a phone, choose now reports false for the ringtone entry.
        assertFalse(choose(screen, 0, 1));
        Audio488607 loading = Robolectric.buildActivity(Audio488607.class).setup().get();
        loading.onRequestPermissionsResult(2, ASKED, GRANTED); // an answer before its playlist loaded
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.pump();
        // None of the refusals inserted anything.
        assertTrue(shadowOf(host.app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** A late answer from the settings screen, with both permissions allowed by then, sets nothing. */
    private void assertNothingPending() {
        writeSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // 50 is the request code under which the settings screen's answer comes back.
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_OK, null);
        host.pump();
        assertNull(defaultSound(TYPE_ALARM));
        // Storage is denied again so the next step starts from a refusal.
        shadowOf(host.app).denyPermissions(STORAGE);
    }

    @Test
    public void refusedPermissionLeavesNothingPending() {
        writeSettings(false);
        start605();
        choose605(0, 3); // write-settings refused on the settings screen
        answer(DialogInterface.BUTTON_POSITIVE);
        // The settings screen comes back cancelled with the switch still off.
        shadowOf(screen).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNothingPending();
        choose605(0, 3); // storage refused
        // The permission request code equals the chosen menu group, 3 for alarm.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED.
        screen.onRequestPermissionsResult(3, ASKED, new int[]{-1});
        assertNothingPending();
        // With a rationale required, the screen shows its own dialog before asking.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose605(0, 3); // storage refused at the app's own explanation
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNothingPending();
    }

    @Test
    public void grantingWriteSettingsResumesTheChosenAction() throws Exception {
        writeSettings(false);
        start605();
        choose605(0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The settings screen is opened for this app's package.
        assertEquals("package:com.valvotia.ryeowookbestsongs", settings.getDataString());
        writeSettings(true);
        // Once the switch is on, the pending notification choice is carried out.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        assertArrayEquals(tone(), defaultSound(TYPE_NOTIFICATION));
    }

    @Test
    public void grantedStoragePermissionResumesMenu3AsAlarm() throws Exception {
        shadowOf(host.app).denyPermissions(STORAGE);
        // Storage denied with a rationale required, so choosing alarm first shows the screen's
        // dialog.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        start605();
        choose605(0, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting under request code 3 resumes the alarm choice.
        screen.onRequestPermissionsResult(3, ASKED, GRANTED);
        host.pump();
        assertArrayEquals(tone(), defaultSound(TYPE_ALARM));
    }
}
