/*
 * Runs queued download requests on the IntentService worker thread, while cancel requests are
 * recorded at once in onStartCommand before the queue sees them. Each worker pass checks the
 * shared cancelTimes map before starting and after every read, streams the body into a .part file,
 * and renames it over the target only on success. Progress and outcomes go out as local broadcasts
 * whose action is the prefix plus "FileDownloader.broadcast." plus the event name, so receivers
 * match each event by action.
 */
package com.valvotia.ryeowookbestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, for AudioCacheService. Each download sends
 * DOWNLOADING and PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR; every broadcast
 * carries the request's extras. CANCEL (handled at once, on the main thread) cancels the downloads
 * of its uri that were requested no later than its TIMESTAMP.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.sampleapps.ryeowookbestsongs.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /** uri -> time of its latest cancel request */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP stores Long.MAX_VALUE and so cancels every request of
            // that uri, past and future; a cancel at 2000 stops a request stamped 1500 but not one
            // stamped 2500.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        // The cancel intent is still passed on and queued; onHandleIntent drops it because it has
        // an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A request is cancelled only by a cancel stamped at or after its own TIMESTAMP; a request
        // without TIMESTAMP gets 0 and so is cancelled by any cancel of its uri.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void send(Intent request, String event, Intent extras) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request so receivers can tell which download an event is for;
        // event extras are added afterwards and win on a name clash.
        intent.putExtras(request);
        if (extras != null) intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        send(request, "ERROR", new Intent().putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL was handled in onStartCommand
        if (request.getAction() != null) return;
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // Data goes to the target path plus ".part" first, so the target never holds a
        // half-written file.
        File part = new File(target.getPath() + ".part");
        if (isCancelled(fromUri, timestamp)) {
            send(request, "CANCELLED", null);
            return;
        }
        // Without OVERWRITE an existing target is reported as DOWNLOADED with no network access
        // and no DOWNLOADING event.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            send(request, "DOWNLOADED", null);
            return;
        }
        send(request, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200, including 206 or a redirect the connection does not
            // follow, ends as ERROR naming the code and uri.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + ": " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                sendError(request, "Unacceptable content type " + type + ": " + fromUri);
                return;
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is 0 then.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            // Starting at 0 makes the first chunk report progress at once, because uptimeMillis
            // counts from boot.
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                // Cancellation is checked after each read and before writing, so a chunk read
                // after the cancel is discarded.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // At most one PROGRESS broadcast per 500 ms; the final chunk may go
                    // unreported, so DOWNLOADED is the completion signal.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(request, "PROGRESS", new Intent()
                                .putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Closed even when a read or write throws, and before the rename, so the .part
                // file holds every written byte when it is moved.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(request, "CANCELLED", null);
                return;
            }
            // Removes any old target so the rename can put the new file in its place; if the
            // rename still fails, the .part file is dropped and ERROR is sent.
            target.delete();
            if (part.renameTo(target)) {
                send(request, "DOWNLOADED", null);
            } else {
                part.delete();
                sendError(request, "Unable to write " + target);
            }
        } catch (Exception e) {
            // Any failure, including the 15 s connect or 30 s read timeout, removes the partial
            // file and sends the exception text as ERROR_MESSAGE.
            part.delete();
            sendError(request, e.toString());
        } finally {
            // Runs on every path, including the early ERROR returns after the connection opened.
            if (connection != null) connection.disconnect();
        }
    }
}
