/*
 * Fetches and parses a stream server's status page on a background thread. doInBackground derives
 * the page URL and reads at most MAX_BYTES. It leaves either an AudioInfo or a code in the error
 * field. onPostExecute turns that outcome into the two callbacks, reading the url and error fields
 * that the background step wrote.
 */
package com.valvotia.ryeowookbestsongs;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast v1 status page http://host:port/7.html of the stream URL passed to execute:
 * {@code <html><body>current,status,peak,max,unique,bitrate,song</body></html>}.
 * On failure the callback gets onError (-1 bad page, -2 no connection, -3 HTTP error, each with
 * the stream URL) and then onInfoLoaded(AudioInfo.empty()), so the progress dialog always closes.
 */
public class StreamInfoTask extends BaseTrackTask<String, AudioInfo> {
    static final int ERROR_BAD_PAGE = -1;
    static final int ERROR_IO = -2;
    static final int ERROR_HTTP = -3;
    // The page is one short line; a larger body is not a status page (a wrong URL can send the
    // endless audio stream).
    static final int MAX_BYTES = 8192;
    private static final int TIMEOUT_MILLIS = 10000;

    public interface Callback {
        void onInfoLoaded(AudioInfo info);

        void onError(String url, int code);
    }

    private final Callback callback;
    private String url;
    /**
     * Stays 0 until a failure sets one of the ERROR_ codes.
     */
    private int error;

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioInfo doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Only protocol, host and port are kept, so a stream at host:8000/live is queried at
            // host:8000/7.html. A URL without a port passes -1, which means the protocol's default
            // port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // v1 servers serve their HTML pages only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            byte[] buffer = new byte[MAX_BYTES];
            int length = 0;
            try (InputStream in = connection.getInputStream()) {
                int n;
                // Stops when the buffer is full, when the task is cancelled, or when read returns
                // -1 at the end of the body.
                while (length < buffer.length && !isCancelled()
                        && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += n;
                }
            }
            // A body that fills all 8192 bytes is rejected without parsing; a shorter one is
            // decoded as UTF-8.
            AudioInfo info = length < buffer.length
                    ? parse(new String(buffer, 0, length, StandardCharsets.UTF_8)) : null;
            if (info == null) {
                error = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            // A malformed URL also lands here, since MalformedURLException is an IOException.
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status in a 7.html body, or null when the body is not one. The song may hold commas.
     */
    static AudioInfo parse(String html) {
        // Tags are stripped, and the split limit of 7 keeps commas inside the song. For example,
        // 5,1,10,32,8,128,A, B gives the song A, B. Six fields or fewer give null.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The six counts are trimmed and must parse as integers, or the result is null; the
            // song is kept untrimmed.
            return new AudioInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        if (error != 0) {
            // Comes before onInfoLoaded, so the caller knows the empty info that follows stands
            // for a failure.
            callback.onError(url, error);
        }
        callback.onInfoLoaded(info != null ? info : AudioInfo.empty());
    }
}
