/*
 * Handles each request on the IntentService worker thread, one at a time. open yields the source
 * stream and directoryFor picks the folder; onHandleIntent then writes the copy through copy,
 * registers it in MediaStore and makes it the default for the type. The input is closed by the try
 * block and the output by copy. Exactly one broadcast is sent per intent, whatever fails.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default sound of one RingtoneManager type (1 ringtone, 2 notification,
 * 4 alarm): copies the asset or downloads the remote file into the public folder of that type,
 * adds it to MediaStore flagged for the type and sets it as the default. The screens have checked
 * storage, permissions and the track first. Answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.valvotia.ryeowookbestsongs.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without this extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the whole sequence below completes, so any thrown exception or a null
        // insert answers ERROR.
        String result = BROADCAST_ERROR;
        try (InputStream in = open(item, folder)) {
            // The file keeps the last segment of the track's uri, so a uri ending in songs/a.mp3
            // is stored as a.mp3.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String dirName = directoryFor(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For types 1, 2 and 4 exactly one of the three type flags is true, and IS_MUSIC is
            // always false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: MediaStore makes the file in the type's folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The row exists before its data, so the bytes are written through the content uri
                // rather than a file path.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // Creates the public folder when it is missing; if it can't be made,
                // FileOutputStream throws and the answer is ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Before Q the file is written first, and MediaStore gets its absolute path in
                // DATA, with the table chosen from that path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri != null) {
                // result changes only after this call returns without throwing.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A local broadcast reaches only receivers registered in this app, and it carries no
        // extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Type 1 and any unlisted value use the ringtones folder.
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Asset tracks are read from "audioFolder/uri" when the folder is non-empty, as the screens do;
     * other tracks are downloaded.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder music and uri a.mp3 the asset opened is music/a.mp3; a null or empty
            // folder opens a.mp3 directly.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // getResponseCode performs the request, so both timeouts must be set before it.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // Any status other than 200 throws, which onHandleIntent turns into the ERROR
            // broadcast.
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            // With a non-empty buffer read never returns 0, so the loop ends only at end of input
            // (-1) or on an exception.
            while ((n = in.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
        }
    }
}
